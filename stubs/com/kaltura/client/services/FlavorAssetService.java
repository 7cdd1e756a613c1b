// Stand-in for the API client's flavor asset service (the real client is not available here).
package com.kaltura.client.services;

import com.kaltura.client.types.FlavorAsset;
import com.kaltura.client.utils.request.RequestBuilder;
import com.kaltura.client.utils.response.OnCompletion;
import com.kaltura.client.utils.response.base.Response;

import java.util.List;

public class FlavorAssetService {

    public static class GetWebPlayableByEntryIdFlavorAssetBuilder extends RequestBuilder<List<FlavorAsset>> {
        public GetWebPlayableByEntryIdFlavorAssetBuilder(String entryId) {
            super("flavorasset", "getWebPlayableByEntryId", RequestBuilder.array(FlavorAsset.class));
            addParam("entryId", entryId);
        }

        @Override
        public GetWebPlayableByEntryIdFlavorAssetBuilder setCompletion(OnCompletion<Response<List<FlavorAsset>>> completion) {
            super.setCompletion(completion);
            return this;
        }
    }

    public static GetWebPlayableByEntryIdFlavorAssetBuilder getWebPlayableByEntryId(String entryId) {
        return new GetWebPlayableByEntryIdFlavorAssetBuilder(entryId);
    }
}
