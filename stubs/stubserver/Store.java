// Stand-in for the portal's and its API server's data: the seed file plus every write since, in memory.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Store {
    static final long SESSION_SECONDS = 24 * 3600;

    final JSONObject config;
    final String signInUserId;
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> galleries = new LinkedHashMap<>();
    final Map<String, JSONObject> channels = new LinkedHashMap<>();
    final Map<String, JSONObject> playlists = new LinkedHashMap<>();
    final Map<String, JSONObject> entries = new LinkedHashMap<>();
    final List<JSONObject> userEntries = new ArrayList<>();
    final List<JSONObject> answers = new ArrayList<>();
    final List<JSONObject> comments = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final File mediaDir;
    final String anonymousKs;
    private final Map<String, String[]> mSessions = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextId = 1000;

    Store(File seedFile, File mediaDir) throws Exception {
        this.mediaDir = mediaDir;
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        config = seed.getJSONObject("config");
        signInUserId = seed.optString("signInUserId");
        index(seed.getJSONArray("users"), users);
        index(seed.getJSONArray("galleries"), galleries);
        index(seed.getJSONArray("channels"), channels);
        index(seed.getJSONArray("playlists"), playlists);
        index(seed.getJSONArray("entries"), entries);
        addAll(seed.getJSONArray("userEntries"), userEntries);
        addAll(seed.getJSONArray("comments"), comments);
        anonymousKs = newSession(null);
    }

    private static void index(JSONArray array, Map<String, JSONObject> map) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            map.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
        }
    }

    private static void addAll(JSONArray array, List<JSONObject> list) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    int nextId() {
        return ++mNextId;
    }

    String newSession(String userId) {
        String ks = "ks" + Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        mSessions.put(ks, new String[]{userId, String.valueOf(now() + SESSION_SECONDS)});
        return ks;
    }

    /**
     * The user of a session: null when there is no session or it is the signed-out one.
     */
    String userOf(String ks) throws Fail {
        if (ks == null || ks.isEmpty()) {
            return null;
        }
        String[] session = mSessions.get(ks);
        if (session == null || Long.parseLong(session[1]) < now()) {
            throw new Fail("INVALID_KS", "Invalid or expired session");
        }
        return session[0];
    }

    String requireUser(String ks) throws Fail {
        String userId = userOf(ks);
        if (userId == null) {
            throw new Fail("LOGIN_REQUIRED", "Sign in first");
        }
        return userId;
    }

    JSONObject entry(String entryId) throws Fail {
        JSONObject entry = entries.get(entryId);
        if (entry == null) {
            throw new Fail("NOT_FOUND", "No entry " + entryId);
        }
        return entry;
    }

    JSONObject ownEntry(String entryId, String userId) throws Fail {
        JSONObject entry = entry(entryId);
        if (!entry.optString("userId").equals(userId)) {
            throw new Fail("NOT_ALLOWED", "Only the owner may change this entry");
        }
        return entry;
    }

    /**
     * Entries shown in lists: the secondary streams of a multi-source entry are left out.
     */
    List<JSONObject> listedEntries() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject entry : entries.values()) {
            if (!entry.has("parentId")) {
                list.add(entry);
            }
        }
        return list;
    }

    List<JSONObject> entriesOf(JSONArray ids) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject entry = entries.get(ids.getString(i));
            if (entry != null) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * The user's active user entries of one kind (objectType), optionally of one entry.
     */
    List<JSONObject> userEntries(String objectType, String userId, String entryId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject userEntry : userEntries) {
            if (userEntry.optString("objectType").equals(objectType) && !"DELETED".equals(userEntry.optString("status"))
                    && (userId == null || userId.equals(userEntry.optString("userId")))
                    && (entryId == null || entryId.equals(userEntry.optString("entryId")))) {
                list.add(userEntry);
            }
        }
        return list;
    }

    JSONObject userAccess(String userId) throws Exception {
        JSONObject user = userId == null ? null : users.get(userId);
        JSONObject access = new JSONObject();
        access.put("userLoggedIn", user != null);
        access.put("userId", user != null ? userId : "");
        access.put("userDisplayName", user != null ? user.optString("displayName") : "");
        access.put("userRole", user != null ? user.optString("role") : "anonymousRole");
        access.put("uploadAllowed", user != null && user.optBoolean("uploadAllowed"));
        access.put("channelsAllowed", user != null && user.optBoolean("channelsAllowed"));
        access.put("postCommentsAllowed", user != null && user.optBoolean("postCommentsAllowed"));
        return access;
    }

    /**
     * An entry as the portal sends it to this user: like and watch-later state, privileges and
     * a player session.
     */
    JSONObject entryJson(JSONObject entry, String userId, String ks, String base) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : new String[]{"id", "name", "description", "userId", "createdAt", "duration", "plays", "mediaType", "type",
                "dvrStatus", "referenceId", "tags", "commentsEnabled", "sourceIds"}) {
            json.putOpt(key, entry.opt(key));
        }
        JSONObject owner = users.get(entry.optString("userId"));
        json.put("displayName", owner != null ? owner.optString("displayName") : "");
        json.put("thumbnailUrl", base + "/media/" + entry.optString("thumb"));
        json.put("status", entry.optInt("status", 2));
        json.put("isQuizEntry", entry.has("quiz"));
        json.put("entryPlayerKs", userId != null ? ks : anonymousKs);
        JSONArray likedBy = entry.optJSONArray("likedBy");
        json.put("likes", likedBy == null ? 0 : likedBy.length());
        json.put("liked", userId != null && likedBy != null && contains(likedBy, userId));
        List<JSONObject> watchLater = userEntries("WatchLaterUserEntry", userId, entry.getString("id"));
        json.put("watchLater", userId != null && !watchLater.isEmpty());
        json.put("userEntryId", userId != null && !watchLater.isEmpty() ? watchLater.get(0).getInt("id") : 0);
        boolean isOwner = userId != null && userId.equals(entry.optString("userId"));
        json.put("privileges", new JSONObject().put("editable", isOwner).put("publishable", isOwner));
        return json;
    }

    JSONObject entryPage(List<JSONObject> items, JSONObject params, String userId, String ks, String base) throws Exception {
        JSONObject page = page(items, params);
        JSONArray objects = page.getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            objects.put(i, entryJson(objects.getJSONObject(i), userId, ks, base));
        }
        return page;
    }

    static JSONObject page(List<JSONObject> items, JSONObject params) throws Exception {
        int size = Math.max(1, params.optInt("pageSize", 20));
        int from = Math.max(0, (params.optInt("page", 1) - 1) * size);
        JSONArray objects = new JSONArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            objects.put(items.get(i));
        }
        return new JSONObject().put("objects", objects).put("totalCount", items.size());
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    static class Fail extends Exception {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
