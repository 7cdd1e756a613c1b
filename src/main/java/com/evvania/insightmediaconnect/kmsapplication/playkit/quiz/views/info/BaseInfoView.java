/*
 * Base for the quiz info panels: each subclass inflates its own layout, fills it in initView with
 * a QuizListener, and names itself through getType.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;

public abstract class BaseInfoView extends RelativeLayout {
    public BaseInfoView(@NonNull Context context) {
        super(context);
    }

    public BaseInfoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseInfoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract void initView(QuizListener listener);
    protected abstract Type getType();

    /**
     * Precondition: the view must be attached, since getParent returns null otherwise.
     */
    void removeView() {
        ((ViewGroup)getParent()).removeView(this);
    }

    public enum Type {
        WELCOME,
        ALMOST_DONE,
        COMPLETED,
        SUBMITTED,
        THANK_YOU,
        HINT
    }
}
