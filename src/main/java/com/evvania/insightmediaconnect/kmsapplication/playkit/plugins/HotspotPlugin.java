/*
 * Player plugin that overlays text hotspots on the player view. onUpdateConfig rebuilds a hotspot
 * list and a TextView list that share indexes. It attaches the overlay to the player view the
 * first time there are hotspots. placeHotspots turns each hotspot's fractional position and size
 * into pixels of the overlay. It reruns after every layout of the overlay. updateHotspots shows
 * the hotspots whose time range contains the current position and reschedules itself every 250 ms
 * while the player reports playing. PLAY, PAUSE, SEEKED and ENDED each trigger an immediate
 * refresh.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kaltura.playkit.MessageBus;
import com.kaltura.playkit.PKPlugin;
import com.kaltura.playkit.Player;
import com.kaltura.playkit.PlayerEvent;
import com.evvania.insightmediaconnect.kmsapplication.data.HotspotContentData;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the entry's hotspots (config key "hotspotContentData") over the player while playback is
 * inside each one's time range; a tap opens the hotspot's link.
 */
public class HotspotPlugin extends PKPlugin {

    /**
     * 250 ms between visibility checks during playback.
     */
    private static final long UPDATE_INTERVAL_MS = 250;

    public static final Factory factory = new Factory() {
        @Override
        public String getName() {
            return "HotspotPlugin";
        }

        @Override
        public String getVersion() {
            return "";
        }

        @Override
        public void warmUp(Context context) {
        }

        @Override
        public PKPlugin newInstance() {
            return new HotspotPlugin();
        }
    };

    /**
     * Posts to the main thread, where the hotspot views are changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One runnable instance, so removeCallbacks can cancel the pending check.
     */
    private final Runnable mUpdateRunnable = this::updateHotspots;
    /**
     * Index i here matches index i in mHotspotViews.
     */
    private final List<HotspotContentData.Hotspot> mHotspots = new ArrayList<>();
    private final List<TextView> mHotspotViews = new ArrayList<>();
    private Player mPlayer;
    private Context mContext;
    private MessageBus mMessageBus;
    private FrameLayout mOverlay;

    @Override
    protected void onLoad(Player player, Object config, MessageBus messageBus, Context context) {
        mPlayer = player;
        mContext = context;
        mMessageBus = messageBus;
        mOverlay = new FrameLayout(context);
        // Hotspots are placed from the overlay's size, known only after layout.
        mOverlay.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placeHotspots());
        // Each event cancels any pending check and checks again; the loop continues only if the
        // player is playing at that moment.
        messageBus.addListener(this, PlayerEvent.Type.PLAY, event -> updateHotspots());
        messageBus.addListener(this, PlayerEvent.Type.PAUSE, event -> updateHotspots());
        messageBus.addListener(this, PlayerEvent.Type.SEEKED, event -> updateHotspots());
        messageBus.addListener(this, PlayerEvent.Type.ENDED, event -> updateHotspots());
        onUpdateConfig(config);
    }

    @Override
    protected void onUpdateConfig(Object config) {
        mHotspots.clear();
        mHotspotViews.clear();
        mOverlay.removeAllViews();
        // The value must already be a HotspotContentData object; any other value under the key
        // gives no hotspots.
        Object data = config instanceof JSONObject ? ((JSONObject) config).opt("hotspotContentData") : null;
        if (data instanceof HotspotContentData) {
            mHotspots.addAll(((HotspotContentData) data).getHotspots());
        }
        // Attached once and only when there are hotspots; a later config without hotspots leaves
        // the emptied overlay in place.
        if (mOverlay.getParent() == null && !mHotspots.isEmpty()) {
            mPlayer.getView().addView(mOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        for (HotspotContentData.Hotspot hotspot : mHotspots) {
            TextView view = new TextView(mContext);
            view.setText(hotspot.getText());
            view.setTextColor(0xFFFFFFFF);
            view.setBackgroundColor(0x80000000);
            // Hidden until updateHotspots finds the position inside its range.
            view.setVisibility(TextView.GONE);
            // Hotspots without a URL get no click listener.
            if (hotspot.getUrl() != null) {
                view.setOnClickListener(v -> openLink(hotspot.getUrl()));
            }
            mHotspotViews.add(view);
            // Zero-size params are placeholders that placeHotspots replaces with real pixels.
            mOverlay.addView(view, new FrameLayout.LayoutParams(0, 0));
        }
        placeHotspots();
        updateHotspots();
    }

    private void placeHotspots() {
        int width = mOverlay.getWidth();
        int height = mOverlay.getHeight();
        boolean changed = false;
        for (int i = 0; i < mHotspotViews.size(); i++) {
            HotspotContentData.Hotspot hotspot = mHotspots.get(i);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mHotspotViews.get(i).getLayoutParams();
            // Coordinates are fractions of the overlay, e.g. x 0.25 on an 800px-wide overlay gives
            // a 200px left margin; before layout the size is 0, so everything is 0.
            int left = (int) (hotspot.getX() * width);
            int top = (int) (hotspot.getY() * height);
            int hotspotWidth = (int) (hotspot.getWidth() * width);
            int hotspotHeight = (int) (hotspot.getHeight() * height);
            // Only changed values mark a change, so a layout that moves nothing requests no
            // further layout and the listener loop ends.
            if (params.leftMargin != left || params.topMargin != top || params.width != hotspotWidth || params.height != hotspotHeight) {
                params.leftMargin = left;
                params.topMargin = top;
                params.width = hotspotWidth;
                params.height = hotspotHeight;
                changed = true;
            }
        }
        if (changed) {
            // Posted so the new layout is requested after the current layout pass, in which this
            // method may be running.
            mOverlay.post(mOverlay::requestLayout);
        }
    }

    /**
     * Shows the hotspots whose time range holds the position; repeats while playing.
     */
    private void updateHotspots() {
        // Cancels the pending check first, so events and the timer never run two loops at once.
        mHandler.removeCallbacks(mUpdateRunnable);
        if (mHotspots.isEmpty()) {
            return;
        }
        long position = mPlayer.getCurrentPosition();
        for (int i = 0; i < mHotspots.size(); i++) {
            HotspotContentData.Hotspot hotspot = mHotspots.get(i);
            // Start is inclusive, end exclusive: with start 5000 and end 10000, position 10000 is
            // hidden.
            boolean visible = position >= hotspot.getStartTime() && position < hotspot.getEndTime();
            mHotspotViews.get(i).setVisibility(visible ? TextView.VISIBLE : TextView.GONE);
        }
        if (mPlayer.isPlaying()) {
            mHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL_MS);
        }
    }

    private void openLink(String url) {
        // NEW_TASK is needed when the context used to start the activity is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Failure to open the link is swallowed so the tap does not crash playback.
            mContext.startActivity(intent);
        } catch (Exception e) {
            // No app to open the link.
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the update loop before the overlay is taken off the player view.
        mHandler.removeCallbacks(mUpdateRunnable);
        mMessageBus.removeListeners(this);
        if (mOverlay.getParent() != null) {
            ((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
        }
    }
}
