/*
 * Loads everything an interactive quiz screen needs for one entry and hands it to a
 * QuizDataListener as one KMSQuizData. execute starts a coroutine on the main thread, which
 * switches to the IO dispatcher and runs the fetch steps one after another: quiz, PDF URL, the
 * user's quiz entries (creating one if there are none), that entry's answers, the questions and
 * the view history. awaitQuizComponent turns each callback-based request into a suspending call,
 * so steps never overlap, and a failed step stops the rest and reports onQuizDataFailed instead.
 * The steps pass results through the fields mLastQuizUserEntry, mAnswers and mQuizUserEntries, so
 * handleQuizEntries must finish before the data object is built.
 */
package com.evvania.insight.kmsapplication.playkit.quiz

import android.content.Context
import com.flurry.android.FlurryAgent
import com.kaltura.client.APIOkRequestsExecutor
import com.kaltura.client.Configuration
import com.kaltura.client.enums.UserEntryStatus
import com.kaltura.client.services.UserEntryService
import com.kaltura.client.types.CuePoint
import com.kaltura.client.types.QuestionCuePoint
import com.kaltura.client.types.Quiz
import com.kaltura.client.types.QuizUserEntry
import com.kaltura.client.types.UserEntry
import com.kaltura.client.types.ViewHistoryUserEntry
import com.kaltura.client.types.ViewHistoryUserEntryFilter
import com.kaltura.client.utils.response.OnCompletion
import com.evvania.insightmediaconnect.kmsapplication.utils.ApiHelper
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSQuizController
import com.evvania.insightmediaconnect.kmssdk.KMS
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class QuizDataLoader(val context: Context, val entry: KMSEntry) : IQuizDataTask {
    private val mQuizApiController: KMSQuizController
    private val mUserId: String
    /**
     * Assigned only at the end of fetchQuizData, and execute reads it only after that returns;
     * reading it any earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var mQuizData: KMSQuizData
    /**
     * Set by execute and read on the error path of awaitQuizComponent, so execute must run before
     * any fetch step.
     */
    private lateinit var mListener: QuizDataListener
    /**
     * Answer cue points of mLastQuizUserEntry, passed together with the questions to
     * createUserQuestionAnswersMapping.
     */
    private var mAnswers: List<CuePoint>? = null
    /**
     * Stays null when the user had no entries and a new one was created, so setUserEntries then
     * receives null.
     */
    private var mQuizUserEntries: List<UserEntry>? = null
    private lateinit var mLastQuizUserEntry: QuizUserEntry
    /**
     * Main-dispatcher scope: both listener callbacks run on the main thread, and cancel() cancels
     * this scope to drop a pending load.
     */
    private val mUiScope = CoroutineScope(Dispatchers.Main)
    private val kmsInstance: KMS

    /**
     * Runs on construction, so the analytics event is logged once per loader even if execute is
     * never called.
     */
    init {
        FlurryAgent.logEvent("IVQ Entry Viewed")

        kmsInstance = KMS.getInstance(context)
        kmsInstance.currentEntry = entry
        mUserId = kmsInstance.getUserAccess().getUserId()
        mQuizApiController = kmsInstance.getQuizController()
    }

    /**
     * A second call replaces the listener and starts another independent load in the same scope.
     */
    override fun execute(listener: QuizDataListener) {
        mListener = listener

        mUiScope.launch {
            fetchQuizData()
            // Reached only if every step resumed normally; a failed step cancels this coroutine,
            // so this line is skipped.
            mListener.onQuizDataLoaded(mQuizData)
        }
    }

    private suspend fun fetchQuizData() = withContext(Dispatchers.IO) {
        val quiz = fetchQuiz()

        // fetch pdf url
        val pdfUrl = fetchPdfUrl(quiz)

        // User Entries
        val quizEntries = fetchUserEntries()

        // Use the latest user entry, or create one if none exists
        handleQuizEntries(quizEntries)

        // Questions
        val questions = fetchQuestionCuePoints()

        // ViewHistoryUserEntry
        val viewHistoryUserEntry = fetchViewHistory()

        // True only for the QUIZ_SUBMITTED status; any other status of the chosen entry counts as
        // not submitted.
        val isQuizSubmitted = mLastQuizUserEntry.status == UserEntryStatus.QUIZ_SUBMITTED
        mQuizData = KMSQuizData(questions, entry, quiz, mLastQuizUserEntry, isQuizSubmitted, pdfUrl).apply {
            createUserQuestionAnswersMapping(questionsList, mAnswers)
            setUserEntries(mQuizUserEntries)
            setViewHistoryUserEntry(viewHistoryUserEntry)
            // The score shown comes from the same entry chosen in handleQuizEntries.
            score = mLastQuizUserEntry.score
        }
    }

    /**
     * Fetched first because fetchPdfUrl reads this quiz's allowDownload flag.
     */
    private suspend fun fetchQuiz() =
        awaitQuizComponent<Quiz> { callback ->
            mQuizApiController.getQuiz(entry,object: KMSQuizController.GetQuizListener {
                override fun onGetQuizCompleted(quiz: Quiz) {
                    callback.onComplete(quiz)
                }

                override fun onGetQuizFailed() {
                    callback.onError()
                }

            })
        }

    private suspend fun fetchUserEntries() = awaitQuizComponent<List<UserEntry>> { callback ->
        mQuizApiController.getQuizUserEntry(entry.id, mUserId, object : KMSQuizController.GetQuizUserEntryListener {
            override fun onGetQuizUserEntry(userEntryList: List<UserEntry>) {
                callback.onComplete(userEntryList)
            }

            override fun onGetQuizUserEntryFailed() {
                callback.onError()
            }

        })
    }

    /**
     * Example: with two entries returned, both are kept in mQuizUserEntries and index 0 after
     * sorting becomes mLastQuizUserEntry; with none, a new entry is created and mQuizUserEntries
     * stays null. Either way the answers are then loaded for that entry's id.
     */
    private suspend fun handleQuizEntries(quizUserEntries: List<UserEntry>) {
        if (quizUserEntries.isNotEmpty()) {
            Utils.sortQuizUserEntry(quizUserEntries)
            mQuizUserEntries = quizUserEntries
            mLastQuizUserEntry = quizUserEntries[0] as QuizUserEntry
        } else {
            mLastQuizUserEntry = createUserEntry() as QuizUserEntry
        }

        val quizUserEntryId = mLastQuizUserEntry.getId().toString()

        mAnswers = fetchAnswersCuePoints(quizUserEntryId)
    }

    private suspend fun createUserEntry() = awaitQuizComponent<UserEntry> { callback ->
        mQuizApiController.createQuizUserEntry(entry.id, mUserId, object : KMSQuizController.CreateQuizUserEntryListener{
            override fun onCreateQuizUserEntry(userEntry: UserEntry) {
                callback.onComplete(userEntry)
            }

            override fun onCreateQuizUserEntryFailed() {
                callback.onError()
            }
        })
    }

    private suspend fun fetchAnswersCuePoints(quizUserEntryId: String) = awaitQuizComponent<List<CuePoint>> { callback ->
        mQuizApiController.getQuizAnswersCuePoint(entry.id, quizUserEntryId, object : KMSQuizController.GetQuizAnswerListener{

            override fun onGetQuizAnswersCuePoints(answers: List<CuePoint>) {
                callback.onComplete(answers)
            }

            override fun onGetQuizAnswersCuePointsFailed() {
                callback.onError()
            }

        })
    }

    private suspend fun fetchQuestionCuePoints() =
            awaitQuizComponent<List<QuestionCuePoint>> { callback ->
                mQuizApiController.getQuizQuestionCuePoints(entry, object: KMSQuizController.GetQuizQuestionsListener {
                    override fun onGetQuizQuestionsQuePoints(questions: List<CuePoint>) {
                        // Questions are handed back in the order Utils.sortQuestionList gives
                        // them, so KMSQuizData receives them already sorted.
                        val sortedQuestions: List<QuestionCuePoint> = Utils.sortQuestionList(questions as List<QuestionCuePoint>)
                        callback.onComplete(sortedQuestions)
                    }

                    override fun onGetQuestionsQuePointsFailed() {
                        callback.onError()
                    }
                })
            }

    /**
     * When download isn't allowed the callback completes at once with null, so no request is made
     * and pdfUrl is null.
     */
    private suspend fun fetchPdfUrl(quiz: Quiz) = awaitQuizComponent<String?> { callback ->
        if (quiz.getAllowDownload()) {
            mQuizApiController.getQuizPdfUrl(entry, object : KMSQuizController.GetQuizPdfListener{
                override fun onPdfUrlComplete(quizPdfUrl: String) {
                    callback.onComplete(quizPdfUrl)
                }

                override fun onGetPdfFailed() {
                    callback.onError()
                }
            })
        } else {
            callback.onComplete(null)
        }
    }

    /**
     * Builds its own client with the entry's player KS and the configured service URL instead of
     * going through the quiz controller, then queues the list request on the shared executor.
     * Unlike the other steps, it never calls onError.
     */
    private suspend fun fetchViewHistory() = awaitQuizComponent<ViewHistoryUserEntry?> { callback ->
        val client = ApiHelper.getClient(entry.entryPlayerKs)
        val configuration = Configuration().apply {
            setEndpoint(kmsInstance.getConfig().getServiceUrl())
        }
        client.setConnectionConfiguration(configuration)
        val executor = APIOkRequestsExecutor.getExecutor()
        executor.enableLogs(true)
        val viewHistoryUserEntryFilter = ViewHistoryUserEntryFilter().apply {
            userIdEqual = kmsInstance.getUserAccess().getUserId()
            entryIdEqual = entry.id
        }
        val requestBuilder = UserEntryService.list(viewHistoryUserEntryFilter)
        requestBuilder.setCompletion(
            OnCompletion { response ->
                var viewHistory: ViewHistoryUserEntry? = null
                // A null result list is treated as empty. Each entry with a non-null
                // lastTimeReached overwrites the previous pick, so the last one wins: for results
                // [A(null), B(set), C(set)] C is returned, and if none has it, null is returned.
                for (userEntry in response.results?.objects ?: emptyList<UserEntry>()) {
                    val viewHistoryUserEntry = userEntry as ViewHistoryUserEntry
                    if (viewHistoryUserEntry.lastTimeReached != null)
                        viewHistory = viewHistoryUserEntry
                }
                callback.onComplete(viewHistory)
            }
        )
        executor.queue(requestBuilder.build(client))
    }

    // Suspends until the callback completes; on error notifies the listener and stops loading
    private suspend fun <R> awaitQuizComponent(block: (callback: Callback<R>) -> Unit) = suspendCancellableCoroutine<R> { continuation ->
        block(object : Callback<R> {
            // Resumes the suspended fetch step with the value, letting fetchQuizData go on to its
            // next step.
            override fun onComplete(result: R) {
                continuation.resume(result)
            }

            override fun onError() {
                // The failure callback is posted on the main thread in mUiScope, so a cancel by the
                // caller before it runs drops it; mUiScope is cancelled only after it has run.
                mUiScope.launch {
                    mListener.onQuizDataFailed()
                    this@QuizDataLoader.cancel()
                }
                // Cancelling the continuation throws CancellationException into fetchQuizData,
                // which ends the coroutine started by execute before onQuizDataLoaded runs.
                continuation.cancel()
            }
        })
    }

    /**
     * Stops a load in progress and any pending failure callback; a cancelled scope can't launch
     * again, so this loader can't be reused afterward.
     */
    override fun cancel() {
        mUiScope.cancel()
    }

    /**
     * Bridge between the controller listeners and awaitQuizComponent: each fetch step maps its
     * listener's success and failure methods onto these two.
     */
    interface Callback<T> {
        fun onComplete(result: T)

        fun onError()
    }
}
