/*
 * Backend stand-in (see Backend.java): accounts, verification codes, profile, address, integral, promoted
 * users and commission.
 */
package backend;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class Accounts {
    private static final SecureRandom random = new SecureRandom();
    static final String EXPIRED = "登录已失效，请重新登录";

    static void register(final Store store) {
        Backend.endpoints.put("UcWy/send", r -> {
            String phone = r.get("mobile");
            String event = r.get("event_type");
            if (!phone.matches("\\d{11}")) {
                return Backend.ok(400, "请输入11位手机号码");
            }
            boolean known = byPhone(store, phone) != null;
            if (event.equals("register") && known) {
                return Backend.ok(400, "该手机号已注册");
            }
            if (!event.equals("register") && !known) {
                return Backend.ok(400, "该手机号未注册");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            store.codes.put(phone + " " + event, code);
            Backend.log.println("SMS " + phone + " " + event + " " + code);
            return Backend.ok(200, "验证码已发送");
        });
        Backend.endpoints.put("UcWy/verify", r -> {
            String phone = r.get("mobile");
            String event = r.get("event_type");
            String code = store.codes.get(phone + " " + event);
            if (code == null || !code.equals(r.get("code"))) {
                return Backend.ok(400, "验证码错误");
            }
            if (r.get("pwd").isEmpty()) {
                return Backend.ok(400, "请输入密码");
            }
            store.codes.remove(phone + " " + event);
            JSONObject user = byPhone(store, phone);
            if (event.equals("register")) {
                if (user != null) {
                    return Backend.ok(400, "该手机号已注册");
                }
                String userId = String.valueOf(100 + store.nextId++);
                user = new JSONObject().put("user_id", userId).put("phone", phone).put("name", "学员" + phone.substring(7))
                        .put("head_img", "/uploads/avatar/default.png").put("name_zhens", "").put("address_phone", "")
                        .put("delivery", "").put("integral", 0).put("invited_by", "").put("time", Store.now())
                        .put("m_time", String.valueOf(System.currentTimeMillis() / 1000)).put("ipaddress", "127.0.0.1");
                store.users.put(userId, user);
                user.put("pwd", r.get("pwd"));
                return Backend.ok(200, "注册成功");
            }
            if (user == null) {
                return Backend.ok(400, "该手机号未注册");
            }
            user.put("pwd", r.get("pwd"));
            return Backend.ok(200, "密码修改成功");
        });
        Backend.endpoints.put("UcWy/login", r -> {
            JSONObject user = byPhone(store, r.get("mobile"));
            if (user == null || !user.getString("pwd").equals(r.get("pwd"))) {
                return Backend.ok(400, "账号或密码错误");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            store.tokens.put(user.getString("user_id"), token);
            JSONObject data = new JSONObject();
            for (String key : new String[]{"user_id", "name", "phone", "m_time", "ipaddress", "head_img"}) {
                data.put(key, user.optString(key));
            }
            return Backend.ok(200, "登录成功", data.put("token", token));
        });
        Backend.endpoints.put("UcWy/saveInfo", r -> {
            JSONObject user = store.signedIn(r);
            if (user == null) {
                return Backend.ok(401, EXPIRED);
            }
            if (r.method.equals("POST")) {
                if (r.params.containsKey("nickname")) {
                    user.put("name", r.get("nickname"));
                }
                if (r.params.containsKey("delivery")) {
                    user.put("delivery", r.get("delivery"));
                }
                byte[] avatar = r.files.get("avatar");
                if (avatar != null) {
                    String path = "/uploads/avatar/" + user.getString("user_id") + "_" + store.nextId++ + ".png";
                    Backend.uploads.put(path, avatar);
                    user.put("head_img", path);
                }
                JSONObject data = new JSONObject().put("head_img", user.getString("head_img"))
                        .put("name", user.getString("name")).put("delivery", user.getString("delivery"));
                return Backend.ok(200, "保存成功", data);
            }
            JSONObject data = new JSONObject();
            for (String key : new String[]{"user_id", "phone", "head_img", "name", "delivery"}) {
                data.put(key, user.optString(key));
            }
            return Backend.ok(200, "获取成功", data);
        });
        Backend.endpoints.put("UcWy/logout", r -> {
            if (store.user(r) == null) {
                return Backend.ok(400, "用户不存在");
            }
            store.tokens.remove(r.get("user_id"));
            return Backend.ok(200, "退出成功");
        });
        Backend.endpoints.put("cancellation", r -> {
            if (store.users.remove(r.get("user_id")) == null) {
                return Backend.ok(400, "用户不存在");
            }
            store.tokens.remove(r.get("user_id"));
            return Backend.ok(200, "账号已注销");
        });
        Backend.endpoints.put("User/address", r -> {
            JSONObject user = store.user(r);
            if (user == null) {
                return Backend.ok(401, "用户不存在");
            }
            if (r.method.equals("POST")) {
                user.put("name_zhens", r.get("name_zhens")).put("address_phone", r.get("phone")).put("delivery", r.get("delivery"));
            }
            JSONObject data = user.getString("name_zhens").isEmpty() ? null : new JSONObject()
                    .put("name_zhens", user.getString("name_zhens")).put("phone", user.getString("address_phone"))
                    .put("delivery", user.getString("delivery"));
            return Backend.ok(0, r.method.equals("POST") ? "保存成功" : "获取成功", data);
        });
        Backend.endpoints.put("User/integral", r -> {
            JSONObject user = store.user(r);
            if (user == null) {
                return Backend.ok(401, "用户不存在");
            }
            return Backend.ok(0, "获取成功", new JSONObject().put("integral", user.getInt("integral")));
        });
        Backend.endpoints.put("User/promote", r -> {
            if (store.user(r) == null) {
                return Backend.ok(401, "用户不存在");
            }
            List<JSONObject> invited = new ArrayList<>();
            for (JSONObject user : store.users.values()) {
                if (user.optString("invited_by").equals(r.get("user_id"))) {
                    String name = user.getString("name_zhens").isEmpty() ? user.getString("name") : user.getString("name_zhens");
                    invited.add(new JSONObject().put("id", user.getString("user_id")).put("name_zhens", name)
                            .put("phone", user.getString("phone")).put("time", user.getString("time"))
                            .put("total_class", store.paidSubjects(user.getString("user_id")).size()));
                }
            }
            int p = Backend.number(r.get("p"), 1);
            JSONObject data = new JSONObject().put("users", Backend.array(Backend.page(invited, p, 10)))
                    .put("pagination", Backend.pagination(invited.size(), p, 10));
            return Backend.ok(200, "获取成功", data);
        });
        Backend.endpoints.put("User/commission", r -> {
            if (store.user(r) == null) {
                return Backend.ok(401, "用户不存在");
            }
            String flows = r.get("tg_flows");
            List<JSONObject> records = new ArrayList<>();
            double income = 0;
            for (JSONObject record : store.list("commission")) {
                if (!record.getString("user_id").equals(r.get("user_id"))) {
                    continue;
                }
                if (record.getString("tg_flows").equals("1")) {
                    income += record.getDouble("tg_payment");
                }
                if (flows.isEmpty() || flows.equals("0") || flows.equals(record.getString("tg_flows"))) {
                    JSONObject row = new JSONObject(record.toString());
                    row.remove("user_id");
                    records.add(row);
                }
            }
            int p = Backend.number(r.get("p"), 1);
            JSONObject data = new JSONObject().put("total_income", amount(income))
                    .put("income", Backend.array(Backend.page(records, p, 10)))
                    .put("pagination", Backend.pagination(records.size(), p, 10));
            return Backend.ok(200, "获取成功", data);
        });
    }

    static JSONObject byPhone(Store store, String phone) {
        for (JSONObject user : store.users.values()) {
            if (user.optString("phone").equals(phone)) {
                return user;
            }
        }
        return null;
    }

    /** 50.0 as "50", 12.5 as "12.50". */
    static String amount(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.2f", value);
    }
}
