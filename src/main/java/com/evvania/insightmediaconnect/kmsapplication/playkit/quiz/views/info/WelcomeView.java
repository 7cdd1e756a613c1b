/*
 * Builds the quiz welcome screen from the quiz data exposed by a QuizListener, so initView must
 * run before anything else here. It wires the continue and minimize buttons back to that listener
 * and shows or hides the welcome message, the in-video tips, the remaining attempts and the
 * pre-test download entry. It also stores the listener for later use. Tapping the pre-test entry
 * asks for confirmation, then either downloads the quiz PDF or requests storage write permission.
 * After a permission request, onPermissionChanged is called once the result arrives; it checks the
 * permission again and starts the download.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.QuizConstants;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData;

public class WelcomeView extends BaseInfoView {

    /**
     * Kept so onPermissionChanged can reach the quiz data after initView returns; it stays null
     * until initView runs.
     */
    private QuizListener mListener;

    public WelcomeView(@NonNull Context context) {
        this(context, null);
    }

    public WelcomeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WelcomeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the welcome layout straight into this view, so every findViewById call in
        // initView resolves against it.
        LayoutInflater.from(context).inflate(R.layout.ivq_welcome_layout, this, true);
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    protected void initView(QuizListener quizListener) {
        mListener = quizListener;
        TextView duringVideoText = findViewById(R.id.ivq_during_video_text);
        // The continue callback carries Type.WELCOME from getType, so the listener can tell which
        // info screen was dismissed.
        findViewById(R.id.ivq_continue_button).setOnClickListener(v -> quizListener.onContinueClicked(getType()));
        // An empty or null welcome message hides the text view entirely instead of leaving a blank
        // gap.
        if (TextUtils.isEmpty(quizListener.getQuizData().getWelcomeMessage())) {
            duringVideoText.setVisibility(GONE);
        } else {
            duringVideoText.setText(quizListener.getQuizData().getWelcomeMessage());
            duringVideoText.setVisibility(VISIBLE);
        }
        findViewById(R.id.ivq_quit_fullscreen).setOnClickListener(v -> quizListener.onMinimizeClicked());
        TextView submitAnswersText = findViewById(R.id.ivq_answers_are_submit_text);
        TextView answerAllQuestionTV = findViewById(R.id.ivq_all_question_must_be_submitted);
        // Both submission notes follow the same in-video-tip flag, so they are always shown or
        // hidden together.
        if (quizListener.getQuizData().isInVideoTip()) {
            answerAllQuestionTV.setVisibility(VISIBLE);
            submitAnswersText.setVisibility(VISIBLE);
        } else {
            submitAnswersText.setVisibility(GONE);
            answerAllQuestionTV.setVisibility(GONE);
        }
        // The attempts count alone decides whether the attempts line appears.
        int retakeAttempts = Utils.getQuizAvailableAttempts(quizListener.getQuizData());
        TextView availableAttemptsTV = findViewById(R.id.ivq_available_attempts);
        // For example, 2 or 0 shows the attempts string formatted with that number, while -1 hides
        // it; INVISIBLE rather than GONE keeps the line's space in the layout.
        if (retakeAttempts > -1) {
            availableAttemptsTV.setVisibility(VISIBLE);
            availableAttemptsTV.setText(String.format(
                    getResources().getString(R.string.quiz_retake_attempts),
                    retakeAttempts));
        } else {
            availableAttemptsTV.setVisibility(INVISIBLE);
        }
        // The static labels are filled from string resources each time initView runs.
        setTexts();
        initDownloadingDialog(quizListener.getQuizData());
    }

    private void setTexts() {
        ((TextView) findViewById(R.id.ivq_continue_button_tv)).setText(getResources()
                .getString(R.string.ivq_continue));
        ((TextView) findViewById(R.id.ivq_welcome_text)).setText(getResources().getString(R.string.welcome));
        ((TextView) findViewById(R.id.ivq_answers_are_submit_text)).setText(getResources().
                getString(R.string.answers_are_submitted_at_the_end_of_quiz));
        ((TextView) findViewById(R.id.ivq_all_question_must_be_submitted)).setText(getResources().
                getString(R.string.all_questions_must_be_answered));
        ((TextView) findViewById(R.id.ivq_pre_test_text)).setText(getResources()
                .getString(R.string.pre_test));
        ((TextView) findViewById(R.id.ivq_available_tv)).setText(getResources().getString(R.string.available));
    }

    private void initDownloadingDialog(KMSQuizData quizData) {
        RelativeLayout preTestWrapper = findViewById(R.id.ivq_pre_test_wrapper);
        // Hidden when the quiz object exists and disallows downloads, or whenever skipping is not
        // allowed; with a null quiz only the skip flag decides.
        if (quizData.getQuiz() != null && !quizData.getQuiz().getAllowDownload() || !quizData.isCanSkip()) {
            preTestWrapper.setVisibility(GONE);
        } else {
            preTestWrapper.setVisibility(VISIBLE);
            preTestWrapper.setOnClickListener(view -> {
                // The dialog is built on the application's current activity; if none is current,
                // the tap does nothing.
                KMSActivity activity = KMSApplication.get().getCurrentActivity();
                if (activity != null) {
                    new AlertDialog.Builder(activity)
                            .setMessage(getContext().getString(R.string.would_you_like_to_download_this_pre_test))
                            .setPositiveButton(getResources().getString(R.string.yes).toUpperCase(), (dialog, which) -> {
                                if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    Utils.downloadQuizPdf(quizData, activity);
                                } else {
                                    // The download then happens in
                                    // onPermissionChanged once the result arrives.
                                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, QuizConstants.QUIZ_WRITE_PERMISSION_CODE);
                                }
                                // The dialog closes after either starting the download or sending
                                // the permission request.
                                dialog.dismiss();
                            }).setNegativeButton(getResources().getString(R.string.no).toUpperCase(), (dialog, which) -> dialog.dismiss())
                            .show();
                }
            });
        }
    }

    public void onPermissionChanged() {
        // Relies on mListener from initView; does nothing when no activity is current or
        // permission is still missing, so a refused request starts no download.
        KMSActivity activity = KMSApplication.get().getCurrentActivity();
        if (activity != null && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Utils.downloadQuizPdf(mListener.getQuizData(), activity);
        }
    }

    @Override
    protected Type getType() {
        return Type.WELCOME;
    }
}
