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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.util.List;

import shopserver.Shop;

import static org.junit.Assert.*;

/** The product page: detail (J15), full-screen image (J16), all reviews (J17), spec and quantity (J18), collect (J19), cart (J20), buy now (J21). */
@RunWith(RobolectricTestRunner.class)
public class ProductTest extends AppHost {

    // J15: from the home grid, a guest opens a product: pictures, price, spec, review preview, parameters; the cart link.
    @Test
    public void productDetail() {
        reviews(1, "香", "软", "糯");
        MainActivity main = launch();
        row(main.findViewById(R.id.rvProduct), 0).performClick();
        Activity p = startNext();
        waitFor(() -> "五常稻花香大米".equals(text(p, R.id.tvProduct)));
        assertEquals("￥69.9", text(p, R.id.tvPrice));
        assertEquals("89.0", text(p, R.id.tvMarket));
        assertEquals("5kg", text(p, R.id.tvSpecification));
        assertEquals(2, ((LinearLayout) p.findViewById(R.id.llImages)).getChildCount());
        RecyclerView preview = p.findViewById(R.id.rvEvaluation);
        waitFor(() -> preview.getAdapter() != null);
        assertEquals(List.of("评价人", "糯", "评价人", "软"), texts(preview));
        assertEquals(View.GONE, p.findViewById(R.id.llDowntime).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.llCollection).getVisibility());

        p.findViewById(R.id.tv4).performClick();
        assertEquals(View.GONE, p.findViewById(R.id.llImages).getVisibility());
        assertEquals(List.of("产地", "黑龙江五常", "保质期", "12个月"), texts(p.findViewById(R.id.llTabs)));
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
        loggedInCompany();
        Activity company = product(1, false);
        assertEquals("￥62.0", text(company, R.id.tvPrice));

        Activity open = product(4, false);
        assertEquals(View.GONE, open.findViewById(R.id.llCollection).getVisibility());
        assertEquals(View.GONE, open.findViewById(R.id.tvCart).getVisibility());
        assertTrue(text(open, R.id.tv_downtime).startsWith("预售结束倒计时:"));
        assertEquals("立即购买", text(open, R.id.tvBuy));
        assertTrue(open.findViewById(R.id.tvBuy).isClickable());

        LocalDateTime now = LocalDateTime.now();
        Activity early = product(presell(9201, "预售9201", now.plusDays(1).plusHours(2), now.plusDays(3)).id, false);
        assertTrue(text(early, R.id.tv_downtime), text(early, R.id.tv_downtime).matches("预售开启倒计时:1天[12]小时\\d+分\\d+秒"));
        assertEquals("预售未开启", text(early, R.id.tvBuy));
        assertFalse(early.findViewById(R.id.tvBuy).isClickable());
        specs(early).findViewById(R.id.tvBuy).performClick();
        assertNull(started());
        Activity late = product(presell(9202, "预售9202", now.minusDays(3), now.minusDays(1)).id, false);
        assertEquals("预售已结束", text(late, R.id.tv_downtime));
        assertEquals("预售已结束", text(late, R.id.tvBuy));
        assertFalse(late.findViewById(R.id.tvBuy).isClickable());

        Intent missing = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("productID", 9299);
        assertEquals("商品不存在", toastOf(() -> open(ProductDetailActivity.class, missing)));

