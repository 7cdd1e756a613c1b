package com.evvania.insightmediaconnect.kmssdk.Controllers;

import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.kaltura.client.APIOkRequestsExecutor;
import com.kaltura.client.Client;
import com.kaltura.client.Configuration;
import com.kaltura.client.enums.CuePointType;
import com.kaltura.client.enums.QuizOutputType;
import com.kaltura.client.services.CuePointService;
import com.kaltura.client.services.QuizService;
import com.kaltura.client.services.UserEntryService;
import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.AnswerCuePointFilter;
import com.kaltura.client.types.CuePoint;
import com.kaltura.client.types.CuePointFilter;
import com.kaltura.client.types.QuizUserEntry;
import com.kaltura.client.types.QuizUserEntryFilter;
import com.kaltura.client.types.UserEntry;
import com.kaltura.client.types.Quiz;
import com.kaltura.client.utils.request.RequestBuilder;
import com.kaltura.client.utils.response.OnCompletion;
import com.kaltura.client.utils.response.base.Response;

import java.util.List;

/**
 * In-video quiz requests, sent through the API client to the config's service URL with the
 * entry's player KS (the current entry's when no entry is given). Each call fires exactly one
 * callback, off the main thread.
 */
public class KMSQuizController extends KMSBaseController {

    public KMSQuizController(KMS kms) {
        super(kms);
    }

    public void getQuiz(KMSEntry entry, final GetQuizListener listener) {
        send(QuizService.get(entry.getId()), entry.getEntryPlayerKs(), response -> {
            if (response.isSuccess()) {
                listener.onGetQuizCompleted(response.results);
            } else {
                listener.onGetQuizFailed();
            }
        });
    }

    /**
     * The user's attempts at the quiz, possibly none.
     */
    public void getQuizUserEntry(String entryId, String userId, final GetQuizUserEntryListener listener) {
        QuizUserEntryFilter filter = new QuizUserEntryFilter();
        filter.setEntryIdEqual(entryId);
        filter.setUserIdEqual(userId);
        send(UserEntryService.list(filter), null, response -> {
            if (response.isSuccess()) {
                listener.onGetQuizUserEntry(response.results.getObjects());
            } else {
                listener.onGetQuizUserEntryFailed();
            }
        });
    }

    /**
     * Starts a new attempt.
     */
    public void createQuizUserEntry(String entryId, String userId, final CreateQuizUserEntryListener listener) {
        QuizUserEntry userEntry = new QuizUserEntry();
        userEntry.setEntryId(entryId);
        userEntry.setUserId(userId);
        send(UserEntryService.add(userEntry), null, response -> {
            if (response.isSuccess()) {
                listener.onCreateQuizUserEntry(response.results);
            } else {
                listener.onCreateQuizUserEntryFailed();
            }
        });
    }

    /**
     * The answers given in one attempt (quizUserEntryId is the attempt's id).
     */
    public void getQuizAnswersCuePoint(String entryId, String quizUserEntryId, final GetQuizAnswerListener listener) {
        send(CuePointService.list(answersFilter(entryId, quizUserEntryId)), null, response -> {
            if (response.isSuccess()) {
                listener.onGetQuizAnswersCuePoints(response.results.getObjects());
            } else {
                listener.onGetQuizAnswersCuePointsFailed();
            }
        });
    }

    /**
     * The questions, with their start times turned from milliseconds into the seconds the quiz
     * screens count in.
     */
    public void getQuizQuestionCuePoints(KMSEntry entry, final GetQuizQuestionsListener listener) {
        CuePointFilter filter = new CuePointFilter();
        filter.setEntryIdEqual(entry.getId());
        filter.setCuePointTypeEqual(CuePointType.QUIZ_QUESTION);
        send(CuePointService.list(filter), entry.getEntryPlayerKs(), response -> {
            if (response.isSuccess()) {
                List<CuePoint> questions = response.results.getObjects();
                for (CuePoint question : questions) {
                    if (question.getStartTime() != null) {
                        question.setStartTime(question.getStartTime() / 1000);
                    }
                }
                listener.onGetQuizQuestionsQuePoints(questions);
            } else {
                listener.onGetQuestionsQuePointsFailed();
            }
        });
    }

    public void getQuizPdfUrl(KMSEntry entry, final GetQuizPdfListener listener) {
        send(QuizService.getUrl(entry.getId(), QuizOutputType.PDF), entry.getEntryPlayerKs(), response -> {
            if (response.isSuccess()) {
                listener.onPdfUrlComplete(response.results);
            } else {
                listener.onGetPdfFailed();
            }
        });
    }

    /**
     * Submits the attempt; the answer carries its score.
     */
    public void submitQuiz(Integer quizUserEntryId, final SubmitQuizListener listener) {
        send(UserEntryService.submitQuiz(quizUserEntryId), null, response -> {
            if (response.isSuccess()) {
                listener.onQuizSubmission(response.results);
            } else {
                listener.onQuizSubmissionFailed();
            }
        });
    }

