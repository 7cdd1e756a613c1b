// Stand-in for the API client's cue point service (the real client is not available here).
package com.kaltura.client.services;

import com.kaltura.client.types.CuePoint;
import com.kaltura.client.types.CuePointFilter;
import com.kaltura.client.types.ListResponse;
import com.kaltura.client.utils.request.RequestBuilder;

public class CuePointService {

    public static RequestBuilder<ListResponse<CuePoint>> list(CuePointFilter filter) {
        return new RequestBuilder<>("cuepoint", "list", RequestBuilder.list(CuePoint.class)).addParam("filter", filter);
    }

    public static RequestBuilder<CuePoint> add(CuePoint cuePoint) {
        return new RequestBuilder<>("cuepoint", "add", RequestBuilder.object(CuePoint.class)).addParam("cuePoint", cuePoint);
    }

    public static RequestBuilder<CuePoint> update(String id, CuePoint cuePoint) {
        return new RequestBuilder<>("cuepoint", "update", RequestBuilder.object(CuePoint.class))
                .addParam("id", id).addParam("cuePoint", cuePoint);
    }
}
