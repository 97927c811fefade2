/*
 * Backend stand-in (see Backend.java): the content of data.json and the state kept while the server runs.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Store {
    final JSONObject data;
    /** Accounts by user_id; each holds phone, pwd, name, head_img, name_zhens, address_phone, delivery, integral, invited_by, time. */
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    /** Verification codes by phone + " " + event_type. */
    final Map<String, String> codes = new HashMap<>();
    /** Cart rows: sh_id, user_id, cou_id. */
    final List<JSONObject> cart = new ArrayList<>();
    /** Orders: or_id, user_id, or_number, cou_ids, or_total, or_jiftotal, or_sftotal, or_state, or_time. */
    final List<JSONObject> orders = new ArrayList<>();
    /** Answers by user_id + " " + sub_id + " " + aid + " " + q_id: keys (List), right (Boolean), time (seconds). */
    final Map<String, JSONObject> answers = new LinkedHashMap<>();
    /** Handed-in attempts: user_id + " " + sub_id + " " + aid. */
    final List<String> handedIn = new ArrayList<>();
    /** Favourites and wrong questions: sct_id, user_id, q_id, sub_id, aid, form. */
    final List<JSONObject> favourites = new ArrayList<>();
    final List<JSONObject> wrong = new ArrayList<>();
    int nextId = 1;

    Store(JSONObject data) throws Exception {
        this.data = data;
        JSONArray seeded = data.getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject user = seeded.getJSONObject(i);
            users.put(user.getString("user_id"), user);
        }
        JSONObject paid = data.getJSONObject("paid_courses");
        for (java.util.Iterator<String> it = paid.keys(); it.hasNext(); ) {
            String userId = it.next();
            JSONObject order = new JSONObject().put("or_id", String.valueOf(nextId++)).put("user_id", userId)
                    .put("cou_ids", paid.getJSONArray(userId)).put("or_state", "1").put("or_time", users.get(userId).getString("time"));
            order.put("or_number", "ZT" + order.getString("or_id"));
            double total = 0;
            for (String couId : strings(paid.getJSONArray(userId))) {
                total += subject(couId).getDouble("cou_money");
            }
            order.put("or_total", total).put("or_jiftotal", 0).put("or_sftotal", total);
            orders.add(order);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    List<JSONObject> list(String name) {
        return objects(data.optJSONArray(name));
    }

    /** The user whose user_id is given, or null. */
    JSONObject user(Backend.Request request) {
        return users.get(request.get("user_id"));
    }

    /** The user whose user_id and token match, or null. */
    JSONObject signedIn(Backend.Request request) {
        String userId = request.get("user_id");
        String token = tokens.get(userId);
        return token != null && token.equals(request.get("token")) ? users.get(userId) : null;
    }

    JSONObject course(String kcId) {
        for (JSONObject course : list("courses")) {
            if (course.optString("kc_id").equals(kcId)) {
                return course;
            }
        }
        return null;
    }

    /** A subject that can be bought (cou_id), with the course it belongs to under "kc". */
    JSONObject subject(String couId) throws Exception {
        for (JSONObject course : list("courses")) {
            for (JSONObject subject : objects(course.getJSONArray("course"))) {
                if (subject.optString("cou_id").equals(couId)) {
                    return new JSONObject(subject.toString()).put("kc", course);
                }
            }
        }
        return null;
    }

    JSONObject test(String subId) {
        for (JSONObject test : list("tests")) {
            if (test.optString("sub_id").equals(subId)) {
                return test;
            }
        }
        return null;
    }

    /** The test that holds the question, or null. */
    JSONObject testOf(String qId) throws Exception {
        for (JSONObject test : list("tests")) {
            for (JSONObject question : objects(test.getJSONArray("questions"))) {
                if (question.optString("q_id").equals(qId)) {
                    return test;
                }
            }
        }
        return null;
    }

    /** Courses the user has paid for (cou_id). */
    List<String> paidSubjects(String userId) throws Exception {
        List<String> paid = new ArrayList<>();
        for (JSONObject order : orders) {
            if (order.getString("user_id").equals(userId) && order.getString("or_state").equals("1")) {
                paid.addAll(strings(order.getJSONArray("cou_ids")));
            }
        }
        return paid;
    }
}
