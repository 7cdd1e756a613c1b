/*
 * Loads everything a quiz screen needs for one entry and the current user, then hands it to a
 * QuizDataListener in a single KMSQuizData. execute starts a coroutine on the main thread, and
 * fetchQuizData runs the callback-based controller requests one after another on the IO
 * dispatcher. awaitQuizComponent turns each listener callback into a suspend call. The requests
 * fetch the quiz, its PDF link, the user's quiz entries or a newly created one, that entry's
 * answers, the sorted questions and the view history. The first failing request reports
 * onQuizDataFailed and stops the chain, so onQuizDataLoaded never runs in that case.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz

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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class QuizDataLoader(val context: Context, val entry: KMSEntry) : IQuizDataTask {

    /**
     * Runs on the main dispatcher, so listener calls land on the UI thread; once cancel() cancels
     * it, a later execute on this instance starts nothing.
     */
    private val mUiScope = CoroutineScope(Dispatchers.Main)
    private val kmsInstance: KMS
    private val mUserId: String
    private val mQuizApiController: KMSQuizController

    private lateinit var mQuizData: KMSQuizData
    /**
     * Set by handleQuizEntries before fetchQuizData reads its status and score; reading it earlier
     * throws.
     */
    private lateinit var mLastQuizUserEntry: QuizUserEntry
    internal lateinit var mListener: QuizDataListener
    private var mAnswers: List<CuePoint>? = null
    /**
     * Stays null when the user had no entries and one had to be created, because the created entry
     * is not stored here.
     */
    private var mQuizUserEntries: List<UserEntry>? = null

    /**
     * The bridge awaitQuizComponent hands to each request: onComplete resumes the waiting
     * coroutine with the result, and onError aborts the whole load.
     */
    interface Callback<T> {
        fun onComplete(result: T)
        fun onError()
    }

    /**
     * Constructing the loader already logs the view event and makes this entry the KMS instance's
     * current entry, even if execute is never called.
     */
    init {
        FlurryAgent.logEvent("IVQ Entry Viewed")
        kmsInstance = KMS.getInstance(context)
        kmsInstance.currentEntry = entry
        mUserId = kmsInstance.userAccess.userId

        mQuizApiController = kmsInstance.quizController
    }

    /**
     * The listener is stored before launching because a failing request reads mListener from
     * within awaitQuizComponent.
     */
    override fun execute(listener: QuizDataListener) {
        mListener = listener
        mUiScope.launch {
            // Suspends until every request has finished; a failure cancels this coroutine here, so
            // the next line is skipped.
            fetchQuizData()

            mListener.onQuizDataLoaded(mQuizData)
        }
    }

    /**
     * Each call suspends until its callback fires, so the requests run strictly in this order and
     * never overlap.
     */
    internal suspend fun fetchQuizData() {

        withContext(Dispatchers.IO) {

            val quiz = fetchQuiz()

            // Needs the quiz from the previous step to know whether download is allowed.
            val pdfUrl = fetchPdfUrl(quiz)

            val quizEntries = fetchUserEntries()

            // Must come before the status check below, since it assigns mLastQuizUserEntry and
            // mAnswers.
            handleQuizEntries(quizEntries)

            val cuePoints = fetchQuestionCuePoints()

            val viewHistory = fetchViewHistory()

            val isSubmitted = mLastQuizUserEntry.status == UserEntryStatus.QUIZ_SUBMITTED

            mQuizData = KMSQuizData(cuePoints, entry, quiz, mLastQuizUserEntry, isSubmitted, pdfUrl).apply {
                // Pairs the sorted questions with the answers fetched for the chosen user entry;
                // mAnswers may be null if the answer step never ran.
                createUserQuestionAnswersMapping(questionsList, mAnswers)
                userEntries = mQuizUserEntries
                viewHistoryUserEntry = viewHistory
                score = mLastQuizUserEntry.score
            }
        }
    }

    /** Get the Quiz **/
    internal suspend fun fetchQuiz(): Quiz {
        return awaitQuizComponent { callback ->
            mQuizApiController.getQuiz(entry, object : KMSQuizController.GetQuizListener {
                override fun onGetQuizCompleted(quiz: Quiz) {
                    callback.onComplete(quiz)
                }

                override fun onGetQuizFailed() {
                    callback.onError()
                }
            })
        }
    }

    internal suspend fun fetchUserEntries(): List<UserEntry> {
        return awaitQuizComponent { callback ->
            mQuizApiController.getQuizUserEntry(entry.id, mUserId, object : KMSQuizController.GetQuizUserEntryListener {
                override fun onGetQuizUserEntry(userEntryList: List<UserEntry>) {
                    callback.onComplete(userEntryList)
                }

                override fun onGetQuizUserEntryFailed() {
                    callback.onError()
                }
            })
        }
    }

    /**
     * A non-empty list is sorted in place and its first element becomes the active entry. An empty
     * list makes this create a new entry for the user instead. Either way, the answers are then
     * loaded for whichever entry was chosen.
     */
    internal suspend fun handleQuizEntries(quizUserEntries: List<UserEntry>) {
        if (quizUserEntries.isNotEmpty()) {
            Utils.sortQuizUserEntry(quizUserEntries)
            mQuizUserEntries = quizUserEntries
            mLastQuizUserEntry = quizUserEntries[0] as QuizUserEntry
        } else {
            mLastQuizUserEntry = createUserEntry() as QuizUserEntry
        }
        mAnswers = fetchAnswersCuePoints(mLastQuizUserEntry.id.toString())
    }


    /** Create a quiz user entry for the current user **/
    internal suspend fun createUserEntry(): UserEntry {
        return awaitQuizComponent { callback ->
            mQuizApiController.createQuizUserEntry(entry.id, mUserId, object : KMSQuizController.CreateQuizUserEntryListener {
                override fun onCreateQuizUserEntry(userEntry: UserEntry) {
                    callback.onComplete(userEntry)
                }

                override fun onCreateQuizUserEntryFailed() {
                    callback.onError()
                }
            })
        }
    }

    /** Get the quiz answers of the given quiz user entry **/
    internal suspend fun fetchAnswersCuePoints(quizUserEntryId: String): List<CuePoint> {
        return awaitQuizComponent { callback ->
            mQuizApiController.getQuizAnswersCuePoint(entry.id, quizUserEntryId, object : KMSQuizController.GetQuizAnswerListener {
                override fun onGetQuizAnswersCuePoints(answers: List<CuePoint>) {
                    callback.onComplete(answers)
                }

                override fun onGetQuizAnswersCuePointsFailed() {
                    callback.onError()
                }
            })
        }
    }

    /** Get the questions asked for the quiz page **/
    @Suppress("UNCHECKED_CAST")
    internal suspend fun fetchQuestionCuePoints(): List<QuestionCuePoint> {
        return awaitQuizComponent { callback ->
            mQuizApiController.getQuizQuestionCuePoints(entry, object : KMSQuizController.GetQuizQuestionsListener {
                override fun onGetQuizQuestionsQuePoints(questions: List<CuePoint>) {
                    // The questions are cast and sorted before they are handed back, so callers
                    // always receive them in the order Utils.sortQuestionList gives.
                    val sortedList = Utils.sortQuestionList(questions as List<QuestionCuePoint>)
                    callback.onComplete(sortedList)
                }

                override fun onGetQuestionsQuePointsFailed() {
                    callback.onError()
                }
            })
        }
    }

    /** Get the pdf url for the quiz, or null when download is not allowed **/
    internal suspend fun fetchPdfUrl(quiz: Quiz): String? {
        return awaitQuizComponent { callback ->
            if (quiz.allowDownload) {
                mQuizApiController.getQuizPdfUrl(entry, object : KMSQuizController.GetQuizPdfListener {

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
    }

    internal suspend fun fetchViewHistory(): ViewHistoryUserEntry? {
        // Issues a direct user-entry list request using the entry's player KS and the configured
        // service URL, rather than going through the quiz controller.
        return awaitQuizComponent { callback ->
            val client = ApiHelper.getClient(entry.entryPlayerKs)


            val configuration = Configuration().apply {
                endpoint = kmsInstance.config.serviceUrl
            }

            client.connectionConfiguration = configuration

            val executor = APIOkRequestsExecutor.getExecutor().apply {
                enableLogs(true)
            }

            // Narrows the list to this user's entries for this one media entry.
            val viewHistoryFilter = ViewHistoryUserEntryFilter().apply {
                userIdEqual = kmsInstance.userAccess.userId
                entryIdEqual = entry.id
            }

            val requestBuilder = UserEntryService.list(viewHistoryFilter).apply {
                // Keeps the last entry that has a reached time
                setCompletion(OnCompletion {
                    // Later matches overwrite earlier ones. For example, results with
                    // lastTimeReached null, 120, null and 300 yield the entry holding 300.
                    var current: ViewHistoryUserEntry? = null
                    it.results?.objects?.forEach { userEntry ->
                        val viewHistoryEntry = userEntry as ViewHistoryUserEntry
                        when (viewHistoryEntry.lastTimeReached) {
                            null -> {
                            }
                            else -> {
                                current = viewHistoryEntry
                            }
                        }
                    }

                    // Completes with null when there are no results or none has a reached time;
                    // this path never calls onError.
                    callback.onComplete(current)
                })
            }

            executor.queue(requestBuilder.build(client))
        }
    }

    /**
     * Wraps one callback-style request as a suspend call. The block must call exactly one of
     * onComplete or onError, since either one finishes the suspended continuation.
     */
    internal suspend fun <R> awaitQuizComponent(block: (Callback<R>) -> Unit): R {
        return suspendCancellableCoroutine { continuation ->
            block(object : Callback<R> {
                override fun onComplete(result: R) {
                    continuation.resume(result)
                }

                override fun onError() {
                    // The loader's own scope runs the notice, so a cancel by the caller before it
                    // runs drops it; the scope is cancelled only after it.
                    mUiScope.launch { mListener.onQuizDataFailed(); this@QuizDataLoader.cancel() }
                    // Resumes the waiting fetch with a CancellationException, which unwinds
                    // fetchQuizData and the coroutine started by execute.
                    continuation.cancel()
                }
            })
        }
    }

    /**
     * Cancels every coroutine the loader started, including a load in progress and a pending
     * failure notice.
     */
    override fun cancel() {
        mUiScope.cancel()
    }
}
