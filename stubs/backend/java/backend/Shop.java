/*
 * Backend stand-in (see Backend.java): home page, course sorts and courses, news, cart, orders and payment.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Shop {

    static void register(final Store store) {
        Backend.endpoints.put("Index/index", r -> {
            JSONObject data = new JSONObject().put("banner", store.data.getJSONArray("banners"));
            JSONArray navigate = new JSONArray();
            for (JSONObject sort : store.list("sorts")) {
                navigate.put(new JSONObject().put("kc_id", sort.getString("id")).put("kc_p_logo", sort.getString("logo"))
                        .put("kc_englishi", sort.getString("englishi")));
            }
            JSONArray video = new JSONArray();
            for (JSONObject course : store.list("courses")) {
                video.put(summary(course));
            }
            JSONArray news = new JSONArray();
            for (JSONObject article : store.list("news")) {
                news.put(new JSONObject().put("txt_id", article.getString("id")).put("title", article.getString("title"))
                        .put("article_url", article.getString("url")).put("image", article.getString("image"))
                        .put("time", article.getString("time")));
            }
            return Backend.ok(200, "获取成功", data.put("navigate", navigate).put("video", video).put("news", news));
        });
        Backend.endpoints.put("Index/moreClass", r -> {
            JSONArray sorts = new JSONArray();
            for (JSONObject sort : store.list("sorts")) {
                sorts.put(new JSONObject().put("id", sort.getString("id")).put("englishi", sort.getString("englishi")));
            }
            return Backend.ok(200, "获取成功", sorts);
        });
        Backend.endpoints.put("Index/getClass", r -> {
            List<JSONObject> classes = new ArrayList<>();
            for (JSONObject course : store.list("courses")) {
                if (course.getString("kc_sortid").equals(r.get("sort_id"))) {
                    classes.add(summary(course).put("kc_sortid", course.getString("kc_sortid")));
                }
            }
            int p = Backend.number(r.get("p"), 1);
            JSONObject data = new JSONObject().put("classes", Backend.array(Backend.page(classes, p, 6)))
                    .put("pagination", Backend.pagination(classes.size(), p, 6));
            return Backend.ok(200, "获取成功", data);
        });
        Backend.endpoints.put("Product/detail", r -> {
            JSONObject course = store.course(r.get("kc_id"));
            if (course == null) {
                return Backend.ok(404, "课程不存在");
            }
            JSONObject data = new JSONObject(course.toString());
            double low = Double.MAX_VALUE;
            double high = 0;
            for (JSONObject subject : Store.objects(course.getJSONArray("course"))) {
                low = Math.min(low, subject.getDouble("cou_money"));
                high = Math.max(high, subject.getDouble("cou_money"));
            }
            return Backend.ok(200, "获取成功", data.put("price_range", Accounts.amount(low) + "-" + Accounts.amount(high) + "元"));
        });
        Backend.endpoints.put("Product/protocol", r -> {
            if (r.get("txt_id").isEmpty()) {
                return Backend.ok(400, "缺少参数txt_id");
            }
            JSONObject data = new JSONObject().put("agreement", "https://app.service.example/protocol.html?txt_id=" + r.get("txt_id"));
            return Backend.ok(0, "获取成功", data);
        });
        Backend.endpoints.put("Article/articleList", r -> {
            JSONArray articles = new JSONArray();
            for (JSONObject article : store.list("news")) {
                articles.put(new JSONObject().put("article_id", article.getString("id"))
                        .put("article_title", article.getString("title")).put("article_time", article.getString("time"))
                        .put("article_url", article.getString("url")).put("article_img", article.getString("image")));
            }
            return Backend.ok(200, "获取成功", articles);
        });
        Backend.endpoints.put("Cart/cart_total", r -> {
            if (store.user(r) == null) {
                return Backend.ok(401, "用户不存在");
            }
            return Backend.ok(200, "获取成功", new JSONObject().put("total", cartOf(store, r.get("user_id")).size()));
        });
        Backend.endpoints.put("Cart/add", r -> {
            if (store.user(r) == null) {
                return Backend.ok(401, "用户不存在");
            }
            List<String> couIds = r.list("cou_id");
            if (couIds.isEmpty()) {
                return Backend.ok(400, "请选择需要加入购物车的科目");
            }
            for (String couId : couIds) {
                if (store.subject(couId) == null) {
                    return Backend.ok(404, "科目不存在");
                }
            }
            for (String couId : couIds) {
                boolean inCart = false;
                for (JSONObject row : cartOf(store, r.get("user_id"))) {
                    inCart |= row.getString("cou_id").equals(couId);
                }
                if (!inCart) {
                    store.cart.add(new JSONObject().put("sh_id", String.valueOf(store.nextId++))
                            .put("user_id", r.get("user_id")).put("cou_id", couId));
                }
            }
            return Backend.ok(0, "加入购物车成功", new JSONObject().put("total", cartOf(store, r.get("user_id")).size()));
        });
        Backend.endpoints.put("Cart/cart_list", r -> {
            if (store.user(r) == null) {
                return Backend.ok(401, "用户不存在");
            }
            JSONArray rows = new JSONArray();
            for (JSONObject row : cartOf(store, r.get("user_id"))) {
                JSONObject subject = store.subject(row.getString("cou_id"));
                rows.put(new JSONObject().put("sh_id", row.getString("sh_id")).put("cou_id", row.getString("cou_id"))
                        .put("sh_total", subject.getDouble("cou_money")).put("is_selected", "0")
                        .put("title", title(subject)).put("image", subject.getJSONObject("kc").getString("kc_image")));
            }
            return Backend.ok(200, "获取成功", new JSONObject().put("cart_list", rows));
        });
        Backend.endpoints.put("Cart/del", r -> {
            for (JSONObject row : store.cart) {
                if (row.getString("sh_id").equals(r.get("sh_id"))) {
                    store.cart.remove(row);
                    return Backend.ok(0, "删除成功");
                }
            }
            return Backend.ok(404, "购物车中没有这门课程");
        });
        Backend.endpoints.put("Order/pay", r -> {
            List<String> couIds = r.list("cou_id");
            if (couIds.isEmpty()) {
                return Backend.ok(400, "请先选择科目");
            }
            JSONArray items = new JSONArray();
            for (String couId : couIds) {
                JSONObject subject = store.subject(couId);
                if (subject == null) {
                    return Backend.ok(404, "科目不存在");
                }
                items.put(new JSONObject().put("cou_id", couId).put("txt_id", subject.getString("txt_id"))
                        .put("abbreviation", subject.getString("abbreviation")).put("num", subject.getString("num"))
                        .put("title", title(subject)).put("cou_money", subject.getDouble("cou_money"))
                        .put("image_slt", subject.getJSONObject("kc").getString("kc_image")));
            }
            return Backend.ok(200, "获取成功", items);
        });
        Backend.endpoints.put("Order/store", r -> {
            JSONObject user = store.user(r);
            if (user == null) {
                return Backend.ok(401, "用户不存在");
            }
            List<String> couIds = r.list("cou_id");
            if (couIds.isEmpty()) {
                return Backend.ok(400, "请先选择科目");
            }
            double total = 0;
            for (String couId : couIds) {
                JSONObject subject = store.subject(couId);
                if (subject == null) {
                    return Backend.ok(404, "科目不存在");
                }
                total += subject.getDouble("cou_money");
            }
            String orderId = String.valueOf(store.nextId++);
            JSONObject order = new JSONObject().put("or_id", orderId).put("user_id", r.get("user_id"))
                    .put("or_number", "ZT" + System.currentTimeMillis() / 1000 + orderId).put("cou_ids", new JSONArray(couIds))
                    .put("or_total", total).put("or_jiftotal", 0).put("or_sftotal", total).put("or_state", "4")
                    .put("or_time", Store.now());
            store.orders.add(order);
            for (JSONObject row : new ArrayList<>(cartOf(store, r.get("user_id")))) {
                if (couIds.contains(row.getString("cou_id"))) {
                    store.cart.remove(row);
                }
            }
            JSONArray payTypes = new JSONArray().put(new JSONObject().put("id", "1").put("title", "支付宝"))
                    .put(new JSONObject().put("id", "2").put("title", "微信"));
            JSONObject data = new JSONObject().put("order_id", orderId).put("or_number", order.getString("or_number"))
                    .put("or_total", total).put("or_jiftotal", Math.min(user.getInt("integral") / 100.0, total))
                    .put("use_dk", user.getInt("integral") > 0 ? "1" : "0").put("pay_type", payTypes);
            return Backend.ok(0, "下单成功", data);
        });
        Backend.endpoints.put("Order/done", r -> {
            JSONObject user = store.user(r);
            JSONObject order = order(store, r.get("or_id"));
            if (user == null || order == null || !order.getString("user_id").equals(r.get("user_id"))) {
                return Backend.ok(10404, "订单不存在");
            }
            if (order.getString("or_state").equals("1")) {
                return Backend.ok(400, "订单已支付");
            }
            double total = order.getDouble("or_total");
            double deduction = r.get("use_dk").equals("1") ? Math.min(user.getInt("integral") / 100.0, total) : 0;
            double payable = total - deduction;
            order.put("or_jiftotal", deduction).put("or_sftotal", payable);
            if (payable <= 0) {
                user.put("integral", user.getInt("integral") - (int) Math.round(deduction * 100));
                order.put("or_state", "1");
            }
            String number = order.getString("or_number");
            Object payInfo;
            if (payable <= 0) {
                payInfo = JSONObject.NULL;
            } else if (r.get("pay_type").equals("1")) {
                payInfo = "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=" + number
                        + "&total_amount=" + String.format("%.2f", payable) + "&subject=" + number;
            } else {
                payInfo = new JSONObject().put("appid", "wx0000000000000000").put("partnerid", "1900000000")
                        .put("prepayid", "wx" + number).put("package", "Sign=WXPay")
                        .put("noncestr", Long.toHexString(Double.doubleToLongBits(Math.random())))
                        .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", "");
            }
            return Backend.ok(0, payable <= 0 ? "支付成功" : "请完成支付", new JSONObject().put("pay_info", payInfo));
        });
        Backend.endpoints.put("Order/result", r -> {
            JSONObject order = order(store, r.get("or_id"));
            if (order == null) {
                return Backend.ok(10404, "订单不存在");
            }
            JSONObject data = new JSONObject().put("or_id", order.getString("or_id")).put("or_number", order.getString("or_number"))
                    .put("or_state", order.getString("or_state")).put("or_time", order.getString("or_time"))
                    .put("pay_result", order.getString("or_state").equals("1") ? "支付成功" : "订单未支付");
            return Backend.ok(0, "获取成功", data);
        });
        Backend.endpoints.put("User/order", r -> {
            if (store.user(r) == null) {
                return Backend.ok(401, "用户不存在");
            }
            String state = r.get("or_state");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject order : store.orders) {
                String orState = order.getString("or_state");
                if (order.getString("user_id").equals(r.get("user_id"))
                        && (state.equals("1") ? orState.equals("1") : state.equals("2") ? !orState.equals("1") : true)) {
                    rows.add(orderRow(store, order));
                }
            }
            Collections.reverse(rows);
            int p = Backend.number(r.get("p"), 1);
            JSONObject data = new JSONObject().put("orders", Backend.array(Backend.page(rows, p, 10)))
                    .put("pagination", Backend.pagination(rows.size(), p, 10));
            return Backend.ok(200, "获取成功", data);
        });
    }

    static JSONObject summary(JSONObject course) throws Exception {
        JSONObject summary = new JSONObject();
        for (String key : new String[]{"kc_id", "kc_name", "kc_image", "kc_money", "kc_kdtotal"}) {
            summary.put(key, course.getString(key));
        }
        return summary;
    }

    static String title(JSONObject subject) throws Exception {
        return subject.getJSONObject("kc").getString("kc_name") + " " + subject.getString("abbreviation");
    }

    static List<JSONObject> cartOf(Store store, String userId) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : store.cart) {
            if (row.getString("user_id").equals(userId)) {
                rows.add(row);
            }
        }
        return rows;
    }

    static JSONObject order(Store store, String orId) throws Exception {
        for (JSONObject order : store.orders) {
            if (order.getString("or_id").equals(orId)) {
                return order;
            }
        }
        return null;
    }

    static JSONObject orderRow(Store store, JSONObject order) throws Exception {
        JSONArray items = new JSONArray();
        List<String> couIds = Store.strings(order.getJSONArray("cou_ids"));
        JSONObject first = store.subject(couIds.get(0));
        for (String couId : couIds) {
            JSONObject subject = store.subject(couId);
            items.put(new JSONObject().put("txt_id", subject.getString("txt_id")).put("kc_name", title(subject))
                    .put("kc_image", subject.getJSONObject("kc").getString("kc_image")).put("tip", subject.getString("abbreviation"))
                    .put("cou_money", Accounts.amount(subject.getDouble("cou_money"))));
        }
        boolean paid = order.getString("or_state").equals("1");
        return new JSONObject().put("or_id", order.getString("or_id")).put("or_number", order.getString("or_number"))
                .put("or_total", order.getDouble("or_total")).put("or_sftotal", Accounts.amount(order.getDouble("or_sftotal")))
                .put("or_jiftotal", Accounts.amount(order.getDouble("or_jiftotal"))).put("or_state", order.getString("or_state"))
                .put("or_time", order.getString("or_time")).put("or_kc_id", first.getJSONObject("kc").getString("kc_id"))
                .put("or_txt_id", first.getString("txt_id")).put("status_desc", paid ? "已完成" : "待支付")
                .put("abbreviation", first.getString("abbreviation")).put("image_slt", first.getJSONObject("kc").getString("kc_image"))
                .put("item_list", items);
    }
}
