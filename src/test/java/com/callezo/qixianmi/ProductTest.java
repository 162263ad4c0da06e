package com.callezo.qixianmi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callezo.qixianmi.bean.Cart;
import com.callezo.qixianmi.module.launcher.ImageActivity;
import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.home.product.ProductDetailActivity;
import com.callezo.qixianmi.module.main.my.account.LogInActivity;
import com.callezo.qixianmi.module.main.my.order.confirm.OrderConfirmActivity;
import com.callezo.qixianmi.module.main.my.order.evaluation.EvaluationActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import shopserver.Shop;

import static com.callezo.qixianmi.HomeTest.assertOpens;
import static com.callezo.qixianmi.HomeTest.text;
import static com.callezo.qixianmi.Shopper.*;
import static org.junit.Assert.*;

/** The product page: detail (J15), full-screen image (J16), all reviews (J17), spec and quantity (J18), collect (J19), cart (J20), buy now (J21). */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    private final List<Runnable> undo = new ArrayList<>();

    @Before
    public void setUp() {
        loggedOut();
    }

    @After
    public void tearDown() {
        synchronized (shop()) {
            undo.forEach(Runnable::run);
        }
    }

    // J15: from the home grid, a guest opens a product: pictures, price, spec, review preview, parameters; the cart link.
    @Test
    public void productDetail() {
        reviews(1, "香", "软", "糯");
        MainActivity main = home(null);
        row(main.findViewById(R.id.rvProduct), 0).performClick();
        Activity p = AppHost.startNext();
        AppHost.waitFor(() -> "五常稻花香大米".equals(text(p, R.id.tvProduct)));
        assertEquals("￥69.9", text(p, R.id.tvPrice));
        assertEquals("89.0", text(p, R.id.tvMarket));
        assertEquals("5kg", text(p, R.id.tvSpecification));
        assertEquals(2, ((LinearLayout) p.findViewById(R.id.llImages)).getChildCount());
        RecyclerView preview = p.findViewById(R.id.rvEvaluation);
        AppHost.waitFor(() -> preview.getAdapter() != null);
        assertEquals(List.of("评价人", "糯", "评价人", "软"), AppHost.texts(preview));
        assertEquals(View.GONE, p.findViewById(R.id.llDowntime).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.llCollection).getVisibility());

        p.findViewById(R.id.tv4).performClick();
        assertEquals(View.GONE, p.findViewById(R.id.llImages).getVisibility());
        assertEquals(List.of("产地", "黑龙江五常", "保质期", "12个月"), AppHost.texts(p.findViewById(R.id.llTabs)));
        p.findViewById(R.id.tv3).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.llImages).getVisibility());
        p.findViewById(R.id.llMycar).performClick();
        assertOpens(MainActivity.class, "currentPage", 3, started());
        assertTrue(p.isFinishing());
    }

    // J15 rules: a company account sees the lowest trade price; pre-sale goods hide collect and cart and open buying
    // only inside their window; goods the shop no longer has give its message.
    @Test
    public void productRules() {
        AppHost.logIn(newUser(true).phone, "123456");
        Activity company = product(1, false);
        assertEquals("￥62.0", text(company, R.id.tvPrice));

        Activity open = product(4, false);
        assertEquals(View.GONE, open.findViewById(R.id.llCollection).getVisibility());
        assertEquals(View.GONE, open.findViewById(R.id.tvCart).getVisibility());
        assertTrue(text(open, R.id.tv_downtime).startsWith("预售结束倒计时:"));
        assertEquals("立即购买", text(open, R.id.tvBuy));
        assertTrue(open.findViewById(R.id.tvBuy).isClickable());

        LocalDateTime now = LocalDateTime.now();
        Activity early = product(tempGoods(9201, now.plusDays(1).plusHours(2), now.plusDays(3)).id, false);
        assertTrue(text(early, R.id.tv_downtime), text(early, R.id.tv_downtime).matches("预售开启倒计时:1天[12]小时\\d+分\\d+秒"));
        assertEquals("预售未开启", text(early, R.id.tvBuy));
        assertFalse(early.findViewById(R.id.tvBuy).isClickable());
        Activity late = product(tempGoods(9202, now.minusDays(3), now.minusDays(1)).id, false);
        assertEquals("预售已结束", text(late, R.id.tv_downtime));
        assertEquals("预售已结束", text(late, R.id.tvBuy));
        assertFalse(late.findViewById(R.id.tvBuy).isClickable());

        Intent missing = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("productID", 9299);
        assertEquals("商品不存在", toastOf(() -> Robolectric.buildActivity(ProductDetailActivity.class, missing).setup()));
    }

    // J16: the main image and a picture open full screen, loaded from the shop; the arrow closes it.
    @Test
    public void fullScreenImage() {
        Activity p = product(1, false);
        ((LinearLayout) p.findViewById(R.id.llImages)).getChildAt(1).performClick();
        Intent picture = started();
        assertEquals(AppHost.server().baseUrl() + "img/goods-wuchang-2.png", picture.getStringExtra("imageUrl"));
        p.findViewById(R.id.ivBanner).performClick();
        Activity image = AppHost.startNext();
        assertTrue(image instanceof ImageActivity);
        assertEquals(AppHost.server().baseUrl() + "img/goods-wuchang.png", image.getIntent().getStringExtra("imageUrl"));
        ImageView view = image.findViewById(R.id.pv);
        AppHost.waitFor(() -> view.getDrawable() != null);
        image.findViewById(R.id.ivLeft).performClick();
        assertTrue(image.isFinishing());
    }

    // J17: "see all" lists the product's reviews, newest first, ten to a page; a product without any says so.
    @Test
    public void allReviews() {
        String[] texts = new String[12];
        for (int i = 0; i < 12; i++) texts[i] = "第" + (i + 1) + "条";
        reviews(3, texts);
        Activity p = product(3, false);
        p.findViewById(R.id.tvSeeAll).performClick();
        Activity all = AppHost.startNext();
        assertTrue(all instanceof EvaluationActivity);
        RecyclerView list = all.findViewById(R.id.rvEvaluation);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 10);
        List<String> rows = AppHost.texts(list);
        assertEquals(List.of("评价人", "第12条", "评价人", "第11条"), rows.subList(0, 4));
        all.findViewById(R.id.ivBack).performClick();
        assertTrue(all.isFinishing());

        Activity none = product(tempGoods(9203, LocalDateTime.now().minusDays(1), LocalDateTime.now().plusDays(1)).id, false);
        assertEquals("没有评价", toastOf(() -> {
            none.findViewById(R.id.tvSeeAll).performClick();
            AppHost.startNext();
        }));
    }

    // J18: the spec dialog: the first spec is chosen, another spec shows its prices, the quantity never drops below 1,
    // and with no spec chosen buying opens the dialog again.
    @Test
    public void pickSpecAndQuantity() {
        AppHost.logIn(newUser(false).phone, "123456");
        Activity p = product(1, false);
        p.findViewById(R.id.llSpecification).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(List.of("69.9", "89.0", "商品编号：", "QX0001", "规格", "5kg", "10kg", "25kg", "购买数量", "1", "加入购物车", "立即购买"), dialogTexts(d));
        tag(d, 1);
        assertEquals("10kg", text(p, R.id.tvSpecification));
        assertEquals("129.0", ((TextView) d.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals("168.0", ((TextView) d.findViewById(R.id.tvMarket)).getText().toString());
        d.findViewById(R.id.ivAddition).performClick();
        d.findViewById(R.id.ivAddition).performClick();
        assertEquals("3", ((TextView) d.findViewById(R.id.tvCount)).getText().toString());
        for (int i = 0; i < 3; i++) d.findViewById(R.id.ivSubtraction).performClick();
        assertEquals("1", ((TextView) d.findViewById(R.id.tvCount)).getText().toString());

        tag(d, 1);
        assertEquals(string(R.string.special_specification), text(p, R.id.tvSpecification));
        d.dismiss();
        p.findViewById(R.id.tvBuy).performClick();
        assertTrue(d.isShowing());
        assertNull(started());

        Activity cent = product(2, true);
        cent.findViewById(R.id.llSpecification).performClick();
        Dialog c = ShadowDialog.getLatestDialog();
        assertEquals("9.9", ((TextView) c.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals(View.GONE, c.findViewById(R.id.tvCart).getVisibility());
    }

    // J19: a guest is sent to log in; a user collects the product and collects it again to take it back.
    @Test
    public void collectAndUncollect() {
        Activity guest = product(3, false);
        guest.findViewById(R.id.llCollection).performClick();
        assertEquals(LogInActivity.class.getName(), started().getComponent().getClassName());

        Shop.User u = newUser(false);
        AppHost.logIn(u.phone, u.password);
        Activity p = product(3, false);
        p.findViewById(R.id.llCollection).performClick();
        AppHost.waitFor(() -> collected(u, 3));
        p.findViewById(R.id.llCollection).performClick();
        AppHost.waitFor(() -> !collected(u, 3));
    }

    // J20: a user picks a spec and quantity and adds them to the cart.
    @Test
    public void addToCart() {
        Shop.User u = newUser(false);
        AppHost.logIn(u.phone, u.password);
        Activity p = product(1, false);
        p.findViewById(R.id.llSpecification).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        tag(d, 1);
        d.findViewById(R.id.ivAddition).performClick();
        assertEquals(string(R.string.already_added_to_shopping_cart), toastOf(() -> d.findViewById(R.id.tvCart).performClick()));
        assertFalse(d.isShowing());
        Shop.CartLine line = shop().cart.stream().filter(c -> c.userId == u.id).findFirst().get();
        assertEquals(1, line.goodsId);
        assertEquals(102, line.specId);
        assertEquals(2, line.quantity);
    }

    // J20 rules: a guest is sent to log in; pre-sale goods cannot go in the cart; goods gone from the shop give its message.
    @Test
    public void cartRules() {
        Activity guest = product(1, false);
        guest.findViewById(R.id.tvCart).performClick();
        assertEquals(LogInActivity.class.getName(), started().getComponent().getClassName());

        Shop.User u = newUser(false);
        AppHost.logIn(u.phone, u.password);
        Activity presell = product(4, false);
        presell.findViewById(R.id.llSpecification).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("预售商品无法加入购物车", toastOf(() -> d.findViewById(R.id.tvCart).performClick()));

        Shop.Goods g = tempGoods(9204, LocalDateTime.now().minusDays(1), LocalDateTime.now().plusDays(1));
        g.presell = 0;
        Activity p = product(g.id, false);
        shop().goods.remove(g);
        assertEquals("商品不存在", toastOf(() -> p.findViewById(R.id.tvCart).performClick()));
        assertTrue(shop().cart.stream().noneMatch(c -> c.userId == u.id));
    }

    // J21: a user picks a spec and quantity and buys now: the checkout opens with that one line.
    @Test
    public void buyNow() {
        Activity guest = product(1, false);
        guest.findViewById(R.id.tvBuy).performClick();
        assertEquals(LogInActivity.class.getName(), started().getComponent().getClassName());

        AppHost.logIn(newUser(false).phone, "123456");
        Activity p = product(1, false);
        p.findViewById(R.id.llSpecification).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        tag(d, 2);
        d.findViewById(R.id.ivAddition).performClick();
        d.findViewById(R.id.tvBuy).performClick();
        assertFalse(d.isShowing());
        Activity confirm = AppHost.startNext();
        assertTrue(confirm instanceof OrderConfirmActivity);
        assertFalse(confirm.getIntent().getBooleanExtra("isCent", true));
        List<Cart> carts = new Gson().fromJson(confirm.getIntent().getStringExtra("cartData"), new TypeToken<List<Cart>>() {}.getType());
        assertEquals(1, carts.size());
        assertEquals("103", carts.get(0).getSpecId());
        assertEquals(2, carts.get(0).getQuantity());
        assertEquals("25kg", text(confirm, R.id.tvSpecification));
        assertEquals("2", text(confirm, R.id.tvCount));
        assertEquals("￥598", text(confirm, R.id.tvAmount));
    }

    /** The product page as opened from a list (isCent as from the quiz), once its detail has arrived. */
    private static Activity product(int id, boolean isCent) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra("productID", id).putExtra("isCent", isCent);
        Activity p = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        AppHost.waitFor(() -> text(p, R.id.tvProduct).length() > 0);
        return p;
    }

    /** Taps the spec tag at the position in the dialog. */
    private static void tag(Dialog d, int position) {
        ((TagFlowLayout) d.findViewById(R.id.tfl)).getChildAt(position).performClick();
    }

    private static List<String> dialogTexts(Dialog d) {
        return AppHost.texts(d.getWindow().getDecorView());
    }

    private static boolean collected(Shop.User u, int goodsId) {
        synchronized (shop()) {
            return shop().favourites.stream().anyMatch(f -> f.userId == u.id && f.goodsId == goodsId);
        }
    }

    /** Reviews of the goods by a reviewer, oldest first, as reviewing an order leaves them. */
    private void reviews(int goodsId, String... contents) {
        Shop.User reviewer = newUser(false);
        reviewer.nickName = "评价人";
        synchronized (shop()) {
            for (String content : contents) {
                Shop.Review r = new Shop.Review();
                r.goodsId = goodsId;
                r.userId = reviewer.id;
                r.content = content;
                shop().reviews.add(r);
                undo.add(() -> shop().reviews.remove(r));
            }
        }
    }

    /** Pre-sale goods of this test's own, open in the given window. */
    private Shop.Goods tempGoods(int id, LocalDateTime begin, LocalDateTime end) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        Shop.Goods g = new Shop.Goods();
        g.id = id;
        g.classifyId = 2;
        g.presell = 1;
        g.goodsName = "预售" + id;
        g.beginTime = begin.format(f);
        g.endTime = end.format(f);
        Shop.Spec s = new Shop.Spec();
        s.specId = id * 10;
        s.specValue = "5kg";
        s.price = 99;
        s.discountPrice = s.tradePrice = s.preferentialPrice = 79;
        s.save = 10;
        g.specList.add(s);
        synchronized (shop()) {
            shop().goods.add(g);
        }
        undo.add(() -> shop().goods.remove(g));
        return g;
    }
}
