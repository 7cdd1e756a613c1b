/*
 * Player plugin that starts a HistoryApiHelper the first time the current config's entry plays. It
 * passes the helper the player's duration at that moment and a supplier of the current position.
 * ENDED events are forwarded to the running helper. A config update or destroy stops the helper,
 * so the next PLAY builds one for the new config.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.plugins;

import android.content.Context;

import com.kaltura.playkit.MessageBus;
import com.kaltura.playkit.PKPlugin;
import com.kaltura.playkit.Player;
import com.kaltura.playkit.PlayerEvent;
import com.evvania.insightmediaconnect.kmsapplication.utils.HistoryApiHelper;

import org.json.JSONObject;

/**
 * Saves the user's viewing progress of the current entry to the server once it plays. Config keys:
 * userId, entryId, playerKs, serviceUrl, categoryId.
 */
public class EntryHistoryPlugin extends PKPlugin {

    /**
     * The player creates this plugin through the factory, registered under this name.
     */
    public static final Factory factory = new Factory() {
        @Override
        public String getName() {
            return "EntryHistoryPlugin";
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
            return new EntryHistoryPlugin();
        }
    };

    private Player mPlayer;
    private Context mContext;
    private MessageBus mMessageBus;
    private JSONObject mConfig;
    private HistoryApiHelper mHistoryApiHelper;

    @Override
    protected void onLoad(Player player, Object config, MessageBus messageBus, Context context) {
        mPlayer = player;
        mContext = context;
        mMessageBus = messageBus;
        // Every PLAY calls startHistory, but its guard lets only the first one per config build a
        // helper.
        messageBus.addListener(this, PlayerEvent.Type.PLAY, event -> startHistory());
        messageBus.addListener(this, PlayerEvent.Type.ENDED, event -> {
            if (mHistoryApiHelper != null) {
                mHistoryApiHelper.onPlayerEnded();
            }
        });
        // The initial config goes through the same path as later updates.
        onUpdateConfig(config);
    }

    /**
     * A new config is a new entry: recording of the previous one stops.
     */
    @Override
    protected void onUpdateConfig(Object config) {
        stopHistory();
        // A config that is not a JSONObject leaves mConfig null, so no history is recorded.
        mConfig = config instanceof JSONObject ? (JSONObject) config : null;
    }

    private void startHistory() {
        // userId and entryId are required; without either, PLAY does nothing.
        if (mHistoryApiHelper != null || mConfig == null || !mConfig.has("userId") || !mConfig.has("entryId")) {
            return;
        }
        // Optional keys missing from the config are passed as null; the duration is read when
        // playback first starts.
        mHistoryApiHelper = new HistoryApiHelper(mConfig.optString("userId"), mConfig.optString("playerKs", null), mConfig.optString("entryId"),
                mConfig.optString("categoryId", null), mConfig.optString("serviceUrl", null), mPlayer.getDuration(), mContext,
                () -> mPlayer.getCurrentPosition());
    }

    private void stopHistory() {
        if (mHistoryApiHelper != null) {
            mHistoryApiHelper.stop();
            // Cleared so the next PLAY after a new config can create a fresh helper.
            mHistoryApiHelper = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopHistory();
        // Removes every listener this plugin added to the bus.
        mMessageBus.removeListeners(this);
    }
}