    public void addQuizAnswerCuePoint(String entryId, String userId, String answerKey, String openAnswerText, String questionCuePointId,
                                      Integer quizUserEntryId, boolean isReflectionPoint, final AddAnswerListener listener) {
        AnswerCuePoint answer = answer(entryId, userId, answerKey, openAnswerText, questionCuePointId, quizUserEntryId, isReflectionPoint);
        send(CuePointService.add(answer), null, response -> {
            if (response.isSuccess()) {
                AnswerCuePoint added = (AnswerCuePoint) response.results;
                listener.onAnswerAddComplete(added, Boolean.TRUE.equals(added.getIsCorrect()));
            } else {
                listener.onAnswerAddFailed();
            }
        });
    }

    /**
     * Finds the attempt's answer to the question and replaces it.
     */
    public void updateQuizAnswerCuePoint(String entryId, String userId, String answerKey, String openAnswerText, final String questionCuePointId,
                                         Integer quizUserEntryId, boolean isReflectionPoint, final UpdateAnswerListener listener) {
        final AnswerCuePoint answer = answer(entryId, userId, answerKey, openAnswerText, questionCuePointId, quizUserEntryId, isReflectionPoint);
        send(CuePointService.list(answersFilter(entryId, String.valueOf(quizUserEntryId))), null, response -> {
            String answerId = null;
            if (response.isSuccess()) {
                for (CuePoint cuePoint : response.results.getObjects()) {
                    if (questionCuePointId.equals(((AnswerCuePoint) cuePoint).getParentId())) {
                        answerId = cuePoint.getId();
                    }
                }
            }
            if (answerId == null) {
                listener.onAnswerUpdateFailed();
                return;
            }
            send(CuePointService.update(answerId, answer), null, updateResponse -> {
                if (updateResponse.isSuccess()) {
                    AnswerCuePoint updated = (AnswerCuePoint) updateResponse.results;
                    listener.onAnswerUpdateComplete(updated, Boolean.TRUE.equals(updated.getIsCorrect()));
                } else {
                    listener.onAnswerUpdateFailed();
                }
            });
        });
    }

    private static AnswerCuePoint answer(String entryId, String userId, String answerKey, String openAnswerText, String questionCuePointId,
                                         Integer quizUserEntryId, boolean isReflectionPoint) {
        AnswerCuePoint answer = new AnswerCuePoint();
        answer.setEntryId(entryId);
        answer.setUserId(userId);
        answer.setParentId(questionCuePointId);
        answer.setQuizUserEntryId(String.valueOf(quizUserEntryId));
        // A reflection point is only acknowledged; it has no answer to grade.
        answer.setAnswerKey(isReflectionPoint ? null : answerKey);
        answer.setOpenAnswer(openAnswerText);
        return answer;
    }

    private static AnswerCuePointFilter answersFilter(String entryId, String quizUserEntryId) {
        AnswerCuePointFilter filter = new AnswerCuePointFilter();
        filter.setEntryIdEqual(entryId);
        filter.setCuePointTypeEqual(CuePointType.QUIZ_ANSWER);
        filter.setQuizUserEntryIdEqual(quizUserEntryId);
        return filter;
    }

    private <T> void send(RequestBuilder<T> request, String ks, OnCompletion<Response<T>> completion) {
        Client client = new Client();
        KMSEntry currentEntry = mKms.getCurrentEntry();
        client.setKs(ks != null ? ks : currentEntry != null ? currentEntry.getEntryPlayerKs() : mKms.getKs());
        Configuration configuration = new Configuration();
        configuration.setEndpoint(mKms.getConfig().getServiceUrl());
        client.setConnectionConfiguration(configuration);
        APIOkRequestsExecutor.getExecutor().queue(request.setCompletion(completion).build(client));
    }

    public interface GetQuizListener {
        void onGetQuizCompleted(Quiz quiz);

        void onGetQuizFailed();
    }

    public interface GetQuizUserEntryListener {
        void onGetQuizUserEntry(List<UserEntry> userEntryList);

        void onGetQuizUserEntryFailed();
    }

    public interface CreateQuizUserEntryListener {
        void onCreateQuizUserEntry(UserEntry userEntry);

        void onCreateQuizUserEntryFailed();
    }

    public interface GetQuizAnswerListener {
        void onGetQuizAnswersCuePoints(List<CuePoint> answers);

        void onGetQuizAnswersCuePointsFailed();
    }

    public interface GetQuizQuestionsListener {
        void onGetQuizQuestionsQuePoints(List<CuePoint> questions);

        void onGetQuestionsQuePointsFailed();
    }

    public interface GetQuizPdfListener {
        void onPdfUrlComplete(String quizPdfUrl);

        void onGetPdfFailed();
    }

    public interface SubmitQuizListener {
        void onQuizSubmission(UserEntry userEntry);

        void onQuizSubmissionFailed();
    }

    public interface AddAnswerListener {
        void onAnswerAddComplete(AnswerCuePoint answerCuePoint, boolean isCorrect);

        void onAnswerAddFailed();
    }

    public interface UpdateAnswerListener {
        void onAnswerUpdateComplete(AnswerCuePoint answerCuePoint, boolean isCorrect);

        void onAnswerUpdateFailed();
    }
}
