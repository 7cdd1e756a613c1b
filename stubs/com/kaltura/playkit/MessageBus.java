// Stand-in for the player SDK's MessageBus: delivers each posted event on the main thread to the listeners of its type.
package com.kaltura.playkit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MessageBus {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Object[]> mListeners = new ArrayList<>();

    public void addListener(Object groupId, Enum eventType, PKEvent.Listener<? extends PKEvent> listener) {
        mListeners.add(new Object[]{groupId, eventType, listener});
    }

    public void removeListeners(Object groupId) {
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            if (mListeners.get(i)[0] == groupId) {
                mListeners.remove(i);
            }
        }
    }

    void removeAllListeners() {
        mListeners.clear();
    }

    @SuppressWarnings("unchecked")
    public void post(final PKEvent event) {
        mHandler.post(() -> {
            for (Object[] entry : new ArrayList<>(mListeners)) {
                if (entry[1] == event.eventType() && mListeners.contains(entry)) {
                    ((PKEvent.Listener) entry[2]).onEvent(event);
                }
            }
        });
    }
}
