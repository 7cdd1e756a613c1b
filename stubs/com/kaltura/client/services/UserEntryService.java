// Stand-in for the API client's user entry service (the real client is not available here).
package com.kaltura.client.services;

import com.kaltura.client.types.ListResponse;
import com.kaltura.client.types.QuizUserEntry;
import com.kaltura.client.types.UserEntry;
import com.kaltura.client.types.UserEntryFilter;
import com.kaltura.client.utils.request.RequestBuilder;

public class UserEntryService {

    public static RequestBuilder<ListResponse<UserEntry>> list(UserEntryFilter filter) {
        return new RequestBuilder<>("userentry", "list", RequestBuilder.list(UserEntry.class)).addParam("filter", filter);
    }

    public static RequestBuilder<UserEntry> add(UserEntry userEntry) {
        return new RequestBuilder<>("userentry", "add", RequestBuilder.object(UserEntry.class)).addParam("userEntry", userEntry);
    }

    public static RequestBuilder<UserEntry> update(int id, UserEntry userEntry) {
        return new RequestBuilder<>("userentry", "update", RequestBuilder.object(UserEntry.class))
                .addParam("id", id).addParam("userEntry", userEntry);
    }

    public static RequestBuilder<QuizUserEntry> submitQuiz(int id) {
        return new RequestBuilder<>("userentry", "submitQuiz", RequestBuilder.object(QuizUserEntry.class)).addParam("id", id);
    }
}
