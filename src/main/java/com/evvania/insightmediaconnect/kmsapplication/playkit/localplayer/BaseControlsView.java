/*
 * Defines the base contract for player control overlays: abstract methods the player uses to push
 * state into the view, and the PlayerControlsEvents callback through which a subclass reports user
 * actions as ControlsEvent values. It also provides a one-time attention animation for the
 * screen-size button. The animation rotates the button, then starts a repeating expand animation,
 * and works only once a subclass has assigned mScreenSizeIcon.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;

public abstract class BaseControlsView extends FrameLayout {

    /**
     * Assigned by subclasses during their own setup; while it is null, animateFullScreenIcon does
     * nothing.
     */
    protected ImageView mScreenSizeIcon;

    public BaseControlsView(@NonNull Context context) {
        super(context);
    }

    public BaseControlsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseControlsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void setSeekBarProgress(int progress);

    public abstract void setSeekBarMode(boolean isEnabled);

    public abstract void setSeekBarVisibility(boolean toShow);

    public abstract void setSeekBarSecondaryProgress(int progress);

    public abstract void setBackButtonVisibility(boolean toShow);

    public abstract void setScreenSizeButtonVisibility(boolean toShow);

    public abstract void setPlayPauseVisibility(boolean toShow, boolean isPlaying);

    public abstract void setPlayPauseVisibility(boolean toShow, boolean isPlaying, boolean isAdControlsRequest);

    public abstract void setProgressBarVisibility(boolean toShow);

    public abstract void setControlsClickListener(PlayerControlsEvents listener);

    public abstract void setTimePosition(long duration, long position, boolean isLiveMedia);

    public abstract void showHideTimeIndicator(boolean toShow);

    public abstract long getTimePosition();

    public abstract void toggleControlsVisibility(boolean toShow);

    public abstract  void handleFullScreen(boolean isFullScreen, boolean isMediaPlaying);

    public abstract void setControlsVisibility(boolean isVisible);

    public abstract boolean getControlsVisibility();

    public abstract void showRichMediaButtonIfNeeded(boolean canShow);

    /**
     * Set when the rotation starts, so later calls to animateFullScreenIcon return at once. The
     * flag is per view instance.
     */
    private boolean wasFullScreenAnimationDisplayed = false;

    protected void animateFullScreenIcon() {
        if (wasFullScreenAnimationDisplayed) {
            return;
        }
        if (mScreenSizeIcon != null) {
            // Half a turn about the icon's centre (pivot 0.5, 0.5 relative to itself) over 500 ms
            // at constant speed.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 180,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);

            rotateAnimation.setDuration(500);
            rotateAnimation.setInterpolator(new LinearInterpolator());


            mScreenSizeIcon.startAnimation(rotateAnimation);

            KMSActivity activity = KMSApplication.get().getCurrentActivity();
            // The listener is attached only when a current activity exists. With no activity, the
            // rotation still plays but the flag is never set, so a later call can run the
            // animation again.
            if (activity != null) {
                Animation cyclerAnimation = AnimationUtils.loadAnimation(activity, R.anim.image_expand);
                cyclerAnimation.setRepeatMode(Animation.REVERSE);
                rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        wasFullScreenAnimationDisplayed = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The expand animation is chained after the rotation; its repeat mode
                        // REVERSE makes each repeat run backward.
                        mScreenSizeIcon.startAnimation(cyclerAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
    }

    public interface PlayerControlsEvents {
        void onControlsEvent(ControlsEvent controlsEvent);

        /**
         * Immutable once built. Its constructors are package-private, so only classes in this
         * package create events.
         */
        class ControlsEvent {
            private ButtonClickEvent mButtonClickEvent;
            /**
             * Meaning depends on the event: seek bar progress for DRAGGING and DRAGG_ENDED, and a
             * signed millisecond offset for POSITION_JUMP. Events built without a position leave
             * it 0.
             */
            private int mPosition;

            ControlsEvent(ButtonClickEvent buttonClickEvent) {
                mButtonClickEvent = buttonClickEvent;
            }

            ControlsEvent(ButtonClickEvent buttonClickEvent, int position) {
                mButtonClickEvent = buttonClickEvent;
                mPosition = position;
            }


            public ButtonClickEvent getButtonClickEvent() {
                return mButtonClickEvent;
            }

            public int getPosition() {
                return mPosition;
            }

            public enum ButtonClickEvent {
                SELECT_TRACKS_DIALOG, BACK_BUTTON, FULL_SCREEN_SIZE, PLAY_PAUSE,
                DRAGG_STARTED, DRAGGING, DRAGG_ENDED, CLOSE_TRACK_SELECTION_DIALOG,
                POSITION_JUMP, MINIMIZE_SCREEN, OPEN_CUE_POINTS, TOGGLE_VR
            }
        }
    }
}
