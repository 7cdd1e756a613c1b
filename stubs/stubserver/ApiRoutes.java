// Stand-in for the API server's requests (/api_v3/service/S/action/A) that the API client stand-in sends.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class ApiRoutes {
    private final Store mStore;

    ApiRoutes(Store store) {
        mStore = store;
    }

    Object handle(String action, JSONObject p, String base) throws Exception {
        String userId = mStore.userOf(p.optString("ks", null));
        switch (action) {
            case "flavorasset/getWebPlayableByEntryId": {
                JSONObject entry = mStore.entry(p.optString("entryId"));
                JSONArray flavors = entry.optJSONArray("flavors");
                JSONArray result = new JSONArray();
                for (int i = 0; flavors != null && i < flavors.length(); i++) {
                    JSONObject flavor = flavors.getJSONObject(i);
                    result.put(new JSONObject().put("objectType", "FlavorAsset").put("id", flavor.getString("id"))
                            .put("entryId", entry.getString("id")).put("width", flavor.optInt("width")).put("height", flavor.optInt("height")));
                }
                return result;
            }
            case "userentry/list": {
                JSONObject filter = p.optJSONObject("filter");
                String type = filter == null ? "" : filter.optString("objectType");
                String kind = type.equals("QuizUserEntryFilter") ? "QuizUserEntry" : type.equals("ViewHistoryUserEntryFilter") ? "ViewHistoryUserEntry" : null;
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject userEntry : mStore.userEntries) {
                    String objectType = userEntry.optString("objectType");
                    if ((kind == null ? !objectType.equals("WatchLaterUserEntry") : objectType.equals(kind))
                            && !"DELETED".equals(userEntry.optString("status")) && matches(userEntry, filter, "entryIdEqual", "entryId")
                            && matches(userEntry, filter, "userIdEqual", "userId")) {
                        found.add(userEntry);
                    }
                }
                return listOf(found);
            }
            case "userentry/add": {
                JSONObject userEntry = new JSONObject(p.getJSONObject("userEntry").toString());
                String objectType = userEntry.optString("objectType");
                if (!objectType.equals("QuizUserEntry") && !objectType.equals("ViewHistoryUserEntry")) {
                    throw new Store.Fail("INVALID_OBJECT_TYPE", "Cannot add " + objectType);
                }
                String entryId = mStore.entry(userEntry.optString("entryId")).getString("id");
                if (!userEntry.has("userId")) {
                    userEntry.put("userId", mStore.requireUser(p.optString("ks", null)));
                }
                if (objectType.equals("QuizUserEntry")) {
                    userEntry.put("version", mStore.userEntries("QuizUserEntry", userEntry.getString("userId"), entryId).size());
                    userEntry.remove("score");
                }
                userEntry.put("id", mStore.nextId()).put("status", "ACTIVE").put("createdAt", Store.now()).put("updatedAt", Store.now());
                mStore.userEntries.add(userEntry);
                return userEntry;
            }
            case "userentry/update": {
                JSONObject userEntry = userEntry(p.optInt("id"));
                JSONObject changes = p.optJSONObject("userEntry");
                for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("id") && !key.equals("objectType") && !key.equals("userId") && !key.equals("entryId")) {
                        userEntry.put(key, changes.get(key));
                    }
                }
                return userEntry.put("updatedAt", Store.now());
            }
            case "userentry/submitQuiz": {
                JSONObject attempt = userEntry(p.optInt("id"));
                JSONArray questions = mStore.entry(attempt.getString("entryId")).optJSONArray("questions");
                int graded = 0;
                int correct = 0;
                for (int i = 0; questions != null && i < questions.length(); i++) {
                    JSONObject question = questions.getJSONObject(i);
                    if (question.has("correctKey")) {
                        graded++;
                        JSONObject answer = answerTo(question.getString("id"), String.valueOf(attempt.getInt("id")));
                        if (answer != null && answer.optBoolean("isCorrect")) {
                            correct++;
                        }
                    }
                }
                return attempt.put("score", graded == 0 ? 0.0 : (double) correct / graded).put("status", "QUIZ_SUBMITTED")
                        .put("updatedAt", Store.now());
            }
            case "quiz/get": {
                JSONObject quiz = quizOf(p.optString("entryId"));
                JSONObject result = new JSONObject().put("objectType", "Quiz");
                for (String key : new String[]{"allowAnswerUpdate", "allowDownload", "showGradeAfterSubmission", "showCorrectAfterSubmission", "attemptsAllowed"}) {
                    result.put(key, quiz.get(key));
                }
                JSONArray attributes = new JSONArray();
                JSONObject ui = quiz.optJSONObject("uiAttributes");
                for (Iterator<String> keys = ui == null ? new ArrayList<String>().iterator() : ui.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    attributes.put(new JSONObject().put("objectType", "KeyValue").put("key", key).put("value", ui.getString(key)));
                }
                return result.put("uiAttributes", attributes);
            }
            case "quiz/getUrl":
                return base + "/media/" + quizOf(p.optString("entryId")).getString("pdf");
            case "cuepoint/list":
                return listOf(cuePoints(p.optJSONObject("filter")));
            case "cuepoint/add": {
                JSONObject cuePoint = p.getJSONObject("cuePoint");
                JSONObject question = question(cuePoint.optString("entryId"), cuePoint.optString("parentId"));
                JSONObject answer = new JSONObject().put("objectType", "AnswerCuePoint").put("id", "a" + mStore.nextId())
                        .put("entryId", cuePoint.getString("entryId")).put("startTime", question.optInt("startTime"))
                        .put("userId", cuePoint.has("userId") ? cuePoint.getString("userId") : userId)
                        .put("parentId", question.getString("id")).put("quizUserEntryId", cuePoint.optString("quizUserEntryId"));
                mStore.answers.add(answer);
                return answered(answer, cuePoint, question);
            }
            case "cuepoint/update": {
                for (JSONObject answer : mStore.answers) {
                    if (answer.getString("id").equals(p.optString("id"))) {
                        return answered(answer, p.getJSONObject("cuePoint"), question(answer.getString("entryId"), answer.getString("parentId")));
                    }
                }
                throw new Store.Fail("NOT_FOUND", "No cue point " + p.optString("id"));
            }
            default:
                throw new Store.Fail("SERVICE_FORBIDDEN", "No action " + action);
        }
    }

    /**
     * The media file of a slide's thumb asset (GET thumbAsset/serve), or null.
     */
    String thumbAssetFile(String thumbAssetId) throws Exception {
        for (JSONObject entry : mStore.entries.values()) {
            JSONArray cuePoints = entry.optJSONArray("thumbCuePoints");
            for (int i = 0; cuePoints != null && i < cuePoints.length(); i++) {
                if (cuePoints.getJSONObject(i).optString("assetId").equals(thumbAssetId)) {
                    return cuePoints.getJSONObject(i).optString("file", null);
                }
            }
        }
        return null;
    }

    private static boolean matches(JSONObject object, JSONObject filter, String filterKey, String key) {
        return filter == null || !filter.has(filterKey) || filter.optString(filterKey).equals(object.optString(key));
    }

    private static JSONObject listOf(List<JSONObject> objects) throws Exception {
        return new JSONObject().put("objects", new JSONArray(objects)).put("totalCount", objects.size());
    }

    private JSONObject userEntry(int id) throws Exception {
        for (JSONObject userEntry : mStore.userEntries) {
            if (userEntry.getInt("id") == id) {
                return userEntry;
            }
        }
        throw new Store.Fail("NOT_FOUND", "No user entry " + id);
    }

    private JSONObject quizOf(String entryId) throws Exception {
        JSONObject quiz = mStore.entry(entryId).optJSONObject("quiz");
        if (quiz == null) {
            throw new Store.Fail("NOT_FOUND", "Entry " + entryId + " has no quiz");
        }
        return quiz;
    }

    private JSONObject question(String entryId, String questionId) throws Exception {
        JSONArray questions = mStore.entry(entryId).optJSONArray("questions");
        for (int i = 0; questions != null && i < questions.length(); i++) {
            if (questions.getJSONObject(i).getString("id").equals(questionId)) {
                return questions.getJSONObject(i);
            }
        }
        throw new Store.Fail("NOT_FOUND", "No question " + questionId);
    }

    private JSONObject answerTo(String questionId, String quizUserEntryId) {
        for (JSONObject answer : mStore.answers) {
            if (answer.optString("parentId").equals(questionId) && answer.optString("quizUserEntryId").equals(quizUserEntryId)) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Stores the given answer on the answer cue point and grades it against the question.
     */
    private static JSONObject answered(JSONObject answer, JSONObject given, JSONObject question) throws Exception {
        answer.put("answerKey", given.has("answerKey") ? given.get("answerKey") : JSONObject.NULL);
        answer.put("openAnswer", given.has("openAnswer") ? given.get("openAnswer") : JSONObject.NULL);
        return answer.put("isCorrect", question.has("correctKey") && question.getString("correctKey").equals(given.optString("answerKey")));
    }

    private List<JSONObject> cuePoints(JSONObject filter) throws Exception {
        String entryId = filter.optString("entryIdEqual");
        String type = filter.optString("cuePointTypeEqual");
        List<JSONObject> found = new ArrayList<>();
        if (type.equals("QUIZ_ANSWER")) {
            for (JSONObject answer : mStore.answers) {
                if (matches(answer, filter, "entryIdEqual", "entryId") && matches(answer, filter, "quizUserEntryIdEqual", "quizUserEntryId")) {
                    found.add(answer);
                }
            }
        } else {
            JSONObject entry = mStore.entry(entryId);
            JSONArray seeded = entry.optJSONArray(type.equals("THUMB") ? "thumbCuePoints" : type.equals("ANNOTATION") ? "hotspots" : "questions");
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                JSONObject cuePoint = seeded.getJSONObject(i);
                JSONObject json = new JSONObject().put("objectType", type.equals("THUMB") ? "ThumbCuePoint" : type.equals("ANNOTATION")
                        ? "AnnotationCuePoint" : "QuestionCuePoint")
                        .put("id", cuePoint.getString("id")).put("entryId", entryId).put("startTime", cuePoint.getInt("startTime"));
                if (type.equals("THUMB")) {
                    for (String key : new String[]{"subType", "title", "description", "assetId"}) {
                        json.putOpt(key, cuePoint.opt(key));
                    }
                } else if (type.equals("ANNOTATION")) {
                    for (String key : new String[]{"text", "url", "endTime", "x", "y", "width", "height"}) {
                        json.putOpt(key, cuePoint.opt(key));
                    }
                } else {
                    json.put("question", cuePoint.getString("question")).putOpt("hint", cuePoint.opt("hint"))
                            .put("questionType", cuePoint.getString("questionType"));
                    JSONArray options = new JSONArray();
                    JSONArray seededOptions = cuePoint.getJSONArray("options");
                    for (int j = 0; j < seededOptions.length(); j++) {
                        options.put(new JSONObject().put("objectType", "OptionalAnswer").put("key", seededOptions.getJSONArray(j).getString(0))
                                .put("text", seededOptions.getJSONArray(j).getString(1)));
                    }
                    json.put("optionalAnswers", options);
                }
                found.add(json);
            }
        }
        found.sort(Comparator.comparingInt((JSONObject c) -> c.optInt("startTime")));
        return found;
    }
}
