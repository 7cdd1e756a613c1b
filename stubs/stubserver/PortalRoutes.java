// Stand-in for the portal's own requests (/kms/SERVICE/ACTION) that the app SDK sends.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class PortalRoutes {
    private final Store mStore;

    PortalRoutes(Store store) {
        mStore = store;
    }

    /**
     * p holds the request parameters (and "ks"); data is the body of an upload.
     */
    Object handle(String action, JSONObject p, byte[] data, String base) throws Exception {
        String ks = p.optString("ks", null);
        String userId = mStore.userOf(ks);
        switch (action) {
            case "config/get":
                return config(base);
            case "user/access":
                return mStore.userAccess(userId);
            case "user/login":
                return login(p);
            case "gallery/list":
                return Store.page(new ArrayList<>(mStore.galleries.values()), new JSONObject().put("pageSize", Integer.MAX_VALUE));
            case "playlist/get":
                return playlist(p, userId, ks, base);
            case "channel/list":
                List<JSONObject> channels = new ArrayList<>();
                for (JSONObject channel : mStore.channels.values()) {
                    channels.add(channelJson(channel, base));
                }
                return Store.page(channels, p);
            case "channel/get": {
                JSONObject channel = mStore.channels.get(p.optString("channelId"));
                if (channel == null) {
                    throw new Store.Fail("NOT_FOUND", "No channel " + p.optString("channelId"));
                }
                return channelJson(channel, base).put("entries", mStore.entryPage(mStore.entriesOf(channel.getJSONArray("entryIds")), p, userId, ks, base));
            }
            case "entry/get":
                return mStore.entryJson(mStore.entry(p.optString("entryId")), userId, ks, base);
            case "entry/history":
                return mStore.entryPage(history(mStore.requireUser(ks), false), p, userId, ks, base);
            case "entry/myMedia": {
                String owner = mStore.requireUser(ks);
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject entry : mStore.listedEntries()) {
                    if (owner.equals(entry.optString("userId"))) {
                        mine.add(entry);
                    }
                }
                mine.sort(Comparator.comparingLong((JSONObject e) -> e.optLong("createdAt")).reversed());
                return mStore.entryPage(mine, p, userId, ks, base);
            }
            case "entry/watchLater": {
                List<JSONObject> records = mStore.userEntries("WatchLaterUserEntry", mStore.requireUser(ks), null);
                records.sort(Comparator.comparingLong((JSONObject e) -> e.optLong("createdAt")).reversed());
                List<JSONObject> watchLater = new ArrayList<>();
                for (JSONObject record : records) {
                    if (mStore.entries.containsKey(record.optString("entryId"))) {
                        watchLater.add(mStore.entries.get(record.optString("entryId")));
                    }
                }
                return mStore.entryPage(watchLater, p, userId, ks, base);
            }
            case "entry/search": {
                String text = p.optString("text").toLowerCase(Locale.ROOT);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject entry : mStore.listedEntries()) {
                    String words = (entry.optString("name") + " " + entry.optString("description") + " " + entry.optString("tags"));
                    if (words.toLowerCase(Locale.ROOT).contains(text)) {
                        found.add(entry);
                    }
                }
                return mStore.entryPage(found, p, userId, ks, base);
            }
            case "entry/random": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject entry : mStore.listedEntries()) {
                    int duration = entry.optInt("duration");
                    if (duration > 0 && duration >= p.optInt("lowerDuration") && duration <= p.optInt("upperDuration")) {
                        found.add(entry);
                    }
                }
                Collections.shuffle(found);
                return mStore.entryPage(found, new JSONObject().put("pageSize", p.optInt("pageSize", 20)), userId, ks, base);
            }
            case "entry/isLive": {
                JSONObject entry = mStore.entry(p.optString("entryId"));
                return entry.optInt("type") == 7 && entry.optBoolean("isLive");
            }
            case "entry/like":
            case "entry/unlike": {
                String liker = mStore.requireUser(ks);
                JSONObject entry = mStore.entry(p.optString("entryId"));
                JSONArray likedBy = entry.optJSONArray("likedBy");
                JSONArray updated = new JSONArray();
                for (int i = 0; likedBy != null && i < likedBy.length(); i++) {
                    if (!liker.equals(likedBy.getString(i))) {
                        updated.put(likedBy.getString(i));
                    }
                }
                if (action.equals("entry/like")) {
                    updated.put(liker);
                }
                entry.put("likedBy", updated);
                return updated.length();
            }
            case "entry/addToWatchLater": {
                String owner = mStore.requireUser(ks);
                String entryId = mStore.entry(p.optString("entryId")).getString("id");
                List<JSONObject> existing = mStore.userEntries("WatchLaterUserEntry", owner, entryId);
                if (!existing.isEmpty()) {
                    return existing.get(0).getInt("id");
                }
                JSONObject record = new JSONObject().put("id", mStore.nextId()).put("objectType", "WatchLaterUserEntry")
                        .put("entryId", entryId).put("userId", owner).put("status", "ACTIVE")
                        .put("createdAt", Store.now()).put("updatedAt", Store.now());
                mStore.userEntries.add(record);
                return record.getInt("id");
            }
            case "entry/removeFromWatchLater": {
                for (JSONObject record : mStore.userEntries("WatchLaterUserEntry", mStore.requireUser(ks), null)) {
                    if (record.getInt("id") == p.optInt("userEntryId")) {
                        record.put("status", "DELETED").put("updatedAt", Store.now());
                        return true;
                    }
                }
                throw new Store.Fail("NOT_FOUND", "Not in the watch-later list");
            }
            case "entry/downloadUrl": {
                JSONArray flavors = mStore.entry(p.optString("entryId")).optJSONArray("flavors");
                if (flavors == null || flavors.length() == 0) {
                    throw new Store.Fail("NOT_FOUND", "The entry has no file to download");
                }
                return base + "/media/" + flavors.getJSONObject(0).getString("file");
            }
            case "entry/update": {
                JSONObject entry = mStore.ownEntry(p.optString("entryId"), mStore.requireUser(ks));
                entry.put("name", p.optString("name", entry.optString("name")));
                entry.put("description", p.optString("description", entry.optString("description")));
                return mStore.entryJson(entry, userId, ks, base);
            }
            case "entry/delete":
                mStore.ownEntry(p.optString("entryId"), mStore.requireUser(ks));
                mStore.entries.remove(p.optString("entryId"));
                return true;
            case "entry/categories":
                return categories(mStore.entry(p.optString("entryId")));
            case "entry/publish": {
                JSONObject entry = mStore.ownEntry(p.optString("entryId"), mStore.requireUser(ks));
                JSONArray wanted = p.optJSONArray("categoryIds");
                JSONArray categories = new JSONArray();
                for (int i = 0; wanted != null && i < wanted.length(); i++) {
                    if (mStore.galleries.containsKey(wanted.getString(i))) {
                        categories.put(wanted.getString(i));
                    }
                }
                entry.put("categories", categories);
                return categories(entry);
            }
            case "media/upload":
                return upload(p, data, mStore.requireUser(ks), ks, base);
            case "comment/list":
                return comments(p);
            case "comment/add": {
                JSONObject user = mStore.users.get(mStore.requireUser(ks));
                if (!user.optBoolean("postCommentsAllowed")) {
                    throw new Store.Fail("NOT_ALLOWED", "This user may not comment");
                }
                JSONObject comment = new JSONObject().put("id", "c" + mStore.nextId()).put("entryId", mStore.entry(p.optString("entryId")).getString("id"))
                        .put("userId", user.getString("id")).put("text", p.optString("text")).put("createdAt", Store.now());
                mStore.comments.add(comment);
                return commentJson(comment);
            }
            default:
                throw new Store.Fail("UNKNOWN_ACTION", "No portal action " + action);
        }
    }

    private JSONObject config(String base) throws Exception {
        JSONObject config = new JSONObject(mStore.config.toString());
        config.put("serviceUrl", base);
        config.put("securedCdnUrl", base);
        JSONArray rows = new JSONArray();
        JSONArray home = mStore.config.getJSONArray("homePlaylists");
        for (int i = 0; i < home.length(); i++) {
            String id = home.getJSONObject(i).getString("id");
            boolean isChannel = "custom_channel".equals(home.getJSONObject(i).optString("type"));
            JSONObject source = isChannel ? mStore.channels.get(id) : mStore.playlists.get(id);
            rows.put(new JSONObject().put("playlistId", id).put("name", source.optString("name"))
                    .put("type", isChannel ? "custom_channel" : "playlist").put("isDetailsView", false)
                    .put("fromChannel", isChannel ? id : JSONObject.NULL)
                    .put("url", base + (isChannel ? "/channel/" : "/playlist/") + id));
        }
        config.put("homePlaylists", rows);
        return config;
    }

    private JSONObject login(JSONObject p) throws Exception {
        String userId = p.has("loginId") ? p.optString("loginId") : mStore.signInUserId;
        JSONObject user = mStore.users.get(userId);
        if (user == null || (p.has("loginId") && !user.optString("password").equals(p.optString("password")))) {
            throw new Store.Fail("LOGIN_FAILED", "Unknown user or wrong password");
        }
        return new JSONObject().put("ks", mStore.newSession(userId)).put("userAccess", mStore.userAccess(userId));
    }

    private JSONObject playlist(JSONObject p, String userId, String ks, String base) throws Exception {
        String id = p.optString("playlistId");
        List<JSONObject> items;
        String name;
        if (id.equals("continue_watching")) {
            items = userId == null ? new ArrayList<>() : history(userId, true);
            name = "Continue watching";
        } else {
            JSONObject playlist = mStore.playlists.get(id);
            if (playlist == null) {
                throw new Store.Fail("NOT_FOUND", "No playlist " + id);
            }
            items = mStore.entriesOf(playlist.getJSONArray("entryIds"));
            name = playlist.optString("name");
        }
        return new JSONObject().put("playlistId", id).put("name", name).put("type", "playlist")
                .put("url", base + "/playlist/" + id).put("entries", mStore.entryPage(items, p, userId, ks, base));
    }

    /**
     * The entries the user watched, latest first; unfinished ones only for continue watching.
     */
    private List<JSONObject> history(String userId, boolean unfinished) throws Exception {
        List<JSONObject> records = mStore.userEntries("ViewHistoryUserEntry", userId, null);
        records.sort(Comparator.comparingLong((JSONObject e) -> e.optLong("updatedAt")).reversed());
        List<JSONObject> watched = new ArrayList<>();
        for (JSONObject record : records) {
            JSONObject entry = mStore.entries.get(record.optString("entryId"));
            boolean finished = "viewHistory.PLAYBACK_COMPLETE".equals(record.optString("extendedStatus"));
            if (entry != null && !watched.contains(entry) && (!unfinished || !finished && record.optInt("lastTimeReached") > 0)) {
                watched.add(entry);
            }
        }
        return watched;
    }

    private JSONObject channelJson(JSONObject channel, String base) throws Exception {
        return new JSONObject().put("id", channel.getString("id")).put("name", channel.optString("name"))
                .put("description", channel.optString("description")).put("thumbnailUrl", base + "/media/" + channel.optString("thumb"));
    }

    private JSONObject categories(JSONObject entry) throws Exception {
        JSONArray published = entry.optJSONArray("categories");
        JSONArray objects = new JSONArray();
        for (JSONObject gallery : mStore.galleries.values()) {
            objects.put(new JSONObject().put("id", gallery.getString("id")).put("name", gallery.optString("name"))
                    .put("publishStatus", published != null && Store.contains(published, gallery.getString("id"))));
        }
        return new JSONObject().put("objects", objects).put("totalCount", objects.length());
    }

    private JSONObject upload(JSONObject p, byte[] data, String userId, String ks, String base) throws Exception {
        if (!mStore.users.get(userId).optBoolean("uploadAllowed")) {
            throw new Store.Fail("NOT_ALLOWED", "This user may not upload");
        }
        String fileName = p.optString("fileName");
        int dot = fileName.lastIndexOf('.');
        int mediaType = p.optInt("mediaType", 1);
        String id = "0_up" + mStore.nextId();
        String file = id + (dot >= 0 ? fileName.substring(dot) : mediaType == 2 ? ".png" : mediaType == 5 ? ".mp3" : ".mp4");
        mStore.uploads.put(file, data);
        JSONObject entry = new JSONObject().put("id", id).put("name", p.optString("name", fileName)).put("description", "")
                .put("userId", userId).put("thumb", mediaType == 2 ? file : "thumb.png").put("createdAt", Store.now())
                .put("duration", 0).put("plays", 0).put("mediaType", mediaType).put("type", 1).put("tags", "")
                .put("categories", new JSONArray()).put("likedBy", new JSONArray()).put("commentsEnabled", true)
                .put("flavors", new JSONArray().put(new JSONObject().put("id", id + "_f1").put("file", file).put("width", 0).put("height", 0)));
        mStore.entries.put(id, entry);
        return mStore.entryJson(entry, userId, ks, base);
    }

    private JSONObject comments(JSONObject p) throws Exception {
        String entryId = mStore.entry(p.optString("entryId")).getString("id");
        String text = p.optString("text").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject comment : mStore.comments) {
            if (comment.optString("entryId").equals(entryId) && comment.optLong("createdAt") >= p.optLong("since")
                    && comment.optString("text").toLowerCase(Locale.ROOT).contains(text)) {
                found.add(commentJson(comment));
            }
        }
        found.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("createdAt")).reversed());
        return Store.page(found, p);
    }

    private JSONObject commentJson(JSONObject comment) throws Exception {
        JSONObject user = mStore.users.get(comment.optString("userId"));
        return new JSONObject(comment.toString()).put("userDisplayName", user != null ? user.optString("displayName") : "");
    }
}
