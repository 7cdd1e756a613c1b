// Stand-in for the player SDK's OVP media provider: asks the server for an entry's playback
// sources (GET {baseUrl}/playback?entryId=ID&ks=KS) and answers on a background thread.
package com.kaltura.playkit.providers.ovp;

import com.kaltura.netkit.connect.response.ResultElement;
import com.kaltura.netkit.utils.ErrorElement;
import com.kaltura.netkit.utils.SessionProvider;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.PKMediaSource;
import com.kaltura.playkit.providers.base.OnMediaLoadCompletion;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class KalturaOvpMediaProvider {

    private SessionProvider mSessionProvider;
    private String mEntryId;
    private String mReferrer;

    public KalturaOvpMediaProvider setSessionProvider(SessionProvider sessionProvider) {
        mSessionProvider = sessionProvider;
        return this;
    }

    public KalturaOvpMediaProvider setEntryId(String entryId) {
        mEntryId = entryId;
        return this;
    }

    public KalturaOvpMediaProvider setReferrer(String referrer) {
        mReferrer = referrer;
        return this;
    }

    public void load(final OnMediaLoadCompletion completion) {
        final String baseUrl = mSessionProvider.baseUrl();
        mSessionProvider.getSessionToken(token ->
                new Thread(() -> completion.onComplete(request(baseUrl, token.getResult()))).start());
    }

    private ResultElement<PKMediaEntry> request(String baseUrl, String ks) {
        JSONObject json;
        try {
            URL url = new URL(baseUrl + "/playback?entryId=" + URLEncoder.encode(mEntryId, "UTF-8")
                    + "&ks=" + URLEncoder.encode(ks == null ? "" : ks, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (mReferrer != null) {
                connection.setRequestProperty("Referer", mReferrer);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                json = new JSONObject(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return new ResultElement<>(null, new ErrorElement("LoadError", e.getMessage(), null));
        }

        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            String code = error.optString("code");
            String name = "RESTRICTED".equals(code) ? "RestrictionError" : "LoadError";
            return new ResultElement<>(null, new ErrorElement(name, error.optString("message"), code));
        }

        List<PKMediaSource> sources = new ArrayList<>();
        JSONArray array = json.optJSONArray("sources");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject source = array.optJSONObject(i);
            sources.add(new PKMediaSource().setId(source.optString("id")).setUrl(source.optString("url"))
                    .setMediaFormat(PKMediaFormat.valueOf(source.optString("format"))));
        }
        String mediaType = json.optString("mediaType");
        PKMediaEntry entry = new PKMediaEntry()
                .setId(json.optString("id"))
                .setName(json.optString("name"))
                .setDuration(json.optLong("duration") * 1000)
                .setSources(sources)
                .setMediaType("Vod".equals(mediaType) ? PKMediaEntry.MediaEntryType.Vod
                        : "Live".equals(mediaType) ? PKMediaEntry.MediaEntryType.Live : PKMediaEntry.MediaEntryType.Unknown);
        return new ResultElement<>(entry, null);
    }
}
