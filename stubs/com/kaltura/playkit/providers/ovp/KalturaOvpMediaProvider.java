// Stand-in for the player SDK's OVP media provider: asks the server for an entry's playback
// sources (GET {baseUrl}/playback?entryId=ID&ks=KS) and answers on a background thread. An entry
// tagged "360" is answered as a VRPKMediaEntry; the entry's flavors, audio languages and captions
// become the tracks its media holds.
package com.kaltura.playkit.providers.ovp;

import com.kaltura.netkit.connect.response.ResultElement;
import com.kaltura.netkit.utils.ErrorElement;
import com.kaltura.netkit.utils.SessionProvider;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.PKMediaSource;
import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.TextTrack;
import com.kaltura.playkit.player.VideoTrack;
import com.kaltura.playkit.player.vr.VRPKMediaEntry;
import com.kaltura.playkit.providers.base.OnMediaLoadCompletion;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
            // The SDK's provider asks the Kaltura API services for the entry and its playback
            // context. This stub instead reads one JSON document from a single playback address,
            // so the server must answer in the shape parsed below.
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
        Set<String> audioOnly = new HashSet<>();
        JSONArray array = json.optJSONArray("sources");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject source = array.optJSONObject(i);
            PKMediaFormat format = PKMediaFormat.valueOf(source.optString("format"));
            sources.add(new PKMediaSource().setId(source.optString("id")).setUrl(source.optString("url")).setMediaFormat(format));
            if (format == PKMediaFormat.mp3) {
                audioOnly.add(source.optString("id"));
            }
        }
        List<VideoTrack> videoTracks = new ArrayList<>();
        JSONArray flavors = json.optJSONArray("flavors");
        for (int i = 0; flavors != null && i < flavors.length(); i++) {
            JSONObject flavor = flavors.optJSONObject(i);
            // Audio files have no picture.
            if (!audioOnly.contains(flavor.optString("id"))) {
                videoTracks.add(new VideoTrack(flavor.optString("id"), flavor.optLong("bitrate") * 1000,
                        flavor.optInt("width"), flavor.optInt("height")));
            }
        }
        List<AudioTrack> audioTracks = new ArrayList<>();
        JSONArray audio = json.optJSONArray("audio");
        for (int i = 0; audio != null && i < audio.length(); i++) {
            JSONObject track = audio.optJSONObject(i);
            audioTracks.add(new AudioTrack(track.optString("id"), track.optString("language", null), track.optString("label", null)));
        }
        List<TextTrack> textTracks = new ArrayList<>();
        JSONArray captions = json.optJSONArray("captions");
        for (int i = 0; captions != null && i < captions.length(); i++) {
            JSONObject track = captions.optJSONObject(i);
            textTracks.add(new TextTrack(track.optString("id"), track.optString("language", null), track.optString("label", null)));
        }

        String mediaType = json.optString("mediaType");
        // setMediaTracks exists only in these stubs, where the tracks travel on the entry. In the
        // SDK the player learns the tracks from the prepared stream and reports them through
        // TracksAvailable.
        PKMediaEntry entry = (is360(json.optString("tags")) ? new VRPKMediaEntry() : new PKMediaEntry())
                .setMediaTracks(videoTracks, audioTracks.isEmpty() ? null : audioTracks, textTracks)
                .setId(json.optString("id"))
                .setName(json.optString("name"))
                .setDuration(json.optLong("duration") * 1000)
                .setSources(sources)
                .setMediaType("Vod".equals(mediaType) ? PKMediaEntry.MediaEntryType.Vod
                        : "Live".equals(mediaType) ? PKMediaEntry.MediaEntryType.Live : PKMediaEntry.MediaEntryType.Unknown);
        return new ResultElement<>(entry, null);
    }

    /**
     * A 360 entry carries the tag "360" among its comma-separated tags.
     */
    private static boolean is360(String tags) {
        for (String tag : tags.split(",")) {
            if (tag.trim().equals("360")) {
                return true;
            }
        }
        return false;
    }
}