        // Goods without a spec have no spec dialog: the row does nothing and buying asks for a spec.
        Shop.Goods bare = presell(9203, "无规格", now.minusDays(1), now.plusDays(1));
        bare.presell = 0;
        bare.specList.clear();
        Activity none = product(bare.id, false);
        none.findViewById(R.id.llSpecification).performClick();
        assertEquals(string(R.string.hint_enter_choose_specification), toastOf(() -> none.findViewById(R.id.tvBuy).performClick()));
    }

    // J16: the main image and a picture open full screen, loaded from the shop; the arrow closes it.
    @Test
    public void fullScreenImage() {
        Activity p = product(1, false);
        ((LinearLayout) p.findViewById(R.id.llImages)).getChildAt(1).performClick();
        Intent picture = started();
        assertEquals(server().baseUrl() + "img/goods-wuchang-2.png", picture.getStringExtra("imageUrl"));
        p.findViewById(R.id.ivBanner).performClick();
        Activity image = startNext();
        assertTrue(image instanceof ImageActivity);
        assertEquals(server().baseUrl() + "img/goods-wuchang.png", image.getIntent().getStringExtra("imageUrl"));
        ImageView view = image.findViewById(R.id.pv);
        waitFor(() -> view.getDrawable() != null);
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
        Activity all = startNext();
        assertTrue(all instanceof EvaluationActivity);
        RecyclerView list = all.findViewById(R.id.rvEvaluation);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        List<String> rows = texts(list);
        assertEquals(List.of("评价人", "第12条", "评价人", "第11条"), rows.subList(0, 4));
        all.findViewById(R.id.ivBack).performClick();
        assertTrue(all.isFinishing());

        Activity none = product(presell(9203, "预售9203", LocalDateTime.now().minusDays(1), LocalDateTime.now().plusDays(1)).id, false);
        assertEquals("没有评价", toastOf(() -> {
            none.findViewById(R.id.tvSeeAll).performClick();
            startNext();
        }));
    }

    // J18: the spec dialog: the first spec is chosen, another spec shows its prices, the quantity never drops below 1,
    // and with no spec chosen buying opens the dialog again.
    @Test
    public void pickSpecAndQuantity() {
        loggedInUser();
        Activity p = product(1, false);
        Dialog d = specs(p);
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
        Dialog c = specs(cent);
        assertEquals("9.9", ((TextView) c.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals(View.GONE, c.findViewById(R.id.tvCart).getVisibility());
    }

    // J19: a guest is sent to log in; a user collects the product and collects it again to take it back.
    @Test
    public void collectAndUncollect() {
        Activity guest = product(3, false);
        guest.findViewById(R.id.llCollection).performClick();
        assertOpens(LogInActivity.class, started());

        Shop.User u = loggedInUser();
        Activity p = product(3, false);
        p.findViewById(R.id.llCollection).performClick();
        waitFor(() -> collected(u, 3));
        p.findViewById(R.id.llCollection).performClick();
        waitFor(() -> !collected(u, 3));
    }

    // J20: a user picks a spec and quantity and adds them to the cart.
    @Test
    public void addToCart() {
        Shop.User u = loggedInUser();
        Dialog d = twoOf(1);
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
        assertOpens(LogInActivity.class, started());

        Shop.User u = loggedInUser();
        Activity presell = product(4, false);
        Dialog d = specs(presell);
        assertEquals("预售商品无法加入购物车", toastOf(() -> d.findViewById(R.id.tvCart).performClick()));

        Shop.Goods g = presell(9204, "预售9204", LocalDateTime.now().minusDays(1), LocalDateTime.now().plusDays(1));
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
        assertOpens(LogInActivity.class, started());

        loggedInUser();
        Dialog d = twoOf(2);
        d.findViewById(R.id.tvBuy).performClick();
        assertFalse(d.isShowing());
        Activity confirm = startNext();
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
        Activity p = open(ProductDetailActivity.class, intent);
        waitFor(() -> text(p, R.id.tvProduct).length() > 0);
        return p;
    }

    /** Opens the spec dialog of the product page. */
    private static Dialog specs(Activity p) {
        p.findViewById(R.id.llSpecification).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Goods 1, with the spec at the position and a quantity of 2 chosen in its spec dialog. */
    private static Dialog twoOf(int spec) {
        Dialog d = specs(product(1, false));
        tag(d, spec);
        d.findViewById(R.id.ivAddition).performClick();
        return d;
    }

    /** Taps the spec tag at the position in the dialog. */
    private static void tag(Dialog d, int position) {
        ((TagFlowLayout) d.findViewById(R.id.tfl)).getChildAt(position).performClick();
    }

    private static List<String> dialogTexts(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    private static boolean collected(Shop.User u, int goodsId) {
        synchronized (shop()) {
            return shop().favourites.stream().anyMatch(f -> f.userId == u.id && f.goodsId == goodsId);
        }
    }

    /** Reviews of the goods by a reviewer, oldest first, as reviewing an order leaves them. */
    private void reviews(int goodsId, String... contents) {
        Shop.User reviewer = newUser();
        reviewer.nickName = "评价人";
        for (String content : contents) {
            Shop.Review r = new Shop.Review();
            r.goodsId = goodsId;
            r.userId = reviewer.id;
            r.content = content;
            added(shop().reviews, r);
        }
    }
}
