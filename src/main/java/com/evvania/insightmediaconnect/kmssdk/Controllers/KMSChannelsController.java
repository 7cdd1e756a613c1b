/*
 * Wraps two channel requests around KMS.request. Each builds its parameters, and on a response
 * parses the JSON object into a model and passes it to the listener. On an error it reports
 * failure without the error code.
 */
package com.evvania.insightmediaconnect.kmssdk.Controllers;

import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSChannel;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSChannelsList;

import org.json.JSONObject;

/**
 * Channel requests. Every callback comes on the main thread.
 */
public class KMSChannelsController extends KMSBaseController {

    public KMSChannelsController(KMS kms) {
        super(kms);
    }

    /**
     * A page of channels, without their entries.
     */
    public void getChannelsList(KMSFilter filter, final OnGetChannelListListener listener) {
        // Only paging parameters are sent.
        mKms.request("channel/list", params(filter), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                KMSChannelsList channels = new KMSChannelsList();
                // The response is cast to a JSON object and parsed by the list model.
                channels.initWithJson((JSONObject) result);
                listener.onGetChannelListCompleted(channels);
            }

            @Override
            public void onError(String code) {
                listener.onGetChannelListFailed();
            }
        });
    }

    /**
     * A channel with one page of its entries.
     */
    public void getChannel(String channelId, KMSFilter filter, final OnGetChannelsListener listener) {
        // Sends the channel id plus page and pageSize from the filter. Per the method comment,
        // these choose which page of the channel's entries comes back.
        mKms.request("channel/get", params(filter, "channelId", channelId), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                KMSChannel channel = new KMSChannel();
                channel.initWithJson((JSONObject) result);
                listener.onGetChannelCompleted(channel);
            }

            @Override
            public void onError(String code) {
                // The error code is dropped; callers see only that the request failed.
                listener.onGetChannelFailed();
            }
        });
    }

    /**
     * Listener for getChannelsList: exactly one of the two methods is called per request.
     */
    public interface OnGetChannelListListener {
        void onGetChannelListCompleted(KMSChannelsList responseList);

        void onGetChannelListFailed();
    }

    /**
     * Listener for getChannel: exactly one of the two methods is called per request.
     */
    public interface OnGetChannelsListener {
        void onGetChannelCompleted(KMSChannel channel);

        void onGetChannelFailed();
    }
}
