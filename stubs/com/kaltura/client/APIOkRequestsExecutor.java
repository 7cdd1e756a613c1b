// Stand-in for the API client's request executor (the real client is not available here).
package com.kaltura.client;

/*
 * Requests sent: POST {endpoint}/api_v3/service/SERVICE/action/ACTION, JSON body = the parameters below plus "ks".
 * Answer {"result": VALUE} or {"error":{"code","message"}}. Objects carry "objectType" (simple class name of
 * com.kaltura.client.types.*) and bean property names; enums by constant name; ListResponse = {"objects":[..],"totalCount":N}.
 * Types (properties): UserEntry{id:int, entryId, userId, status:UserEntryStatus(ACTIVE|DELETED|QUIZ_SUBMITTED),
 *   createdAt:long, updatedAt:long}; QuizUserEntry+{score:double, version:int};
 *   ViewHistoryUserEntry+{lastTimeReached:int seconds, playbackContext, extendedStatus:String e.g. "viewHistory.VIEWED"};
 *   UserEntryFilter{entryIdEqual, userIdEqual}, subtypes QuizUserEntryFilter / ViewHistoryUserEntryFilter pick the kind;
 *   Quiz{allowAnswerUpdate, allowDownload, showGradeAfterSubmission, showCorrectAfterSubmission:bool, attemptsAllowed:int,
 *   uiAttributes:[KeyValue{key,value}]}; CuePoint{id, entryId, userId, startTime:int ms}; QuestionCuePoint+{question,
 *   hint, questionType:QuestionType, optionalAnswers:[OptionalAnswer{key,text}]}; AnswerCuePoint+{parentId (question id),
 *   quizUserEntryId, answerKey, openAnswer, isCorrect:bool}; ThumbCuePoint+{subType:SLIDE|CHAPTER, title, description,
 *   assetId}; AnnotationCuePoint+{text, url, endTime:int ms, x, y, width, height:double fractions of the player};
 *   CuePointFilter{entryIdEqual, cuePointTypeEqual:QUIZ_QUESTION|QUIZ_ANSWER|THUMB|ANNOTATION},
 *   AnswerCuePointFilter+{quizUserEntryIdEqual}; FlavorAsset{id, entryId, width:int, height:int}.
 * flavorasset/getWebPlayableByEntryId {entryId}                  -> [FlavorAsset] (JSON array)
 * userentry/list        {filter: UserEntryFilter subtype}        -> ListResponse of QuizUserEntry / ViewHistoryUserEntry
 * userentry/add         {userEntry: QuizUserEntry|ViewHistoryUserEntry} -> the stored UserEntry (new id)
 * userentry/update      {id:int, userEntry}  (sets only the properties sent) -> the updated UserEntry
 * userentry/submitQuiz  {id:int}  (scores it, status QUIZ_SUBMITTED) -> QuizUserEntry
 * quiz/get              {entryId}                                 -> Quiz
 * quiz/getUrl           {entryId, quizOutputType:"PDF"}           -> String url of the quiz pdf
 * cuepoint/list         {filter: CuePointFilter|AnswerCuePointFilter} -> ListResponse of QuestionCuePoint / AnswerCuePoint
 *                       / ThumbCuePoint / AnnotationCuePoint (hotspots), by startTime
 * cuepoint/add          {cuePoint: AnswerCuePoint}  (server sets id, startTime, isCorrect) -> AnswerCuePoint
 * cuepoint/update       {id, cuePoint: AnswerCuePoint}  (new answerKey/openAnswer; isCorrect recomputed) -> AnswerCuePoint
 */

import android.util.Log;

import com.kaltura.client.utils.request.RequestElement;
import com.kaltura.client.utils.response.base.APIException;
import com.kaltura.client.utils.response.base.Response;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class APIOkRequestsExecutor {
    private static final String TAG = "APIOkRequestsExecutor";
    private static APIOkRequestsExecutor sExecutor;

    private final ExecutorService mPool = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean mLogs;

    public static synchronized APIOkRequestsExecutor getExecutor() {
        if (sExecutor == null) {
            sExecutor = new APIOkRequestsExecutor();
        }
        return sExecutor;
    }

    public void enableLogs(boolean enable) {
        mLogs = enable;
    }

    // The completion runs once, on a worker thread.
    public <T> void queue(final RequestElement<T> request) {
        mPool.execute(() -> {
            Response<T> response;
            try {
                response = execute(request);
            } catch (Exception e) {
                response = new Response<>(null, new APIException("CONNECTION_ERROR", e.toString()));
            }
            if (request.getCompletion() != null) {
                request.getCompletion().onComplete(response);
            }
        });
    }

    private <T> Response<T> execute(RequestElement<T> request) throws Exception {
        String body = request.getBody().toString();
        if (mLogs) {
            Log.d(TAG, "request " + request.getUrl() + " " + body);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } finally {
            connection.disconnect();
        }
        if (mLogs) {
            Log.d(TAG, "response " + text);
        }
        JSONObject json = new JSONObject(text.toString());
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            return new Response<>(null, new APIException(error.optString("code"), error.optString("message")));
        }
        Object result = json.opt("result");
        return new Response<>(result == null || result == JSONObject.NULL ? null : request.getParser().parse(result), null);
    }
}
