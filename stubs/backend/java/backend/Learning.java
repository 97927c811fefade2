/*
 * Backend stand-in (see Backend.java): video courses and the question bank: practice and exams with answers
 * graded against the right keys, answer sheets, hand-in, favourites, wrong questions and learning history.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Learning {

    static void register(final Store store) {
        signedIn(store, "Video/videoList", (r, user) -> {
            List<JSONObject> sorts = new ArrayList<>();
            for (JSONObject sort : store.list("video_sorts")) {
                int parts = 0;
                for (JSONObject lesson : Store.objects(sort.getJSONArray("lessons"))) {
                    parts += lesson.getJSONArray("parts").length();
                }
                sorts.add(new JSONObject().put("sort_id", sort.getString("sort_id")).put("sort_name", sort.getString("sort_name"))
                        .put("video_img", sort.getString("video_img")).put("setnum", "null")
                        .put("v_count", String.valueOf(parts)).put("v_time", sort.getString("v_time")));
            }
            return paged(r, sorts, 5, "res").put("record", store.data.getJSONObject("video_record"));
        });
        signedIn(store, "Video/videoNexts", (r, user) -> {
            List<JSONObject> lessons = new ArrayList<>();
            for (JSONObject sort : store.list("video_sorts")) {
                if (sort.getString("sort_id").equals(r.get("sort_id"))) {
                    for (JSONObject lesson : Store.objects(sort.getJSONArray("lessons"))) {
                        lessons.add(new JSONObject().put("v_img", lesson.getString("v_img")).put("sub_title", lesson.getString("sub_title"))
                                .put("sort_id", lesson.getString("id")).put("time", lesson.getString("time")));
                    }
                }
            }
            return paged(r, lessons, 10, "data");
        });
        signedIn(store, "Video/videoNextss", (r, user) -> {
            List<JSONObject> parts = new ArrayList<>();
            for (JSONObject sort : store.list("video_sorts")) {
                for (JSONObject lesson : Store.objects(sort.getJSONArray("lessons"))) {
                    if (lesson.getString("id").equals(r.get("sort_id"))) {
                        List<JSONObject> lessonParts = Store.objects(lesson.getJSONArray("parts"));
                        for (int i = 0; i < lessonParts.size(); i++) {
                            JSONObject part = new JSONObject(lessonParts.get(i).toString());
                            parts.add(part.put("art_id", lesson.getString("id")).put("sub_order", String.valueOf(i + 1))
                                    .put("v_img", lesson.getString("v_img")).put("setnum", "null"));
                        }
                    }
                }
            }
            return paged(r, parts, 10, "data");
        });
        signedIn(store, "Test/testBank", (r, user) -> {
            JSONArray sorts = new JSONArray();
            for (JSONObject sort : store.list("bank")) {
                JSONArray chapters = new JSONArray();
                for (JSONObject chapter : Store.objects(sort.getJSONArray("chapters"))) {
                    chapters.put(new JSONObject().put("txt_id", chapter.getString("txt_id")).put("txt_title", chapter.getString("txt_title")));
                }
                sorts.put(new JSONObject().put("sort_id", sort.getString("sort_id")).put("sort_alias", sort.getString("sort_alias"))
                        .put("next", chapters));
            }
            return sorts.length() == 0 ? Backend.ok(404, "暂无题库") : Backend.ok(200, "获取成功", sorts);
        });
        signedIn(store, "Test/testIndex", (r, user) -> {
            int total = 0;
            List<String> answered = new ArrayList<>();
            List<String> right = new ArrayList<>();
            List<String> secret = new ArrayList<>();
            List<String> practised = new ArrayList<>();
            for (JSONObject test : store.list("tests")) {
                if (!test.getString("txt_id").equals(r.get("txt_id"))) {
                    continue;
                }
                for (JSONObject question : Store.objects(test.getJSONArray("questions"))) {
                    total++;
                    String qId = question.getString("q_id");
                    JSONObject answer = latestAnswer(store, user, test, qId);
                    if (answer != null) {
                        answered.add(qId);
                        (test.getString("form").equals("1") ? secret : practised).add(qId);
                        if (answer.getBoolean("right")) {
                            right.add(qId);
                        }
                    }
                }
            }
            if (total == 0) {
                return Backend.ok(404, "该章节暂无题目");
            }
            JSONObject data = new JSONObject().put("total", total).put("correct", right.size()).put("testcount", answered.size())
                    .put("secret", secret.size()).put("test", practised.size());
            return Backend.ok(200, "获取成功", data);
        });
        for (final String form : new String[]{"1", "2"}) {
            signedIn(store, form.equals("1") ? "Test/testListSecret" : "Test/testList", (r, user) -> {
                JSONArray tests = new JSONArray();
                for (JSONObject test : store.list("tests")) {
                    if (test.getString("txt_id").equals(r.get("txt_id")) && test.getString("form").equals(form)) {
                        tests.put(new JSONObject().put("sub_id", test.getString("sub_id")).put("sub_cont", test.getString("sub_cont"))
                                .put("q_id", questions(test).get(0).getString("q_id")).put("aid", String.valueOf(currentAid(store, user, test)))
                                .put("form", form).put("title", test.getString("title")).put("sub_title", test.getString("title")));
                    }
                }
                return Backend.ok(200, "获取成功", tests);
            });
        }
        for (String name : new String[]{"Test/doAnswer", "Test/doAnswerSecretParsing"}) {
            signedIn(store, name, (r, user) -> {
                JSONObject test = store.testOf(r.get("q_id"));
                if (test == null) {
                    return Backend.ok(404, "题目不存在");
                }
                String aid = r.get("aid").isEmpty() ? String.valueOf(currentAid(store, user, test)) : r.get("aid");
                return Backend.ok(200, "获取成功").put("res", question(store, user, test, r.get("q_id"), aid));
            });
        }
        for (String name : new String[]{"Test/inAnswerOne", "Test/inAnswerMore", "Test/inAnswerOneSecret", "Test/inAnswerMoreSecret"}) {
            signedIn(store, name, (r, user) -> {
                JSONObject test = store.testOf(r.get("q_id"));
                if (test == null) {
                    return Backend.ok(404, "题目不存在");
                }
                String attempt = key(user, test, r.get("aid"));
                if (store.handedIn.contains(attempt)) {
                    return Backend.ok(400, "该试卷已交卷");
                }
                List<String> keys = new ArrayList<>(Arrays.asList(r.get("user_anwer").split("/;/")));
                List<String> rightKeys = Store.strings(find(test, r.get("q_id")).getJSONArray("rightkey"));
                Collections.sort(keys);
                Collections.sort(rightKeys);
                boolean right = keys.equals(rightKeys);
                store.answers.put(attempt + " " + r.get("q_id"), new JSONObject().put("keys", new JSONArray(keys))
                        .put("right", right).put("time", System.currentTimeMillis() / 1000));
                if (!right && mark(store.wrong, user, r.get("q_id")) == null) {
                    store.wrong.add(record(store, user, test, r.get("q_id"), r.get("aid")));
                }
                return Backend.ok(200, "提交成功");
            });
        }
        for (String name : new String[]{"Test/answerSheet", "Test/answerSheetSecret"}) {
            signedIn(store, name, (r, user) -> {
                JSONObject test = store.test(r.get("sub_id"));
                if (test == null) {
                    return Backend.ok(404, "试卷不存在");
                }
                String attempt = key(user, test, r.get("aid"));
                boolean graded = test.getString("form").equals("2") || store.handedIn.contains(attempt);
                List<JSONObject> questions = questions(test);
                JSONArray sheet = new JSONArray();
                for (JSONObject question : questions) {
                    String qId = question.getString("q_id");
                    JSONObject answer = store.answers.get(attempt + " " + qId);
                    String current = qId.equals(r.get("q_id")) ? "3" : answer == null ? "0"
                            : !graded ? "4" : answer.getBoolean("right") ? "1" : "2";
                    sheet.put(new JSONObject().put("q_id", qId).put("sub_id", test.getString("sub_id"))
                            .put("rightkey", join(question.getJSONArray("rightkey"))).put("distinguish", question.getString("distinguish"))
                            .put("choices", question.getString("choices")).put("done", answer == null ? "0" : "1")
                            .put("st_true", answer == null ? "" : answer.getBoolean("right") ? "1" : "0")
                            .put("co_state", mark(store.favourites, user, qId) == null ? "0" : "1").put("current", current)
                            .put("count", String.valueOf(questions.size())));
                }
                return Backend.ok(200, "获取成功", sheet);
            });
        }
        for (String name : new String[]{"Test/submitTest", "Test/submitTests"}) {
            signedIn(store, name, (r, user) -> {
                JSONObject test = store.test(r.get("sub_id"));
                if (test == null) {
                    return Backend.ok(404, "试卷不存在");
                }
                String attempt = key(user, test, r.get("aid"));
                int right = 0;
                int wrong = 0;
                List<JSONObject> questions = questions(test);
                for (JSONObject question : questions) {
                    JSONObject answer = store.answers.get(attempt + " " + question.getString("q_id"));
                    if (answer != null) {
                        if (answer.getBoolean("right")) {
                            right++;
                        } else {
                            wrong++;
                        }
                    }
                }
                if (!store.handedIn.contains(attempt)) {
                    store.handedIn.add(attempt);
                }
                JSONObject data = new JSONObject().put("trueTest", String.valueOf(right)).put("falseTest", String.valueOf(wrong))
                        .put("allTest", (right * 100 / questions.size()) + "%");
                return Backend.ok(200, "交卷成功", data);
            });
        }
        for (String name : new String[]{"Test/collection", "Test/collectionSecret"}) {
            signedIn(store, name, (r, user) -> {
                JSONObject test = store.testOf(r.get("q_id"));
                if (test == null) {
                    return Backend.ok(404, "题目不存在");
                }
                JSONObject favourite = mark(store.favourites, user, r.get("q_id"));
                if (favourite != null) {
                    store.favourites.remove(favourite);
                    return Backend.ok(200, "已取消收藏");
                }
                store.favourites.add(record(store, user, test, r.get("q_id"), String.valueOf(currentAid(store, user, test))));
                return Backend.ok(200, "收藏成功");
            });
        }
        for (String name : new String[]{"Test/collectionList", "Test/wrongTest"}) {
            final boolean favourites = name.endsWith("collectionList");
            signedIn(store, name, (r, user) -> {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject row : favourites ? store.favourites : store.wrong) {
                    if (row.getString("user_id").equals(user.getString("user_id"))) {
                        rows.add(row);
                    }
                }
                Collections.reverse(rows);
                return paged(r, rows, 10, "data");
            });
        }
        signedIn(store, "Test/learningRecord", (r, user) -> {
            Map<String, JSONObject> attempts = new LinkedHashMap<>();
            for (Map.Entry<String, JSONObject> entry : store.answers.entrySet()) {
                String[] parts = entry.getKey().split(" ");
                if (!parts[0].equals(user.getString("user_id"))) {
                    continue;
                }
                String attempt = parts[0] + " " + parts[1] + " " + parts[2];
                JSONObject test = store.test(parts[1]);
                JSONObject row = attempts.remove(attempt);
                if (row == null) {
                    List<JSONObject> questions = questions(test);
                    row = new JSONObject().put("user_id", parts[0]).put("sub_id", parts[1]).put("aid", parts[2])
                            .put("subs_from", test.getString("form")).put("sub_title", test.getString("title"))
                            .put("title", test.getString("title")).put("q_id", questions.get(0).getString("q_id"))
                            .put("count", String.valueOf(questions.size())).put("testtrue", 0).put("testfalse", 0);
                }
                boolean right = entry.getValue().getBoolean("right");
                row.put(right ? "testtrue" : "testfalse", row.getInt(right ? "testtrue" : "testfalse") + 1)
                        .put("dotime", String.valueOf(entry.getValue().getLong("time")));
                row.put("notdo", String.valueOf(row.getInt("count") - row.getInt("testtrue") - row.getInt("testfalse")));
                attempts.put(attempt, row);
            }
            List<JSONObject> rows = new ArrayList<>(attempts.values());
            Collections.reverse(rows);
            return paged(r, rows, 10, "data");
        });
    }

    /** An endpoint for signed-in users: user_id and token must match. */
    interface SignedIn {
        JSONObject answer(Backend.Request request, JSONObject user) throws Exception;
    }

    static void signedIn(final Store store, String name, final SignedIn endpoint) {
        Backend.endpoints.put(name, r -> {
            JSONObject user = store.signedIn(r);
            return user == null ? Backend.ok(401, Accounts.EXPIRED) : endpoint.answer(r, user);
        });
    }

    /** {code:200, count, <key>: one page} with p and num from the request. */
    static JSONObject paged(Backend.Request r, List<JSONObject> rows, int defaultNum, String key) throws Exception {
        int p = Backend.number(r.get("p"), 1);
        int num = Backend.number(r.get("num"), defaultNum);
        return Backend.ok(200, "获取成功").put("count", rows.size()).put(key, Backend.array(Backend.page(rows, p, num)));
    }

    static List<JSONObject> questions(JSONObject test) throws Exception {
        return Store.objects(test.getJSONArray("questions"));
    }

    static JSONObject find(JSONObject test, String qId) throws Exception {
        for (JSONObject question : questions(test)) {
            if (question.getString("q_id").equals(qId)) {
                return question;
            }
        }
        return null;
    }

    static String key(JSONObject user, JSONObject test, String aid) throws Exception {
        return user.getString("user_id") + " " + test.getString("sub_id") + " " + aid;
    }

    /** The attempt to answer: the newest one, or the one after it once that was handed in. */
    static int currentAid(Store store, JSONObject user, JSONObject test) throws Exception {
        int aid = 1;
        String prefix = key(user, test, "");
        for (String key : store.answers.keySet()) {
            if (key.startsWith(prefix)) {
                aid = Math.max(aid, Integer.parseInt(key.substring(prefix.length()).split(" ")[0]));
            }
        }
        while (store.handedIn.contains(key(user, test, String.valueOf(aid)))) {
            aid++;
        }
        return aid;
    }

    static JSONObject latestAnswer(Store store, JSONObject user, JSONObject test, String qId) throws Exception {
        JSONObject latest = null;
        String prefix = key(user, test, "");
        for (Map.Entry<String, JSONObject> entry : store.answers.entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getKey().endsWith(" " + qId)) {
                latest = entry.getValue();
            }
        }
        return latest;
    }

    static JSONObject mark(List<JSONObject> marks, JSONObject user, String qId) throws Exception {
        for (JSONObject mark : marks) {
            if (mark.getString("user_id").equals(user.getString("user_id")) && mark.getString("q_id").equals(qId)) {
                return mark;
            }
        }
        return null;
    }

    /** A row of the favourites or the wrong questions. */
    static JSONObject record(Store store, JSONObject user, JSONObject test, String qId, String aid) throws Exception {
        return new JSONObject().put("sct_id", String.valueOf(store.nextId++)).put("user_id", user.getString("user_id"))
                .put("sct_from", test.getString("form")).put("scs_from", test.getString("form"))
                .put("sub_cont", find(test, qId).getString("title")).put("q_id", qId).put("aid", aid)
                .put("sub_title", test.getString("title")).put("sub_id", test.getString("sub_id"));
    }

    static String join(JSONArray keys) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < keys.length(); i++) {
            joined.append(i == 0 ? "" : ",").append(keys.optString(i));
        }
        return joined.toString();
    }

    /** The question as doAnswer answers it, with this user's answer in the attempt. */
    static JSONObject question(Store store, JSONObject user, JSONObject test, String qId, String aid) throws Exception {
        List<JSONObject> questions = questions(test);
        int index = questions.indexOf(find(test, qId));
        JSONObject question = questions.get(index);
        JSONObject answer = store.answers.get(key(user, test, aid) + " " + qId);
        JSONObject res = new JSONObject().put("q_id", qId).put("id", qId).put("title", question.getString("title"))
                .put("title_img", question.getString("title_img")).put("pid", "").put("pids", "").put("content", "")
                .put("choices", question.getString("choices")).put("rightkey", question.getJSONArray("rightkey"))
                .put("userAnswer", answer == null ? new JSONArray() : answer.getJSONArray("keys"))
                .put("parsing", question.getString("parsing")).put("time", "").put("orders", String.valueOf(index + 1))
                .put("distinguish", question.getString("distinguish")).put("sub_title", test.getString("title"))
                .put("sub_id", test.getString("sub_id")).put("art_id", test.getString("art_id")).put("testnum", index + 1)
                .put("userTrue", answer == null ? "" : answer.getBoolean("right") ? "1" : "0")
                .put("userState", answer == null ? "0" : "1")
                .put("userCollection", mark(store.favourites, user, qId) == null ? "0" : "1")
                .put("up_test", index == 0 ? "" : questions.get(index - 1).getString("q_id"))
                .put("down_test", index == questions.size() - 1 ? "" : questions.get(index + 1).getString("q_id"));
        JSONArray options = question.getJSONArray("answers");
        for (int i = 1; i <= 5; i++) {
            res.put("answer" + i, i <= options.length() ? options.getString(i - 1) : "").put("imganswer" + i, "");
        }
        return res;
    }
}
