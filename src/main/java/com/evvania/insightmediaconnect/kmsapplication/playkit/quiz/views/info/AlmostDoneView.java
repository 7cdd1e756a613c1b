/*
 * Info panel telling the user that some questions are still unanswered. The constructor inflates
 * the layout, and initView fills the texts from resources and wires the OK button. The button
 * reports a continue with the ALMOST_DONE type and then detaches the panel from its parent.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;

public class AlmostDoneView extends BaseInfoView {

    public AlmostDoneView(@NonNull Context context) {
        this(context, null);
    }

    public AlmostDoneView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlmostDoneView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.ivq_almost_done_layout, this, true);
    }

    @Override
    protected void initView(QuizListener listener) {
        ((TextView) findViewById(R.id.ivq_almost_done_text)).setText(getResources().getString(R.string.almost_done));
        ((TextView) findViewById(R.id.ivq_it_appears_text)).setText(getResources().getString(R.string.it_appears_that_some_questions_remained_ununswered));
        ((TextView) findViewById(R.id.ok_got_it_tv)).setText(getResources().getString(R.string.ok_got_it));
        // The listener is told first; removeView then needs the panel to still have a parent.
        findViewById(R.id.btn_ok).setOnClickListener(view -> {
            listener.onContinueClicked(getType());
            removeView();
        });
    }

    @Override
    protected Type getType() {
        return Type.ALMOST_DONE;
    }
}
