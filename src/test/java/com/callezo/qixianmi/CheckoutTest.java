/*
 * Checks the order confirm screen, the address or pickup-store chooser, and the pay screen against
 * the in-process shop server. Each test starts from a logged-in user with a balance of 500 and one
 * saved address. Tests open the confirm screen directly with a one-line JSON cart, or reach it
 * through the cart tab. Freight and totals are awaited on screen, then checked against the last
 * order stored for the user. Goods come from the shop's own goods 1, so prices match the server:
 * one 5kg bag is 69.9 + 6 freight = 75.9.
 */
package com.callezo.qixianmi;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.address.AdrAdapter;
import com.callezo.qixianmi.module.main.my.address.ChooseAddressActivity;
import com.callezo.qixianmi.module.main.my.order.confirm.OrderConfirmActivity;
import com.callezo.qixianmi.module.main.my.order.pay.OrderPayActivity;
import com.callezo.qixianmi.module.main.my.wallet.WalletActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J27 confirm the order, J28 choose an address or a pickup store, J29 pay. Goods 1: spec 101 5kg 69.9 (freight 6 each), spec 103 25kg 299 (no freight). */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends AppHost {
    /**
     * Its balance and flags are changed in place by some tests, which then log in again.
     */
    private Shop.User user;

    @Before
    public void setUp() {
        user = loggedInUser(500);
        address(user, NINGBO, "张三", "13912345678", "中山西路张三", true);
    }

    /** The confirm screen as buy-now opens it (J21): one line of goods 1, not from the cart. */
    private OrderConfirmActivity buyNow(int specId, int quantity) {
        // Every field is copied from the shop's own goods and spec, so the screen's prices agree
        // with what the server charges on submit. specId goes in as a string and quantity as a
        // number.
        Shop.Goods g = shop().goods.get(0);
        Shop.Spec s = g.specList.stream().filter(x -> x.specId == specId).findFirst().get();
        JsonObject c = new JsonObject();
        c.addProperty("specId", String.valueOf(specId));
        c.addProperty("goods_image", "");
        c.addProperty("quantity", quantity);
        c.addProperty("goodsId", g.id);
        c.addProperty("price", s.price);
        c.addProperty("trade_price", s.tradePrice);
        c.addProperty("discount_price", s.discountPrice);
        c.addProperty("save", s.save);
        c.addProperty("goods_descript", g.goodsDescript);
        // An id of 0 marks the line as not taken from the cart.
        c.addProperty("id", 0);
        c.addProperty("spec_value", s.specValue);
        c.addProperty("goodsName", g.goodsName);
        c.addProperty("preferential_price", s.preferentialPrice);
        c.addProperty("presell", g.presell);
        JsonArray lines = new JsonArray();
        lines.add(c);
        return open(OrderConfirmActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderConfirmActivity.class)
                .putExtra("cartData", lines.toString()));
    }

    private static void freight(OrderConfirmActivity confirm, String shown) {
        // Waits for the freight label, since freight comes back from the server after the screen
        // opens or the count changes.
        waitFor(() -> text(confirm, R.id.tvFreight).equals("（含运费：￥" + shown + "）"));
    }

    private Shop.Order lastOrder() {
        synchronized (shop()) {
            Shop.Order last = null;
            // Scans all orders and keeps the last one of this user in list order; null when the
            // user has none.
            for (Shop.Order o : shop().orders) if (o.account_id == user.id) last = o;
            return last;
        }
    }

    /** The choice of address or pickup store, opened from the confirm screen. */
    private static ChooseAddressActivity chooser(OrderConfirmActivity confirm) {
        confirm.findViewById(R.id.llAddress).performClick();
        // Clicking the address block starts the chooser as the next activity.
        return (ChooseAddressActivity) startNext();
    }

    /** An unpaid order of one 5kg bag of goods 1 (75.9 with freight), to another address. */
    private int unpaidOrder() {
        // The second address is not the default one, so the default address set up earlier is not
        // used here.
        return order(user, address(user, NINGBO, "赵六", "13900003333", "中山西路赵六", false), 1, 101, 1);
    }

    private OrderPayActivity payScreen(int order) {
        // The amount extra is the stored order's total_money, the same value the confirm screen
        // passes on.
        return open(OrderPayActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderPayActivity.class)
                .putExtra("orderID", order).putExtra("amount", order(order).total_money));
    }

    @Test
    public void confirmOrder_showsAddressFreightAndTotal_andSubmits() {
        OrderConfirmActivity confirm = buyNow(101, 1);
        // Buying one bag of spec 101 gives freight 6.0 and 69.9 + 6 = 75.9 in all.
        freight(confirm, "6.0");
        assertEquals("张三", text(confirm, R.id.tvName));
        // The phone number is shown with its middle digits masked.
        assertEquals("139*****678", text(confirm, R.id.tvPhone));
        assertEquals("浙江省宁波市海曙区中山西路张三", text(confirm, R.id.tvAddress));
        assertEquals("￥69.9", text(confirm, R.id.tvAmount));
        assertEquals("￥75.9", text(confirm, R.id.tvAmount1));
        ((EditText) confirm.findViewById(R.id.etRemark)).setText("放门口");
        confirm.findViewById(R.id.tvSubmit).performClick();
        OrderPayActivity pay = (OrderPayActivity) startNext();
        toast("提交成功");
        // Submitting opens the pay screen and closes the confirm screen.
        assertTrue(confirm.isFinishing());
        Shop.Order order = lastOrder();
        assertEquals(order.id, pay.getIntent().getIntExtra("orderID", -1));
        assertEquals(75.9, pay.getIntent().getDoubleExtra("amount", 0), 0.001);
        // Order state 0, one item, send type 0 for delivery, freight 6, total 75.9, and the remark
        // and receiver name as entered.
        assertEquals(List.of(0, 1, 0, 6.0, 75.9, "放门口", "张三"), List.of(order.order_state, order.goods_count, order.send_type, order.freight,
                order.total_money, order.remark, order.orderShip.userName));
    }

    // Fails until the merge of the issue-8 mend: getFreight sends the quantity the screen opened with.
    @Test
    public void quantityStepper_retotalsAndRecomputesFreight_neverBelowOne() {
        OrderConfirmActivity confirm = buyNow(101, 1);
        freight(confirm, "6.0");
        // One tap at a time: each tap asks for the freight anew, and answers may cross.
        confirm.findViewById(R.id.tvAdd).performClick();
        // Each added bag adds 6.0 freight. At 3 bags the goods are 209.7 and freight 18.0, 227.7
        // in all.
        freight(confirm, "12.0");
        confirm.findViewById(R.id.tvAdd).performClick();
        assertEquals("3", text(confirm, R.id.tvCount));
        assertEquals("￥209.7", text(confirm, R.id.tvAmount));
        freight(confirm, "18.0");
        assertEquals("￥227.7", text(confirm, R.id.tvAmount1));
        confirm.findViewById(R.id.tvReduce).performClick();
        freight(confirm, "12.0");
        confirm.findViewById(R.id.tvReduce).performClick();
        freight(confirm, "6.0");
        // A third reduce at count 1 leaves the count at 1 and freight at 6.0.
        confirm.findViewById(R.id.tvReduce).performClick();
        assertEquals("1", text(confirm, R.id.tvCount));
        freight(confirm, "6.0");
        confirm.findViewById(R.id.tvAdd).performClick();
        freight(confirm, "12.0");
        confirm.findViewById(R.id.tvSubmit).performClick();
        startNext();
        // Submitted at 2 bags: 139.8 + 12 = 151.8.
        assertEquals(List.of(2, 151.8), List.of(lastOrder().goods_count, lastOrder().total_money));
    }

    @Test
    public void freeFreight_offersBatchDelivery_andSendsTheChoice() {
        OrderConfirmActivity confirm = buyNow(103, 1);
        // Spec 103 has no freight, which is when the batch delivery option appears.
        freight(confirm, "0.0");
        waitFor(() -> confirm.findViewById(R.id.llShipTimes).getVisibility() == View.VISIBLE);
        assertEquals("是否选择分批配送（为了保证大米新鲜度，我们将分为3次配送）", text(confirm, R.id.tvShipTimes));
        confirm.findViewById(R.id.ivShipTimes).performClick();
        confirm.findViewById(R.id.tvSubmit).performClick();
        startNext();
        // The toggle was clicked before submitting, so the order records batch delivery.
        assertEquals(1, lastOrder().isYuntime);

        // From the cart, two free-freight lines: the split weighs each line's own count (25kg + 4 × 5kg).
        Shop.Spec pearl = shop().goods.get(1).specList.get(0);
        // The pearl spec's freight is changed on the shared shop object; undo registers putting it
        // back after the test.
        double was = pearl.freight;
        pearl.freight = 0;
        undo(() -> pearl.freight = was);
        cartLine(user, 1, 103, 1);
        cartLine(user, 2, 201, 4);
        MainActivity main = main();
        row(tab(main, 3).findViewById(R.id.rvCart), 1);
        main.findViewById(R.id.cbAll).performClick();
        main.findViewById(R.id.tvSubmit).performClick();
        OrderConfirmActivity cart = (OrderConfirmActivity) startNext();
        waitFor(() -> cart.findViewById(R.id.llShipTimes).getVisibility() == View.VISIBLE);
        // Batches follow the total weight of the free-freight lines, each counted with its own
        // quantity: 25kg + 4 × 5kg = 45kg gives 5 batches, where 25kg alone gave 3.
        assertEquals("是否选择分批配送（为了保证大米新鲜度，我们将分为5次配送）", text(cart, R.id.tvShipTimes));
    }

    @Test
    public void noAddress_submitDoesNothing() {
        synchronized (shop()) {
            // With all of the user's addresses removed, the confirm screen has none to show.
            shop().addresses.removeIf(a -> a.userId == user.id);
        }
        OrderConfirmActivity confirm = buyNow(101, 1);
        waitFor(() -> true);
        assertEquals("选择收货地址", text(confirm, R.id.tvChoose));
        confirm.findViewById(R.id.tvSubmit).performClick();
        // Submitting without an address starts no screen and stores no order.
        assertNull(started());
        assertEquals(null, lastOrder());
    }

    @Test
    public void submitRefused_showsTheServersMessage() {
        OrderConfirmActivity confirm = buyNow(101, 1000);
        // 1000 bags give freight 1000 × 6.0, but the server refuses the order, so the confirm
        // screen stays open and no order is stored.
        freight(confirm, "6000.0");
        tapToast(confirm, R.id.tvSubmit, "五常稻花香大米 库存不足");
        assertFalse(confirm.isFinishing());
        assertEquals(null, lastOrder());
    }

    @Test
    public void chooseAddress_switchesTheDeliveryAddress() {
        address(user, NINGBO, "李四", "13800001111", "中山西路李四", false);
        OrderConfirmActivity confirm = buyNow(101, 1);
        freight(confirm, "6.0");
        ChooseAddressActivity choose = chooser(confirm);
        RecyclerView list = choose.findViewById(R.id.rvAddress);
        // Row 1 is the added second address, so the default one is in row 0.
        assertEquals(List.of("李四", "13800001111", "浙江省宁波市海曙区鼓楼街道中山西路李四", "默认地址", "编辑", "删除"), texts(row(list, 1)));
        row(list, 1).findViewById(R.id.llParent).performClick();
        // Choosing a row closes the chooser and switches the receiver on the confirm screen.
        waitFor(() -> choose.isFinishing() && text(confirm, R.id.tvName).equals("李四"));
        assertEquals("138*****111", text(confirm, R.id.tvPhone));
        confirm.findViewById(R.id.tvSubmit).performClick();
        startNext();
        assertEquals("李四", lastOrder().orderShip.userName);
    }

    @Test
    public void pickupStore_hasNoFreight_andNeedsNameAndPhone() {
        OrderConfirmActivity confirm = buyNow(101, 1);
        freight(confirm, "6.0");
        ChooseAddressActivity choose = chooser(confirm);
        RecyclerView list = choose.findViewById(R.id.rvAddress);
        row(list, 0);
        // The second tab switches the list to pickup stores, with its own adapter.
        choose.findViewById(R.id.tv1).performClick();
        waitFor(() -> list.getAdapter() instanceof AdrAdapter);
        TextView store = row(list, 0).findViewById(R.id.tvTitle);
        assertEquals("浙江省宁波市海曙区中山西路1号 鲜米海曙店", store.getText().toString());
        store.performClick();
        // Picking a store closes the chooser and sets pickup, which drops freight to 0.0.
        waitFor(() -> choose.isFinishing() && text(confirm, R.id.tvPickup).equals("自提"));
        assertEquals("浙江省宁波市海曙区中山西路1号 鲜米海曙店", text(confirm, R.id.tvChoose));
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.llPickUpInfo).getVisibility());
        freight(confirm, "0.0");
        assertEquals("￥69.9", text(confirm, R.id.tvAmount1));
        // A pickup has no freight: a change of count asks the server for none.
        confirm.findViewById(R.id.tvAdd).performClick();
        // Each bag adds only 69.9. No message with the dispatch id 900001 shows up in the log.
        assertEquals("￥139.8", text(confirm, R.id.tvAmount1));
        confirm.findViewById(R.id.tvReduce).performClick();
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> String.valueOf(l.msg).contains("dispatchId=900001")));
        ((EditText) confirm.findViewById(R.id.etSendName)).setText("王五");
        // A name alone is refused: both name and phone are needed for pickup.
        tapToast(confirm, R.id.tvSubmit, "请输入完整的自提信息!");
        ((EditText) confirm.findViewById(R.id.etSendPhone)).setText("13700002222");
        confirm.findViewById(R.id.tvSubmit).performClick();
        startNext();
        Shop.Order order = lastOrder();
        // Send type 1 for pickup, no freight, 69.9 in all, and the pickup name and phone as the
        // order's receiver.
        assertEquals(List.of(1, 0.0, 69.9, "王五", "13700002222"), List.of(order.send_type, order.freight, order.total_money,
                order.orderShip.userName, order.orderShip.telephone));
    }

    @Test
    public void chooseAddress_deleteRowsUntilNoneLeft() {
        address(user, NINGBO, "李四", "13800001111", "中山西路李四", false);
        ChooseAddressActivity choose = chooser(buyNow(101, 1));
        RecyclerView list = choose.findViewById(R.id.rvAddress);
        // Row 1 is the added address; deleting it leaves the default one in row 0.
        row(list, 1).findViewById(R.id.llDelete).performClick();
        toast("删除成功");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("张三", text(choose, R.id.tvName));
        forgetToasts();
        row(list, 0).findViewById(R.id.llDelete).performClick();
        // Deleting the last address reports that none is left, and the user has no address in the
        // shop.
        toast("没有地址");
        assertTrue(shop().addresses.stream().noneMatch(a -> a.userId == user.id));
        // Back on the screen, the store tab keeps its list.
        choose.findViewById(R.id.tv1).performClick();
        waitFor(() -> rows(list) > 0);
        back(choose);
        // After going back, the list still uses the store adapter and refills.
        assertTrue(list.getAdapter() instanceof AdrAdapter);
        waitFor(() -> rows(list) > 0);
    }

    @Test
    public void payByBalance_lowersTheBalance_paysTheOrder_andRecordsIt() {
        int order = unpaidOrder();
        OrderPayActivity pay = payScreen(order);
        // Paying with the balance is ready to go: 500 covers 75.9.
        assertEquals("余额：500.0", text(pay, R.id.tvBalance));
        assertEquals("您需支付75.9（含运费）", text(pay, R.id.tvAmount));
        tapToast(pay, R.id.tvPay, "订单支付成功");
        assertTrue(pay.isFinishing());
        // 500 - 75.9 = 424.1. The order then has state 1, pay type 3 and 75.9 paid in advance.
        assertEquals(424.1, user.balance, 0.001);
        assertEquals(List.of(1, 3, 75.9), List.of(order(order).order_state, order(order).pay_type, order(order).advance_money));
        WalletActivity wallet = open(WalletActivity.class, null);
        // The wallet's newest record is the 75.9 payment.
        assertEquals(List.of("支出", "鲜米币", "-75.9"), texts(row(wallet.findViewById(R.id.rvRecord), 0)).subList(0, 3));
    }

    @Test
    public void payChecks_balanceShortOrNoMethod_sendNothing() {
        user.balance = 10;
        logIn(user.username, "123456");
        int order = unpaidOrder();
        OrderPayActivity pay = payScreen(order);
        // A balance of 10 cannot cover 75.9, so paying is refused. The first click on the balance
        // row turns it off, leaving no method. The second turns it on again as a part payment:
        // 75.9 - 10 = 65.9 still to pay.
        tapToast(pay, R.id.tvPay, "余额不足，请选择支付方式");
        pay.findViewById(R.id.llBalance).performClick();
        assertEquals("您需支付：￥75.9（含运费）", text(pay, R.id.tvAmount));
        tapToast(pay, R.id.tvPay, "请选择支付方式");
        pay.findViewById(R.id.llBalance).performClick();
        assertEquals("余额抵扣：￥10.0 您需支付：￥65.9（含运费）", text(pay, R.id.tvAmount));
        // Nothing was paid: the order is still state 0 and the balance is still 10.
        assertEquals(List.of(0, 10.0), List.of(order(order).order_state, user.balance));
    }

    // Fails until the merge of the issue-8 mend: tapping the chosen method again greys the other icon.
    @Test
    public void payMethodIcons_followTheChoice() {
        OrderPayActivity pay = payScreen(unpaidOrder());
        ImageView wechat = pay.findViewById(R.id.ivWechat), alipay = pay.findViewById(R.id.ivAlipay);
        pay.findViewById(R.id.llWechat).performClick();
        // Choosing one method greys the other. Tapping the chosen method again leaves both grey.
        assertEquals(List.of(R.mipmap.ic_selected, R.mipmap.ic_unselected), List.of(icon(wechat), icon(alipay)));
        pay.findViewById(R.id.llAlipay).performClick();
        assertEquals(List.of(R.mipmap.ic_unselected, R.mipmap.ic_selected), List.of(icon(wechat), icon(alipay)));
        pay.findViewById(R.id.llAlipay).performClick();
        assertEquals(List.of(R.mipmap.ic_unselected, R.mipmap.ic_unselected), List.of(icon(wechat), icon(alipay)));
        pay.findViewById(R.id.llWechat).performClick();
        pay.findViewById(R.id.llWechat).performClick();
        assertEquals(List.of(R.mipmap.ic_unselected, R.mipmap.ic_unselected), List.of(icon(wechat), icon(alipay)));
    }

    // The real SDKs answer: Alipay's PayTask gives a status other than 9000, WeChat (not installed here) refuses sendReq.
    @Test
    public void alipayAndWechat_leaveTheOrderUnpaid() {
        int order = unpaidOrder();
        OrderPayActivity pay = payScreen(order);
        // Turning the balance off leaves only the external methods to pay with.
        pay.findViewById(R.id.llBalance).performClick();
        pay.findViewById(R.id.llWechat).performClick();
        pay.findViewById(R.id.tvPay).performClick();
        // The WeChat request fails at sendReq.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> String.valueOf(l.msg).startsWith("sendReq failed")));
        pay.findViewById(R.id.llAlipay).performClick();
        pay.findViewById(R.id.tvPay).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The Alipay SDK's result is not fixed, so any of its failure toasts is accepted. The
        // order stays unpaid and the balance stays at 500.
        assertTrue(ShadowToast.getTextOfLatestToast(), List.of("正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态", "订单支付失败",
                "重复请求", "取消支付", "支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态", "其它支付错误").contains(ShadowToast.getTextOfLatestToast()));
        assertFalse(pay.isFinishing());
        assertEquals(List.of(0, 500.0), List.of(order(order).order_state, user.balance));
    }

    @Test
    public void payingAPaidOrder_showsTheServersMessage() {
        int order = unpaidOrder();
        OrderPayActivity pay = payScreen(order);
        // The order is paid on the server behind the open pay screen, so the screen's own payment
        // is refused and it stays open.
        payByBalance(user, order);
        tapToast(pay, R.id.tvPay, "订单不是待支付状态");
        assertFalse(pay.isFinishing());
    }
}
