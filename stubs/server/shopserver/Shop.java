// Stand-in for the shop's server: its state in memory (seeded from /shopserver/seed.json) and what each
// endpoint the app calls computes from it, answered in the envelope the app reads
// ({"code":1000 on success, "message", "info"}; getHome, toPay and toGetAndroidId in their own shapes).
package shopserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Shop {
    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final double BATCH_KG = 10; // one delivery carries at most this weight (getYunTimes)
    /**
     * These ids are fixed placeholder strings rather than merchant ids registered with WeChat Pay
     * or Alipay, so neither service accepts the payment data that pay builds from them.
     */
    static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID", WECHAT_MCH_ID = "0000000000", ALIPAY_APP_ID = "0000000000000000";
    // order_state: 0 待支付, 1 待发货, 2 待收货, 3 待评价, 4 已完成 (the app's labels); 5 cancelled, 6 refunded
    public static final int UNPAID = 0, PAID = 1, SHIPPED = 2, RECEIVED = 3, DONE = 4, CANCELLED = 5, REFUNDED = 6;

    // ---- seeded ----
    public static class Category { public int id; public String classifyName = ""; }
    public static class Spec { public int specId, save; public String specValue = ""; public double price, discountPrice, tradePrice, preferentialPrice, freight, weight; }
    public static class Arg { public String argAttr = "", argInfo = ""; }
    public static class Goods {
        public int id, classifyId, presell, goodsViewNum, goodsBuyNum, goodsFavorites, goodsReviews;
        public String goodsName = "", goodsDescript = "", goodsImage = "", goodsNumber = "", beginTime = "", endTime = "";
        public List<String> pictures = new ArrayList<>();
        public List<Arg> args = new ArrayList<>();
        public List<Spec> specList = new ArrayList<>();
    }
    public static class Region { public int id; public String name = ""; public List<Region> children = new ArrayList<>(); }
    public static class Store { public int id; public String address = ""; }
    public static class Banner { public int group; public String image = ""; }
    public static class News { public int id, visitNum, zanNum, commentNum; public String title = "", content = "", image = "", releaseTime = ""; }
    public static class Message { public int id; public String title = "", content = "", releaseTime = ""; }
    public static class Question { public int id; public String title = "", answerA = "", answerB = "", answerC = "", answerD = "", answerRight = ""; }
    public static class Event {
        public int id, goodsId;
        public String title = "", content = "", image = "", releaseTime = "";
        public List<String> pictures = new ArrayList<>();
        public List<Question> questions = new ArrayList<>();
    }
    public static class Coupon { public String code = "", spec = ""; public int goodsId, couponPrice; public boolean used; }
    public static class AppVersion { public String version = "", desc = "", url = ""; }
    public static class User {
        public int id, pid, isCompany, isRemind, remindDays = 7, isVip, isDel, status = 1;
        public String username = "", phone = "", password = "", nickName = "", avatar = "", sex = "", province = "", city = "";
        public String inviteCode = "", childNum = "0", createTime = "", updateTime = "", registrationId = "";
        public double balance;
    }

    // ---- made by the app's calls ----
    public static class Address {
        public int id, userId, isDefault, provinceId, cityId, countyId, streetId;
        public String userName = "", phone = "", province = "", city = "", county = "", street = "", address = "";
    }
    public static class CartLine { public int id, userId, goodsId, specId, quantity; }
    public static class Favourite { public int userId, goodsId; }
    public static class OrderInfo { public int goodsId, specId, goodsNum; public String goodsName, goodsImage, goodsDescript, specName; public double goodsPrice, price; }
    public static class OrderShip { public int id, orderId; public String userName = "", telephone = "", province = "", city = "", county = "", street = "", address = "", createTime = ""; }
    public static class Order {
        public int id, account_id, address_id, order_state, pay_status, pay_type, send_type, goods_count, type, isYuntime, is_del;
        public String order_number = "", order_date = "", create_time = "", remark = "", user_message = "", couponCode = "";
        public double total_money, freight, advance_money;
        public List<OrderInfo> orderInfoList = new ArrayList<>();
        public OrderShip orderShip = new OrderShip();
    }
    public static class Review { public int goodsId, userId, orderId, level; public String content = "", createTime = ""; }
    public static class Record { public int userId, orderId, type; public String createTime = "", goodsName = ""; public double totalPrice, payPrice, points; }
    public static class Comment { public int id, informationId, userId; public String content = "", createTime = ""; }
    public static class Like { public int userId, informationId; }
    public static class Feedback { public int userId; public String content = "", createTime = ""; }
    public static class OrderMessage {
        public int id, userId, orderId, goodsNum, is_read, isRead;
        public String content = "", createTime = "", orderNo = "", goodsName = "", goodsDescript = "", goodsImage = "", spec = "";
        public double goodsPrice;
    }
    public static class Attempt { public int userId, activeId, isRight, isBuy; }

    public final String baseUrl;
    public List<Category> categories;
    public List<Goods> goods;
    public List<Region> regions;
    public List<Store> stores;
    public List<Banner> banners;
    public List<News> news;
    public List<Message> messages;
    public Event event;
    public List<Coupon> coupons;
    public List<User> users;
    public AppVersion appVersion;
    public final List<Address> addresses = new ArrayList<>();
    public final List<CartLine> cart = new ArrayList<>();
    public final List<Favourite> favourites = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<Review> reviews = new ArrayList<>();
    public final List<Record> records = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Like> likes = new ArrayList<>();
    public final List<Feedback> feedback = new ArrayList<>();
    public final List<OrderMessage> orderMessages = new ArrayList<>();
    public final List<Attempt> attempts = new ArrayList<>();
    public final Set<String> readMessages = new HashSet<>(); // "userId:messageId"
    public final Map<String, byte[]> uploads = new HashMap<>();
    public final Map<String, byte[]> downloads = new HashMap<>(); // published app files by name
    private final Map<String, Integer> seq = new HashMap<>();

    Shop(String baseUrl) {
        this.baseUrl = baseUrl;
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                Shop.class.getResourceAsStream("/shopserver/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        categories = list(seed, "categories", Category.class);
        goods = list(seed, "goods", Goods.class);
        regions = list(seed, "regions", Region.class);
        stores = list(seed, "stores", Store.class);
        banners = list(seed, "banners", Banner.class);
        news = list(seed, "news", News.class);
        messages = list(seed, "messages", Message.class);
        event = gson.fromJson(seed.get("event"), Event.class);
        coupons = list(seed, "coupons", Coupon.class);
        users = list(seed, "users", User.class);
        appVersion = gson.fromJson(seed.get("appVersion"), AppVersion.class);
        seq.put("user", users.stream().mapToInt(u -> u.id).max().orElse(0));
        seq.put("comment", 0);
    }

    private static <T> List<T> list(JsonObject seed, String key, Class<T> type) {
        return gson.fromJson(seed.get(key), TypeToken.getParameterized(List.class, type).getType());
    }

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) { super(message, null, false, false); }
    }

    // The answer to one call, or null when the path is no call of the shop's.
    public synchronized JsonObject call(String path, Map<String, String> p, Map<String, byte[]> files) {
        try {
            switch (path) {
                case "app/registMember": return registMember(p);
                case "app/loginMember": {
                    User u = userByName(str(p, "username").trim());
                    if (u == null) throw new Fail("该手机号未注册");
                    if (!u.password.equals(str(p, "password"))) throw new Fail("密码错误");
                    return ok("登录成功", userJson(u));
                }
                case "app/resetPassword": {
                    User u = userByName(str(p, "username").trim());
                    if (u == null) throw new Fail("该手机号未注册");
                    if (str(p, "code").isEmpty()) throw new Fail("请输入验证码"); // checked by the sign-in service
                    if (str(p, "password").isEmpty()) throw new Fail("请输入新密码");
                    u.password = str(p, "password");
                    u.updateTime = now();
                    return ok("修改成功", null);
                }
                case "app/updatePassword": {
                    User u = user(p);
                    if (!u.password.equals(str(p, "oldPassword"))) throw new Fail("原密码错误");
                    if (str(p, "newPassword").isEmpty()) throw new Fail("请输入新密码");
                    u.password = str(p, "newPassword");
                    u.updateTime = now();
                    return ok("修改成功", null);
                }
                case "app/getMemberById": return ok("获取成功", userJson(user(p)));
                case "app/modifyMember": return modifyMember(p);
                case "app/uploadPic": {
                    byte[] file = files.get("file");
                    if (file == null || file.length == 0) throw new Fail("上传失败");
                    String name = "upload-" + next("upload") + ("image/png".equals(ShopServer.imageType(file)) ? ".png" : ".jpg");
                    uploads.put(name, file);
                    return ok("上传成功", new JsonPrimitive(baseUrl + "img/" + name));
                }
                case "app/setRegistrationId": {
                    user(p).registrationId = str(p, "registrationId");
                    return ok("设置成功", null);
                }
                case "app/setRemind": {
                    User u = user(p);
                    u.isRemind = num(p, "isRemind") == 1 ? 1 : 0;
                    u.remindDays = num(p, "days", u.remindDays);
                    return ok("设置成功", null);
                }
                case "app/getMyPointsList": {
                    User u = user(p);
                    int type = num(p, "type", 0);
                    return ok("获取成功", page(newest(records, r -> r.userId == u.id && (type == 0 || r.type == type)), p, gson::toJsonTree));
                }
                case "app/addAdvise": {
                    User u = user(p);
                    if (str(p, "content").trim().isEmpty()) throw new Fail("请输入反馈内容");
                    Feedback f = new Feedback();
                    f.userId = u.id;
                    f.content = str(p, "content");
                    f.createTime = now();
                    feedback.add(f);
                    return ok("提交成功", null);
                }
                case "app/toGetAndroidId": {
                    JsonObject date = new JsonObject(), o = new JsonObject();
                    date.addProperty("code", 1);
                    date.addProperty("android_reminder_version", appVersion.version);
                    date.addProperty("android_desc", appVersion.desc);
                    date.addProperty("android_down_load_url", baseUrl + appVersion.url);
                    o.add("date", date);
                    o.addProperty("msg", "获取成功");
                    return o;
                }
                case "app/getProvinceList": return ok("获取成功", areas(regions));
                case "app/getCityList": return ok("获取成功", areas(children(num(p, "provinceId"))));
                case "app/getCountyList": return ok("获取成功", areas(children(num(p, "cityId"))));
                case "app/getStreetList": return ok("获取成功", areas(children(num(p, "countyId"))));
                case "app/getDispatchList": {
                    User u = user(p);
                    List<Address> mine = addresses.stream().filter(a -> a.userId == u.id)
                            .sorted((a, b) -> b.isDefault - a.isDefault).collect(Collectors.toList());
                    return ok("获取成功", page(mine, p, gson::toJsonTree));
                }
                case "app/getDispatch": return ok("获取成功", gson.toJsonTree(address(num(p, "dispatchId"))));
                case "app/addDispatch": {
                    User u = user(p);
                    Address a = new Address();
                    a.userId = u.id;
                    fillAddress(a, p);
                    a.id = next("address");
                    addresses.add(a);
                    return ok("添加成功", gson.toJsonTree(a));
                }
                case "app/modifyDispatch": {
                    Address a = address(num(p, "dispatchId"));
                    fillAddress(a, p);
                    return ok("修改成功", gson.toJsonTree(a));
                }
                case "app/delDispatch": {
                    addresses.remove(address(num(p, "dispatchId")));
                    return ok("删除成功", null);
                }
                case "app/getDefaultDispatch": {
                    User u = user(p);
                    Address a = find(addresses, x -> x.userId == u.id && x.isDefault == 1);
                    return ok("获取成功", a == null ? new JsonObject() : gson.toJsonTree(a));
                }
                case "app/getStoreAddressList": return ok("获取成功", page(stores, p, gson::toJsonTree));
                case "app/getHome": return home(p);
                case "app/getGoodsList": {
                    int type = num(p, "type"), presell = num(p, "presell", -1);
                    return ok("获取成功", page(filter(goods, g -> g.classifyId == type && (presell < 0 || g.presell == presell)), p, this::product));
                }
                case "app/getGoodsListByName": {
                    String name = str(p, "goodsName").trim().toLowerCase();
                    return ok("获取成功", page(filter(goods, g -> g.goodsName.toLowerCase().contains(name)), p, this::product));
                }
                case "app/getGoodsById": {
                    Goods g = goods(num(p, "goodsId"));
                    User u = userOrNull(p);
                    g.goodsViewNum++;
                    JsonObject o = product(g);
                    o.add("goodsPictureList", pictures(g));
                    o.add("goodsArgsList", args(g));
                    o.addProperty("isCollect", u != null && find(favourites, f -> f.userId == u.id && f.goodsId == g.id) != null ? 1 : 0);
                    return ok("获取成功", o);
                }
                case "app/getReviewListByGoodsId": {
                    int goodsId = num(p, "goodsId");
                    return ok("获取成功", page(newest(reviews, r -> r.goodsId == goodsId), p, r -> withAuthor(r, r.userId)));
                }
                case "app/addReview": return addReview(p);
                case "app/collectGoods": {
                    User u = user(p);
                    for (String id : str(p, "goodsId").split(",")) {
                        Goods g = goods(parse(id, "goodsId"));
                        Favourite f = find(favourites, x -> x.userId == u.id && x.goodsId == g.id);
                        if (f != null) {
                            favourites.remove(f);
                            g.goodsFavorites--;
                        } else {
                            f = new Favourite();
                            f.userId = u.id;
                            f.goodsId = g.id;
                            favourites.add(f);
                            g.goodsFavorites++;
                        }
                    }
                    return ok("操作成功", null);
                }
                case "app/getMyCollectGoodsList": {
                    User u = user(p);
                    return ok("获取成功", page(newest(favourites, f -> f.userId == u.id), p, f -> product(goods(f.goodsId))));
                }
                case "app/useCoupon": {
                    Coupon c = coupon(str(p, "code").trim());
                    Goods g = goods(c.goodsId);
                    JsonObject o = product(g);
                    o.addProperty("spec", c.spec);
                    o.addProperty("couponPrice", c.couponPrice);
                    o.add("goodsPictureList", pictures(g));
                    o.add("goodsArgsList", args(g));
                    return ok("获取成功", o);
                }
                case "app/getCartListByUserId": {
                    User u = user(p);
                    return ok("获取成功", page(newest(cart, c -> c.userId == u.id), p, this::cartJson));
                }
                case "app/addCart": {
                    User u = user(p);
                    Goods g = goods(num(p, "goodsId"));
                    if (g.presell == 1) throw new Fail("预售商品无法加入购物车");
                    Spec s = spec(g, num(p, "specId"));
                    int quantity = num(p, "quantity");
                    if (quantity < 1) throw new Fail("数量错误");
                    CartLine line = find(cart, c -> c.userId == u.id && c.goodsId == g.id && c.specId == s.specId);
                    if (line == null) {
                        line = new CartLine();
                        line.id = next("cart");
                        line.userId = u.id;
                        line.goodsId = g.id;
                        line.specId = s.specId;
                        cart.add(line);
                    }
                    line.quantity += quantity;
                    return ok("已加入购物车", cartJson(line));
                }
                case "app/updateCartQuantityById": {
                    int id = num(p, "cartId"), quantity = num(p, "quantity");
                    CartLine line = find(cart, c -> c.id == id);
                    if (line == null) throw new Fail("购物车中没有该商品");
                    if (quantity < 1) throw new Fail("数量错误");
                    line.quantity = quantity;
                    return ok("修改成功", cartJson(line));
                }
                case "app/delCartListById": {
                    Set<String> ids = Set.of(str(p, "ids").split(","));
                    cart.removeIf(c -> ids.contains(String.valueOf(c.id)));
                    return ok("删除成功", null);
                }
                case "app/getFreight": {
                    int dispatchId = num(p, "dispatchId");
                    boolean pickup = find(stores, s -> s.id == dispatchId) != null;
                    if (!pickup) address(dispatchId);
                    return ok("获取成功", new JsonPrimitive(freight(lines(p), pickup)));
                }
                case "app/getYunTimes": {
                    String[] specIds = str(p, "specIds").split(","), quantities = str(p, "quantitys").split(",");
                    double weight = 0;
                    for (int i = 0; i < specIds.length; i++)
                        weight += spec(parse(specIds[i], "specIds")).weight * parse(quantities[Math.min(i, quantities.length - 1)], "quantitys");
                    return ok("获取成功", new JsonPrimitive(Math.max(1, (int) Math.ceil(weight / BATCH_KG))));
                }
                case "app/addOrderInfo": return addOrder(p);
                case "app/toPay": return pay(p);
                case "app/getOrderListByUserId": {
                    User u = user(p);
                    int status = num(p, "status", -1);
                    return ok("获取成功", page(newest(orders, o -> o.account_id == u.id && o.order_state <= DONE
                            && (status < 0 || o.order_state == status)), p, gson::toJsonTree));
                }
                case "app/getOrderByOrderId": return ok("获取成功", gson.toJsonTree(order(num(p, "orderId"))));
                case "app/confirm": {
                    Order o = order(user(p), num(p, "orderId"));
                    if (o.order_state != SHIPPED) throw new Fail("订单未发货，不能确认收货");
                    o.order_state = RECEIVED;
                    notice(o, "订单已确认收货");
                    return ok("确认收货成功", null);
                }
                case "app/revOrderInfo": {
                    Order o = order(user(p), num(p, "id"));
                    if (o.order_state != UNPAID) throw new Fail("只能取消待支付的订单");
                    o.order_state = CANCELLED;
                    release(o);
                    notice(o, "订单已取消");
                    return ok("取消订单成功", null);
                }
                case "app/refOrderInfo": {
                    User u = user(p);
                    Order o = order(u, num(p, "id"));
                    if (o.order_state != PAID) throw new Fail("只能退款已支付未发货的订单");
                    o.order_state = REFUNDED;
                    u.balance = round(u.balance + o.advance_money);
                    record(u, o, 1, o.advance_money);
                    release(o);
                    notice(o, "订单已退款");
                    return ok("退款成功", null);
                }
                case "app/getInformationList": {
                    User u = userOrNull(p);
                    return ok("获取成功", page(newestNews(), p, n -> newsJson(n, u)));
                }
                case "app/getInformationById": {
                    News n = news(num(p, "id"));
                    n.visitNum++;
                    return ok("获取成功", newsJson(n, userOrNull(p)));
                }
                case "app/addZan": {
                    User u = user(p);
                    News n = news(num(p, "informationId"));
                    if (find(likes, l -> l.userId == u.id && l.informationId == n.id) != null) throw new Fail("已点赞");
                    Like l = new Like();
                    l.userId = u.id;
                    l.informationId = n.id;
                    likes.add(l);
                    n.zanNum++;
                    return ok("点赞成功", null);
                }
                case "app/getInformationCommentList": {
                    int id = num(p, "informationId");
                    return ok("获取成功", page(newest(comments, c -> c.informationId == id), p, c -> withAuthor(c, c.userId)));
                }
                case "app/addComment": {
                    User u = user(p);
                    News n = news(num(p, "informationId"));
                    if (str(p, "content").trim().isEmpty()) throw new Fail("请输入评论内容");
                    Comment c = new Comment();
                    c.id = next("comment");
                    c.informationId = n.id;
                    c.userId = u.id;
                    c.content = str(p, "content");
                    c.createTime = now();
                    comments.add(c);
                    n.commentNum++;
                    return ok("评论成功", null);
                }
                case "app/getMessageList": {
                    User u = user(p);
                    List<Message> sorted = new ArrayList<>(messages);
                    sorted.sort((a, b) -> b.releaseTime.compareTo(a.releaseTime));
                    return ok("获取成功", page(sorted, p, m -> messageJson(m, u)));
                }
                case "app/getMessageById": {
                    User u = user(p);
                    int id = num(p, "id");
                    Message m = find(messages, x -> x.id == id);
                    if (m == null) throw new Fail("消息不存在");
                    readMessages.add(u.id + ":" + m.id);
                    return ok("获取成功", messageJson(m, u));
                }
                case "app/getOrderMessageList": {
                    User u = user(p);
                    return ok("获取成功", page(newest(orderMessages, m -> m.userId == u.id), p, gson::toJsonTree));
                }
                case "app/getBeginActiveQuestion": {
                    User u = user(p);
                    Event e = event(num(p, "activeId"));
                    Attempt a = attempt(u, e, false);
                    if (a != null && a.isRight == 1) throw new Fail("您已完成过答题");
                    JsonArray list = new JsonArray();
                    for (Question q : e.questions) {
                        JsonObject o = gson.toJsonTree(q).getAsJsonObject();
                        o.addProperty("answerRight", ""); // graded here, not on the phone
                        list.add(o);
                    }
                    return ok("获取成功", list);
                }
                case "app/commitAnswers": {
                    User u = user(p);
                    Event e = event(num(p, "activeId"));
                    Attempt a = attempt(u, e, true);
                    if (a.isRight == 1) throw new Fail("您已完成过答题");
                    String[] answers = str(p, "answers").split(",");
                    boolean right = answers.length == e.questions.size();
                    for (int i = 0; right && i < answers.length; i++)
                        right = answers[i].trim().equalsIgnoreCase(e.questions.get(i).answerRight);
                    if (!right) throw new Fail("回答错误，请再试一次");
                    a.isRight = 1;
                    return ok("回答正确", null);
                }
                case "staff/shipOrder": {
                    Order o = order(num(p, "orderId"));
                    if (o.order_state != PAID) throw new Fail("只能发货已支付未发货的订单");
                    o.order_state = SHIPPED;
                    notice(o, "订单已发货");
                    return ok("发货成功", gson.toJsonTree(o));
                }
                case "staff/publishVersion": {
                    byte[] file = files.get("file");
                    if (str(p, "version").isEmpty() || file == null || file.length == 0) throw new Fail("请提供版本号和安装包");
                    AppVersion v = new AppVersion();
                    v.version = str(p, "version");
                    v.desc = str(p, "desc");
                    String name = "qixianmi-" + v.version + ".apk";
                    v.url = "download/" + name;
                    downloads.put(name, file);
                    appVersion = v;
                    return ok("发布成功", gson.toJsonTree(v));
                }
                default: return null;
            }
        } catch (Fail f) {
            JsonObject o = new JsonObject();
            o.addProperty("code", 1001);
            o.addProperty("message", f.getMessage());
            return o;
        }
    }

    // ---- accounts ----
    private JsonObject registMember(Map<String, String> p) {
        String phone = str(p, "username").trim(), password = str(p, "password"), invite = str(p, "inviteCode").trim();
        if (phone.isEmpty() || password.isEmpty()) throw new Fail("请输入手机号和密码");
        if (str(p, "code").isEmpty()) throw new Fail("请输入验证码"); // the code itself is checked by the sign-in service
        if (userByName(phone) != null) throw new Fail("该手机号已注册");
        User inviter = find(users, u -> u.inviteCode.equals(invite));
        if (inviter == null) throw new Fail("邀请码无效");
        User u = new User();
        u.id = next("user");
        u.username = u.phone = phone;
        u.password = password;
        u.inviteCode = String.format("YQ%04d", u.id);
        u.pid = inviter.id;
        u.createTime = u.updateTime = now();
        inviter.childNum = String.valueOf(Integer.parseInt(inviter.childNum) + 1);
        users.add(u);
        return ok("注册成功", null);
    }

    private JsonObject modifyMember(Map<String, String> p) {
        User u = user(p);
        if (p.containsKey("avatar")) u.avatar = "null".equals(p.get("avatar")) ? "" : p.get("avatar");
        if (p.containsKey("nickName")) u.nickName = p.get("nickName");
        if (p.containsKey("sex")) u.sex = p.get("sex");
        if (p.containsKey("province")) u.province = p.get("province");
        if (p.containsKey("city")) u.city = p.get("city");
        u.updateTime = now();
        return ok("修改成功", userJson(u));
    }

    private JsonObject userJson(User u) {
        JsonObject o = gson.toJsonTree(u).getAsJsonObject();
        o.remove("password");
        o.remove("registrationId");
        return o;
    }

    // ---- regions and addresses ----
    private JsonArray areas(List<Region> list) {
        JsonArray a = new JsonArray();
        for (Region r : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("name", r.name);
            a.add(o);
        }
        return a;
    }

    private List<Region> children(int id) {
        Region r = region(regions, id);
        return r == null ? List.of() : r.children;
    }

    private static Region region(List<Region> list, int id) {
        for (Region r : list) {
            if (r.id == id) return r;
            Region inner = region(r.children, id);
            if (inner != null) return inner;
        }
        return null;
    }

    private void fillAddress(Address a, Map<String, String> p) {
        Region province = region(regions, num(p, "provinceId"));
        Region city = province == null ? null : region(province.children, num(p, "cityId"));
        Region county = city == null ? null : region(city.children, num(p, "countyId"));
        int streetId = num(p, "streetId", 0);
        Region street = county == null || streetId == 0 ? null : region(county.children, streetId);
        if (county == null || (street == null && !county.children.isEmpty())) throw new Fail("请选择地址");
        if (str(p, "username").trim().isEmpty() || str(p, "phone").trim().isEmpty() || str(p, "address").trim().isEmpty())
            throw new Fail("请填写完整的收货信息");
        a.provinceId = province.id;
        a.province = province.name;
        a.cityId = city.id;
        a.city = city.name;
        a.countyId = county.id;
        a.county = county.name;
        a.streetId = street == null ? 0 : street.id;
        a.street = street == null ? "" : street.name;
        a.userName = str(p, "username").trim();
        a.phone = str(p, "phone").trim();
        a.address = str(p, "address").trim();
        a.isDefault = "1".equals(p.get("isDefault")) ? 1 : 0;
        if (a.isDefault == 1) for (Address other : addresses) if (other.userId == a.userId && other != a) other.isDefault = 0;
    }

    private Address address(int id) {
        Address a = find(addresses, x -> x.id == id);
        if (a == null) throw new Fail("收货地址不存在");
        return a;
    }

    // ---- home, goods, coupons ----
    private JsonObject home(Map<String, String> p) {
        User u = userOrNull(p);
        JsonObject o = new JsonObject();
        o.addProperty("code", 1000);
        o.addProperty("message", "获取成功");
        for (int group = 1; group <= 2; group++) {
            JsonArray list = new JsonArray();
            for (Banner b : banners) {
                if (b.group != group) continue;
                JsonObject item = new JsonObject();
                item.addProperty("picImage", img(b.image));
                list.add(item);
            }
            o.add("banner" + group, list);
        }
        JsonArray newsList = new JsonArray();
        for (News n : newestNews()) newsList.add(newsJson(n, u));
        o.add("informationList", newsList);
        o.add("goodsClassify", gson.toJsonTree(categories));
        JsonArray presell = new JsonArray();
        for (Goods g : goods) {
            if (g.presell != 1 || g.specList.isEmpty()) continue;
            Spec s = g.specList.get(0);
            JsonObject item = new JsonObject();
            item.addProperty("id", g.id);
            item.addProperty("goodsName", g.goodsName);
            item.addProperty("goodsImage", img(g.goodsImage));
            item.addProperty("beginTime", g.beginTime);
            item.addProperty("endTime", g.endTime);
            item.addProperty("specId", s.specId);
            item.addProperty("price", s.price);
            item.addProperty("preferentialPrice", s.preferentialPrice);
            item.addProperty("save", s.save);
            presell.add(item);
        }
        o.add("PresellgoodsList", presell);
        JsonObject active = new JsonObject();
        if (event != null) {
            Attempt a = u == null ? null : attempt(u, event, false);
            active.addProperty("id", event.id);
            active.addProperty("title", event.title);
            active.addProperty("content", event.content);
            active.addProperty("image", img(event.image));
            active.addProperty("releaseTime", event.releaseTime);
            active.addProperty("createTime", event.releaseTime);
            active.addProperty("questionNum", event.questions.size());
            active.addProperty("activePeopleNum", filter(attempts, x -> x.activeId == event.id).size());
            active.addProperty("countRightNum", filter(attempts, x -> x.activeId == event.id && x.isRight == 1).size());
            active.addProperty("isRight", a == null ? 0 : a.isRight);
            active.addProperty("isBuy", a == null ? 0 : a.isBuy);
            active.addProperty("status", 1);
            JsonArray pictures = new JsonArray();
            for (int i = 0; i < event.pictures.size(); i++) {
                JsonObject pic = new JsonObject();
                pic.addProperty("id", i + 1);
                pic.addProperty("activeId", event.id);
                pic.addProperty("picImage", img(event.pictures.get(i)));
                pic.addProperty("createTime", event.releaseTime);
                pictures.add(pic);
            }
            active.add("activePictureList", pictures);
            active.add("goods", product(goods(event.goodsId)));
        }
        o.add("active", event == null ? new JsonArray() : active);
        return o;
    }

    private JsonObject product(Goods g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("goodsName", g.goodsName);
        o.addProperty("goodsDescript", g.goodsDescript);
        o.addProperty("goodsImage", img(g.goodsImage));
        Category c = find(categories, x -> x.id == g.classifyId);
        o.addProperty("classifyName", c == null ? "" : c.classifyName);
        o.addProperty("goodsNumber", g.goodsNumber);
        o.addProperty("goodsViewNum", g.goodsViewNum);
        o.addProperty("goodsBuyNum", g.goodsBuyNum);
        o.addProperty("goodsFavorites", g.goodsFavorites);
        o.addProperty("goodsReviews", g.goodsReviews);
        o.addProperty("goodsSaveInfo", g.specList.stream().mapToInt(s -> s.save).sum());
        o.addProperty("presell", g.presell);
        o.addProperty("beginTime", g.beginTime);
        o.addProperty("endTime", g.endTime);
        o.add("specList", gson.toJsonTree(g.specList));
        return o;
    }

    private JsonArray pictures(Goods g) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < g.pictures.size(); i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", i + 1);
            o.addProperty("goodsId", g.id);
            o.addProperty("picImage", img(g.pictures.get(i)));
            a.add(o);
        }
        return a;
    }

    private JsonArray args(Goods g) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < g.args.size(); i++) {
            JsonObject o = gson.toJsonTree(g.args.get(i)).getAsJsonObject();
            o.addProperty("id", i + 1);
            o.addProperty("goodsId", g.id);
            o.addProperty("sortNum", i + 1);
            a.add(o);
        }
        return a;
    }

    private Goods goods(int id) {
        Goods g = find(goods, x -> x.id == id);
        if (g == null) throw new Fail("商品不存在");
        return g;
    }

    private Spec spec(Goods g, int specId) {
        Spec s = find(g.specList, x -> x.specId == specId);
        if (s == null) throw new Fail("请选择规格");
        return s;
    }

    private Spec spec(int specId) {
        for (Goods g : goods) for (Spec s : g.specList) if (s.specId == specId) return s;
        throw new Fail("商品规格不存在");
    }

    private Coupon coupon(String code) {
        Coupon c = find(coupons, x -> x.code.equals(code));
        if (c == null) throw new Fail("优惠券不存在");
        if (c.used) throw new Fail("优惠券已使用");
        return c;
    }

    private JsonObject cartJson(CartLine c) {
        Goods g = goods(c.goodsId);
        Spec s = spec(g, c.specId);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("goodsId", g.id);
        o.addProperty("specId", String.valueOf(s.specId));
        o.addProperty("quantity", c.quantity);
        o.addProperty("goodsName", g.goodsName);
        o.addProperty("goods_image", img(g.goodsImage));
        o.addProperty("goods_descript", g.goodsDescript);
        o.addProperty("spec_value", s.specValue);
        o.addProperty("price", s.price);
        o.addProperty("trade_price", s.tradePrice);
        o.addProperty("discount_price", s.discountPrice);
        o.addProperty("preferential_price", s.preferentialPrice);
        o.addProperty("save", s.save);
        o.addProperty("presell", g.presell);
        return o;
    }

    private JsonObject addReview(Map<String, String> p) {
        User u = user(p);
        Order o = order(u, num(p, "orderId"));
        if (o.order_state != RECEIVED) throw new Fail("该订单不能评价");
        int goodsId = num(p, "goodsId");
        if (find(o.orderInfoList, i -> i.goodsId == goodsId) == null) throw new Fail("订单中没有该商品");
        Review r = new Review();
        r.goodsId = goodsId;
        r.userId = u.id;
        r.orderId = o.id;
        r.level = num(p, "level", 5);
        r.content = str(p, "content");
        r.createTime = now();
        reviews.add(r);
        goods(goodsId).goodsReviews++;
        o.order_state = DONE;
        notice(o, "订单已评价");
        return ok("评价成功", null);
    }

    // ---- checkout ----
    record Line(Goods goods, Spec spec, int quantity) {}

    // The aligned lists goodsIds, specIds and quantitys of getFreight and addOrderInfo.
    private List<Line> lines(Map<String, String> p) {
        String[] goodsIds = str(p, "goodsIds").split(","), specIds = str(p, "specIds").split(","), quantities = str(p, "quantitys").split(",");
        if (goodsIds.length != specIds.length || goodsIds.length != quantities.length) throw new Fail("商品信息有误");
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < goodsIds.length; i++) {
            Goods g = goods(parse(goodsIds[i], "goodsIds"));
            int quantity = parse(quantities[i], "quantitys");
            if (quantity < 1) throw new Fail("数量错误");
            lines.add(new Line(g, spec(g, parse(specIds[i], "specIds")), quantity));
        }
        return lines;
    }

    // Each spec carries its own freight per unit; a pickup at a store has none.
    private static double freight(List<Line> lines, boolean pickup) {
        double f = 0;
        if (!pickup) for (Line l : lines) f += l.spec.freight * l.quantity;
        return round(f);
    }

    private JsonObject addOrder(Map<String, String> p) {
        User u = user(p);
        boolean pickup = "1".equals(p.get("isPickup"));
        int dispatchId = num(p, "dispatchId");
        Order o = new Order();
        OrderShip ship = o.orderShip;
        if (pickup) {
            Store s = find(stores, x -> x.id == dispatchId);
            if (s == null) throw new Fail("请选择自提门店");
            if (str(p, "sendName").trim().isEmpty() || str(p, "sendPhone").trim().isEmpty()) throw new Fail("请输入完整的自提信息!");
            ship.userName = str(p, "sendName").trim();
            ship.telephone = str(p, "sendPhone").trim();
            ship.address = s.address;
        } else {
            Address a = address(dispatchId);
            if (a.userId != u.id) throw new Fail("收货地址不存在");
            ship.userName = a.userName;
            ship.telephone = a.phone;
            ship.province = a.province;
            ship.city = a.city;
            ship.county = a.county;
            ship.street = a.street;
            ship.address = a.address;
        }
        List<Line> lines = lines(p);
        int type = num(p, "type", 0);
        String code = str(p, "code").trim();
        Coupon coupon = code.isEmpty() ? null : coupon(code);
        Line couponLine = null;
        if (coupon != null) {
            couponLine = find(lines, l -> l.goods.id == coupon.goodsId && l.spec.specValue.equals(coupon.spec));
            if (couponLine == null) throw new Fail("优惠券不适用于所选商品");
            if (couponLine.quantity != 1) throw new Fail("优惠券限购1件");
        }
        Attempt attempt = null;
        if (type == 1) {
            if (event == null) throw new Fail("活动不存在");
            attempt = attempt(u, event, false);
            if (attempt == null || attempt.isRight != 1) throw new Fail("请先完成答题");
            if (attempt.isBuy == 1) throw new Fail("您已购买过活动商品");
            if (find(lines, l -> l.goods.id != event.goodsId) != null) throw new Fail("非活动商品");
        }
        String now = now();
        for (Line l : lines) {
            if (l.goods.presell == 1 && (now.compareTo(l.goods.beginTime) < 0 || now.compareTo(l.goods.endTime) > 0))
                throw new Fail("不在预售时间内");
            if (l.spec.save < l.quantity) throw new Fail(l.goods.goodsName + " 库存不足");
        }
        double subtotal = 0;
        for (Line l : lines) {
            double unit = type == 1 ? l.spec.preferentialPrice : l == couponLine ? coupon.couponPrice
                    : u.isCompany == 1 ? l.spec.tradePrice : l.spec.discountPrice;
            OrderInfo i = new OrderInfo();
            i.goodsId = l.goods.id;
            i.specId = l.spec.specId;
            i.specName = l.spec.specValue;
            i.goodsName = l.goods.goodsName;
            i.goodsImage = img(l.goods.goodsImage);
            i.goodsDescript = l.goods.goodsDescript;
            i.goodsNum = l.quantity;
            i.goodsPrice = unit;
            i.price = l.spec.price;
            o.orderInfoList.add(i);
            subtotal += unit * l.quantity;
            o.goods_count += l.quantity;
            l.spec.save -= l.quantity;
            l.goods.goodsBuyNum += l.quantity;
        }
        o.id = next("order");
        o.account_id = u.id;
        o.address_id = dispatchId;
        o.send_type = pickup ? 1 : 0;
        o.type = type;
        o.isYuntime = num(p, "isYuntime", 0);
        o.order_number = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", o.id);
        o.order_date = o.create_time = ship.createTime = now;
        o.remark = str(p, "remark");
        o.user_message = str(p, "message");
        o.freight = freight(lines, pickup);
        o.total_money = round(subtotal + o.freight);
        ship.id = ship.orderId = o.id;
        if (coupon != null) {
            coupon.used = true;
            o.couponCode = coupon.code;
        }
        if (attempt != null) attempt.isBuy = 1;
        orders.add(o);
        notice(o, "订单已提交，等待付款");
        JsonObject info = new JsonObject();
        info.addProperty("id", o.id);
        info.addProperty("totalMoney", o.total_money);
        return ok("提交成功", info);
    }

    // type 3 pays from the balance here; 1 (Alipay) and 2 (WeChat) get the SDKs' order data, and the
    // order stays unpaid (no payment service runs here to report back).
    private JsonObject pay(Map<String, String> p) {
        User u = user(p);
        Order o = order(u, num(p, "orderId"));
        if (o.order_state != UNPAID) throw new Fail("订单不是待支付状态");
        int type = num(p, "type");
        JsonObject json = new JsonObject();
        if (type == 3) {
            if (u.balance < o.total_money) throw new Fail("余额不足");
            u.balance = round(u.balance - o.total_money);
            o.advance_money = o.total_money;
            o.pay_status = 1;
            o.pay_type = 3;
            o.order_state = PAID;
            record(u, o, 2, o.total_money);
            notice(o, "订单已支付");
            json.addProperty("isAlipay", 0);
        } else if (type == 1) {
            JsonObject biz = new JsonObject();
            biz.addProperty("out_trade_no", o.order_number);
            biz.addProperty("total_amount", String.format("%.2f", o.total_money));
            biz.addProperty("subject", o.orderInfoList.get(0).goodsName);
            biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
            // A real Alipay app-pay order string must carry sign_type and a sign over its entries,
            // and Alipay rejects an unsigned one. This string has neither entry, and it also has
            // no notify_url, so Alipay would never report a payment back to this server.
            Map<String, String> m = new TreeMap<>();
            m.put("app_id", ALIPAY_APP_ID);
            m.put("biz_content", biz.toString());
            m.put("charset", "utf-8");
            m.put("method", "alipay.trade.app.pay");
            m.put("timestamp", now());
            m.put("version", "1.0");
            json.addProperty("isAlipay", 1);
            json.addProperty("data", m.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&")));
        } else if (type == 2) {
            Map<String, String> m = new TreeMap<>();
            m.put("appid", WECHAT_APP_ID);
            m.put("mch_id", WECHAT_MCH_ID);
            // With WeChat Pay, prepay_id is handed out by WeChat's unified order call. Here it is
            // only the order number with a wx prefix, so WeChat knows no such prepayment.
            m.put("prepay_id", "wx" + o.order_number);
            m.put("package", "Sign=WXPay");
            m.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
            m.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            // WeChat Pay's MD5 sign appends the merchant API key as key=… to the sorted pairs
            // before hashing. This sign hashes the sorted pairs alone, so it would not pass
            // WeChat's check.
            m.put("sign", md5(m.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"))));
            json.addProperty("isAlipay", 2);
            json.add("data", gson.toJsonTree(m));
        } else {
            throw new Fail("请选择支付方式");
        }
        JsonObject answer = ok("获取成功", null);
        answer.remove("info");
        answer.add("json", json);
        return answer;
    }

    // Gives back what an order held: stock, the coupon and the event purchase.
    private void release(Order o) {
        for (OrderInfo i : o.orderInfoList) {
            Goods g = goods(i.goodsId);
            spec(g, i.specId).save += i.goodsNum;
            g.goodsBuyNum -= i.goodsNum;
        }
        Coupon c = find(coupons, x -> x.code.equals(o.couponCode));
        if (c != null) c.used = false;
        if (o.type == 1 && event != null) {
            Attempt a = attempt(userById(o.account_id), event, false);
            if (a != null) a.isBuy = 0;
        }
    }

    private void record(User u, Order o, int type, double amount) {
        Record r = new Record();
        r.userId = u.id;
        r.orderId = o.id;
        r.type = type;
        r.createTime = now();
        r.goodsName = o.orderInfoList.get(0).goodsName;
        r.totalPrice = o.total_money;
        r.payPrice = amount;
        r.points = amount;
        records.add(r);
    }

    private void notice(Order o, String text) {
        OrderInfo first = o.orderInfoList.get(0);
        OrderMessage m = new OrderMessage();
        m.id = next("orderMessage");
        m.userId = o.account_id;
        m.orderId = o.id;
        m.content = text;
        m.createTime = now();
        m.orderNo = o.order_number;
        m.goodsName = first.goodsName;
        m.goodsDescript = first.goodsDescript;
        m.goodsImage = first.goodsImage;
        m.spec = first.specName;
        m.goodsNum = first.goodsNum;
        m.goodsPrice = first.goodsPrice;
        orderMessages.add(m);
    }

    private Order order(int id) {
        Order o = find(orders, x -> x.id == id);
        if (o == null) throw new Fail("订单不存在");
        return o;
    }

    private Order order(User u, int id) {
        Order o = order(id);
        if (o.account_id != u.id) throw new Fail("订单不存在");
        return o;
    }

    // ---- news, messages, the quiz ----
    private List<News> newestNews() {
        List<News> sorted = new ArrayList<>(news);
        sorted.sort((a, b) -> b.releaseTime.compareTo(a.releaseTime));
        return sorted;
    }

    private News news(int id) {
        News n = find(news, x -> x.id == id);
        if (n == null) throw new Fail("资讯不存在");
        return n;
    }

    private JsonObject newsJson(News n, User u) {
        JsonObject o = gson.toJsonTree(n).getAsJsonObject();
        o.addProperty("image", img(n.image));
        o.addProperty("createTime", n.releaseTime);
        o.addProperty("isZan", u != null && find(likes, l -> l.userId == u.id && l.informationId == n.id) != null ? 1 : 0);
        o.addProperty("status", 1);
        return o;
    }

    private JsonObject messageJson(Message m, User u) {
        JsonObject o = gson.toJsonTree(m).getAsJsonObject();
        o.addProperty("is_read", readMessages.contains(u.id + ":" + m.id) ? 1 : 0);
        return o;
    }

    private Event event(int id) {
        if (event == null || event.id != id) throw new Fail("没有活动");
        return event;
    }

    private Attempt attempt(User u, Event e, boolean create) {
        Attempt a = u == null ? null : find(attempts, x -> x.userId == u.id && x.activeId == e.id);
        if (a == null && create) {
            a = new Attempt();
            a.userId = u.id;
            a.activeId = e.id;
            attempts.add(a);
        }
        return a;
    }

    // ---- helpers ----
    private String img(String name) {
        return name.isEmpty() ? "" : baseUrl + "img/" + name + ".png";
    }

    private User userByName(String name) {
        return find(users, u -> u.username.equals(name));
    }

    /** A review or comment as the app lists it: with its author's current nickname and avatar. */
    private JsonObject withAuthor(Object item, int userId) {
        JsonObject o = gson.toJsonTree(item).getAsJsonObject();
        User u = userById(userId);
        o.addProperty("nickName", u == null ? "" : u.nickName);
        o.addProperty("avatar", u == null ? "" : u.avatar);
        return o;
    }

    private User userById(int id) {
        return find(users, u -> u.id == id);
    }

    private User user(Map<String, String> p) {
        User u = userOrNull(p);
        if (u == null) throw new Fail("用户未登录");
        return u;
    }

    private User userOrNull(Map<String, String> p) {
        try {
            return userById(Integer.parseInt(str(p, "userId").trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private int next(String kind) {
        return seq.merge(kind, 1, Integer::sum);
    }

    private static String str(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static int num(Map<String, String> p, String key) {
        return parse(str(p, key), key);
    }

    private static int num(Map<String, String> p, String key, int missing) {
        return str(p, key).trim().isEmpty() ? missing : num(p, key);
    }

    private static int parse(String s, String key) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail("参数错误：" + key);
        }
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T find(List<T> list, Predicate<T> test) {
        for (T t : list) if (test.test(t)) return t;
        return null;
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> test) {
        return list.stream().filter(test).collect(Collectors.toList());
    }

    private static <T> List<T> newest(List<T> list, Predicate<T> test) {
        List<T> r = filter(list, test);
        Collections.reverse(r);
        return r;
    }

    // Rows [(page-1)*rows, page*rows), empty past the end.
    private static <T> JsonArray page(List<T> list, Map<String, String> p, Function<T, JsonElement> json) {
        int page = Math.max(1, num(p, "page", 1)), rows = Math.max(1, num(p, "rows", 10));
        JsonArray a = new JsonArray();
        for (long i = (long) (page - 1) * rows; i < Math.min(list.size(), (long) page * rows); i++) a.add(json.apply(list.get((int) i)));
        return a;
    }

    private static JsonObject ok(String message, JsonElement info) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1000);
        o.addProperty("message", message);
        o.add("info", info == null ? JsonNull.INSTANCE : info);
        return o;
    }
}
