// Stand-in for the API client's quiz service (the real client is not available here).
package com.kaltura.client.services;

import com.kaltura.client.enums.QuizOutputType;
import com.kaltura.client.types.Quiz;
import com.kaltura.client.utils.request.RequestBuilder;

public class QuizService {

    public static RequestBuilder<Quiz> get(String entryId) {
        return new RequestBuilder<>("quiz", "get", RequestBuilder.object(Quiz.class)).addParam("entryId", entryId);
    }

    public static RequestBuilder<String> getUrl(String entryId, QuizOutputType quizOutputType) {
        return new RequestBuilder<>("quiz", "getUrl", RequestBuilder.string())
                .addParam("entryId", entryId).addParam("quizOutputType", quizOutputType);
    }
}
