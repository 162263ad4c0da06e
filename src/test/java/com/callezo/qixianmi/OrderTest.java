/*
 * Checks the "my orders" screens under Robolectric: the lists by state, the order detail, cancel,
 * refund, confirm receipt and review. Before each test, setUp logs in one user with an address and
 * builds four one-unit orders, leaving one unpaid, one paid, one shipped and one confirmed as
 * received. Tests open screens through Intents carrying a status or an orderID, wait until the
 * rows or the order number appear, tap row or detail buttons, and then check the toasts and the
 * order's state in the shop. The row helper assumes single-product orders when it skips to the
 * total and buttons.
 */
package com.callezo.qixianmi;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.callezo.qixianmi.module.main.my.order.OrderActivity;
import com.callezo.qixianmi.module.main.my.order.OrderDetailActivity;
import com.callezo.qixianmi.module.main.my.order.evaluation.EvaluationActivity;
import com.callezo.qixianmi.module.main.my.order.evaluation.EvaluationAddActivity;
import com.callezo.qixianmi.module.main.my.order.pay.OrderPayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.util.List;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J30–J35: my orders. One order in each state: unpaid millet (33.0), paid rice 5kg (75.9), shipped pearl rice (51.8), received rice 10kg (139.0). */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppHost {
    private Shop.User user;
    /**
     * Order ids set in setUp, one for each state the screens filter on.
     */
    private int unpaid, paid, shipped, received;

    @Before
    public void setUp() {
        user = loggedInUser(500);
        int home = address(user, NINGBO, "张三", "13912345678", "中山西路张三", true);
        // Each order is one unit. The paid, shipped and received orders are paid by balance, two
        // of them are shipped, and the last is confirmed through app/confirm, so the four ids
        // cover four states in creation order.
        unpaid = order(user, home, 3, 301, 1);
        paid = order(user, home, 1, 101, 1);
        payByBalance(user, paid);
        shipped = order(user, home, 2, 201, 1);
        payByBalance(user, shipped);
        ship(shipped);
        received = order(user, home, 1, 102, 1);
        payByBalance(user, received);
        ship(received);
        call("app/confirm", "userId", user.id, "orderId", received);
    }

    /** My orders in the state, once they show this many rows. */
    private OrderActivity orders(int status, int count) {
        // In these tests the status extra 0, 1, 2 and 3 lists the unpaid, paid, shipped and
        // received orders, and -1 lists all of them.
        OrderActivity screen = open(OrderActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("status", status));
        waitFor(() -> rows(screen.findViewById(R.id.rvOrder)) == count);
        return screen;
    }

    private OrderDetailActivity detail(int order) {
        OrderDetailActivity detail = open(OrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("orderID", order));
        waitFor(() -> !text(detail, R.id.tvOrderNumber).isEmpty());
        return detail;
    }

    /** The buttons a row shows, after its products and total. */
    private static List<String> row(OrderActivity screen, int n, int count) {
        RecyclerView list = screen.findViewById(R.id.rvOrder);
        // The adapter's count is awaited, so the row read below belongs to a list of exactly this
        // size.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        List<String> texts = texts(row(list, n));
        // Skips the order label and six product texts. For the unpaid row, "订单" is at index 0, so
        // the sublist starts at index 7 with "共1件商品 合计￥33.0". This holds only for one-product
        // rows.
        return texts.subList(texts.indexOf("订单") + 7, texts.size());
    }

    private static void tap(OrderActivity screen, int row, int id) {
        // The button is looked up inside the given row, so the same id can be tapped on different
        // orders.
        row(screen.findViewById(R.id.rvOrder), row).findViewById(id).performClick();
    }

    /** Ten rows shown; a load-more that fails ends its indicator, and the next one brings the page that failed. */
    private static void loadMoreAfterAFailure(Activity screen, int listId, int all) {
        RecyclerView list = screen.findViewById(listId);
        waitFor(() -> rows(list) == 10);
        // After the failed load-more, the list must reach the full count, proving that the failed
        // page was asked for again.
        loadMoreAfterAFailure(screen.findViewById(R.id.srl), list);
        waitFor(() -> rows(list) == all);
    }

    private int state(int order) {
        // Reads the state from the shop and not from the screen.
        return order(order).order_state;
    }

    @Test
    public void ordersByState_fromMyTab() {
        // Tab 4 is the My tab. Its ll0 opens the list of all orders.
        View my = tab(main(), 4);
        my.findViewById(R.id.ll0).performClick();
        OrderActivity screen = (OrderActivity) startNext();
        RecyclerView list = screen.findViewById(R.id.rvOrder);
        // The all-orders list is newest first: received, shipped, paid, unpaid, the reverse of the
        // order in setUp. Each state offers its own buttons.
        assertEquals(List.of("共1件商品 合计￥139.0", "去评价"), row(screen, 0, 4));
        assertEquals(List.of("共1件商品 合计￥51.8", "确认收货"), row(screen, 1, 4));
        assertEquals(List.of("共1件商品 合计￥75.9", "退款"), row(screen, 2, 4));
        assertEquals(List.of("订单", "有机小米", "山西黄小米，熬粥香浓", "1kg", "28.0", "35.0", "x1", "共1件商品 合计￥33.0", "取消订单", "去付款"),
                texts(row(list, 3)));
        // tv2 and tv4 switch the open screen to the paid and received lists, each with one row.
        screen.findViewById(R.id.tv2).performClick();
        assertEquals(List.of("共1件商品 合计￥75.9", "退款"), row(screen, 0, 1));
        screen.findViewById(R.id.tv4).performClick();
        assertEquals(List.of("共1件商品 合计￥139.0", "去评价"), row(screen, 0, 1));
        my.findViewById(R.id.ll1).performClick();
        OrderActivity unpaidTab = (OrderActivity) startNext();
        assertEquals(List.of("共1件商品 合计￥33.0", "取消订单", "去付款"), row(unpaidTab, 0, 1));
        tap(unpaidTab, 0, R.id.tv4);
        OrderPayActivity pay = (OrderPayActivity) startNext();
        // The pay screen receives the order id and its total, 33.0.
        assertEquals(List.of(unpaid, 33.0), List.of(pay.getIntent().getIntExtra("orderID", -1), pay.getIntent().getDoubleExtra("amount", 0)));
    }

    // Fails until the merge of the issue-8 mend: the product row is looked up in item_order_product.
    @Test
    public void orderDetail_showsTheOrder_andCopiesItsNumber() {
        OrderActivity screen = orders(1, 1);
        // Tapping the row's llParent opens that order's detail.
        tap(screen, 0, R.id.llParent);
        OrderDetailActivity detail = (OrderDetailActivity) startNext();
        waitFor(() -> !text(detail, R.id.tvOrderNumber).isEmpty());
        Shop.Order order = order(paid);
        // The phone shows only its first three and last three digits.
        assertEquals(List.of("待发货", "张三", "139*****678", "浙江省宁波市海曙区鼓楼街道中山西路张三"), List.of(text(detail, R.id.tvState),
                text(detail, R.id.tvName), text(detail, R.id.tvPhone), text(detail, R.id.tvAddress)));
        assertEquals(List.of("五常稻花香大米", "5kg", "69.9", "89.0", "x1"), texts(detail.findViewById(R.id.llProducts)));
        // Goods 69.9 plus freight 6.0 make 75.9. The balance covered all of it, so the amount left
        // to pay is ￥0.0.
        assertEquals(List.of("￥69.9", "- ￥75.9", "￥6.0", "￥75.9", "￥0.0", order.order_number, "在线方式"), List.of(text(detail, R.id.tvAmount),
                text(detail, R.id.tvBalance), text(detail, R.id.tvFreight), text(detail, R.id.tvAmount1), text(detail, R.id.tvAmount2),
                text(detail, R.id.tvOrderNumber), text(detail, R.id.tvPayment)));
        tapToast(detail, R.id.tvCopy, "内容已复制");
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts exactly the order number on the clipboard.
        assertEquals(order.order_number, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // Fails until the merge of the issue-8 mend (the product row's layout, and cancel shown for an unpaid order).
    @Test
    public void orderDetail_actionsFollowTheState() {
        OrderDetailActivity detail = detail(unpaid);
        assertEquals("待支付", text(detail, R.id.tvState));
        detail.findViewById(R.id.tv4).performClick();
        // For an unpaid order, tv4 opens payment for the same order.
        assertEquals(unpaid, startNext().getIntent().getIntExtra("orderID", -1));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv3).getVisibility());
        tapToast(detail, R.id.tv3, "取消订单成功");
        // Cancelling from the detail changes the order's state in the shop to CANCELLED.
        assertEquals(Shop.CANCELLED, state(unpaid));

        detail = detail(paid);
        tapToast(detail, R.id.tv3, "退款成功");
        assertEquals(Shop.REFUNDED, state(paid));

        OrderDetailActivity shippedDetail = detail(shipped);
        assertEquals("待收货", text(shippedDetail, R.id.tvState));
        shippedDetail.findViewById(R.id.tv4).performClick();
        // Confirming receipt turns the state into "待评价" on the same screen, and tv3 is relabelled
        // "去评价".
        waitFor(() -> text(shippedDetail, R.id.tvState).equals("待评价"));
        assertEquals("去评价", text(shippedDetail, R.id.tv3));
        shippedDetail.findViewById(R.id.tv3).performClick();
        Intent review = startNext().getIntent();
        // The review screen gets the order and the product that order contains.
        assertEquals(List.of(shipped, 2), List.of(review.getIntExtra("orderID", -1), review.getIntExtra("productID", -1)));
    }

    @Test
    public void cancel_releasesTheStock_andReloads() {
        // Cancelling the one-unit order must raise this stock by exactly one.
        int stock = shop().goods.get(2).specList.get(0).save;
        OrderActivity screen = orders(0, 1);
        tap(screen, 0, R.id.tv3);
        toast("取消订单成功");
        // The unpaid list reloads after the cancel and is now empty.
        toast("没有订单");
        assertEquals(Shop.CANCELLED, state(unpaid));
        assertEquals(stock + 1, shop().goods.get(2).specList.get(0).save);
    }

    @Test
    public void refund_returnsTheBalance_unlessAlreadyShipped() {
        // A second paid order is made before the screen loads and shipped only afterwards, so row
        // 0 still offers a refund the server must refuse.
        int late = order(user, order(paid).address_id, 1, 101, 1);
        payByBalance(user, late);
        double before = user.balance;
        OrderActivity screen = orders(1, 2);
        ship(late);
        tap(screen, 0, R.id.tv3);
        toast("只能退款已支付未发货的订单");
        assertEquals(Shop.SHIPPED, state(late));
        tap(screen, 1, R.id.tv3);
        toast("退款成功");
        assertEquals(Shop.REFUNDED, state(paid));
        // Only the paid order's 75.9 returns to the balance. The refused refund adds nothing.
        assertEquals(before + 75.9, user.balance, 0.001);
        // After the reload neither order is paid any more, so the list empties.
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.rvOrder)).getAdapter().getItemCount() == 0);
    }

    @Test
    public void confirmReceipt_afterShipping() {
        OrderActivity screen = orders(2, 1);
        assertEquals(List.of("共1件商品 合计￥51.8", "确认收货"), row(screen, 0, 1));
        tap(screen, 0, R.id.tv4);
        // Once confirmed, the shipped list reloads empty.
        toast("没有订单");
        assertEquals(Shop.RECEIVED, state(shipped));
    }

    @Test
    public void review_withStarsAndText_completesTheOrder_once() {
        OrderActivity screen = orders(3, 1);
        tap(screen, 0, R.id.tv3);
        EvaluationAddActivity review = (EvaluationAddActivity) startNext();
        ((RatingBar) review.findViewById(R.id.rb)).setRating(4);
        ((EditText) review.findViewById(R.id.etReview)).setText("米香软糯");
        tapToast(review, R.id.tvRelease, "提交成功");
        assertTrue(review.isFinishing());
        Shop.Review saved = shop().reviews.get(shop().reviews.size() - 1);
        // The saved review carries the received order's product, the user, the order, four stars
        // and the text.
        assertEquals(List.of(1, user.id, received, 4, "米香软糯"), List.of(saved.goodsId, saved.userId, saved.orderId, saved.level, saved.content));
        assertEquals(Shop.DONE, state(received));
        EvaluationAddActivity again = open(EvaluationAddActivity.class, review.getIntent());
        tapToast(again, R.id.tvRelease, "该订单不能评价");
        // A second review of the same order, sent with the same Intent, is refused and the screen
        // stays open.
        assertFalse(again.isFinishing());
    }

    // Twelve orders, then twelve reviews of one product.
    @Test
    public void failedLoadMore_bringsThatPageNext() {
        // Eight more plus the four from setUp make twelve orders: ten on the first page and two on
        // the next.
        for (int i = 0; i < 8; i++) order(user, order(paid).address_id, 2, 201, 1);
        loadMoreAfterAFailure(orders(-1, 10), R.id.rvOrder, 12);
        // A goods item of the test's own, so the review list holds only the twelve reviews added
        // here.
        int goods = presell(9301, "预售9301", LocalDateTime.now().minusDays(1), LocalDateTime.now().plusDays(1)).id;
        for (int i = 0; i < 12; i++) {
            Shop.Review r = new Shop.Review();
            r.goodsId = goods;
            r.userId = user.id;
            added(shop().reviews, r);
        }
        loadMoreAfterAFailure(open(EvaluationActivity.class, new Intent(RuntimeEnvironment.getApplication(), EvaluationActivity.class)
                .putExtra("productID", goods)), R.id.rvEvaluation, 12);
    }
}
