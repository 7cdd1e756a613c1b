/*
 * Inflates the thank-you layout and wires its Done button, and reports THANK_YOU as its type. Done
 * tells the listener the quiz is complete and then removes the view.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;

/**
 * Last quiz screen after a submission; Done closes the quiz overlay.
 */
public class ThanksView extends BaseInfoView {

    public ThanksView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.quiz_thanks_layout, this, true);
    }

    @Override
    protected void initView(QuizListener listener) {
        findViewById(R.id.quiz_thanks_done).setOnClickListener(v -> {
            // The listener hears before the view removes itself, the reverse of the order Continue
            // uses on the submitted screen.
            listener.onThankYouCompleted();
            removeView();
        });
    }

    @Override
    protected Type getType() {
        return Type.THANK_YOU;
    }
}
