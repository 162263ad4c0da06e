package com.callezo.qixianmi;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.message.MessageDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import shopserver.Shop;

import static org.junit.Assert.*;

/** J41 the Message tab's system messages and order notices, J42 a message's detail (opened from its row). */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends AppHost {
    private static int notices;

    private static Shop.OrderMessage notice(Shop.User u, String content) {
        Shop.OrderMessage m = new Shop.OrderMessage();
        m.id = 911000 + ++notices;
        m.userId = u.id;
        m.content = content;
        m.createTime = "2025-10-02 09:30:00";
        m.orderNo = "202510020930000" + notices;
        m.goodsName = "五常稻花香大米";
        m.goodsDescript = "当季新米";
        m.spec = "5kg";
        m.goodsNum = 2;
        synchronized (shop()) {
            shop().orderMessages.add(m);
        }
        return m;
    }

    private static List<Shop.Message> newestFirst() {
        synchronized (shop()) {
            List<Shop.Message> all = new ArrayList<>(shop().messages);
            all.sort(Comparator.comparing((Shop.Message m) -> m.releaseTime).reversed());
            return all;
        }
    }

    private static MainActivity messageTab() {
        MainActivity main = main();
        tab(main, 2);
        return main;
    }

    /** On a new Message tab the system list, then the order list, each say this with their only toast. */
    private static void bothListsSay(String text) {
        int before = ShadowToast.shownToastCount();
        MainActivity main = messageTab();
        toast(text);
        main.findViewById(R.id.tv_message_order).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == before + 2);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readSystemMessagesAndOrderNotices() {
        Shop.User u = newUser();
        Shop.OrderMessage shipped = notice(u, "订单已发货");
        for (int i = 0; i < 10; i++) {
            Shop.Message m = new Shop.Message();
            m.id = 912000 + i;
            m.title = "通知" + i;
            m.releaseTime = "2020-01-01 00:00:0" + i;
            added(shop().messages, m);
        }
        shipped.goodsImage = shop().baseUrl + "img/rice.png";
        logIn(u.phone, u.password);
        MainActivity main = messageTab();
        RecyclerView system = main.findViewById(R.id.rv_message_system);
        List<Shop.Message> messages = newestFirst();
        waitFor(() -> rows(system) == Math.min(10, messages.size()));
        Shop.Message newest = messages.get(0);
        assertEquals(Arrays.asList(newest.title, newest.releaseTime, newest.content), texts(row(system, 0)));
        // A pull-up that fails brings nothing; the next one brings the second page.
        loadMoreAfterAFailure(main.findViewById(R.id.srl_message_all), system);
        waitFor(() -> rows(system) == messages.size());

        main.findViewById(R.id.tv_message_order).performClick();
        RecyclerView order = main.findViewById(R.id.rv_message_order);
        waitFor(() -> rows(order) == 1);
        assertEquals(View.GONE, system.getVisibility());
        assertEquals(Arrays.asList("订单已发货", "2025-10-02", "五常稻花香大米", "当季新米", "订单编号：" + shipped.orderNo, "5kg", "x2"),
                texts(row(order, 0)));
        // A newer notice without a picture, shown in the first row's view, shows no picture.
        waitFor(() -> ((ImageView) row(order, 0).findViewById(R.id.ivProduct)).getDrawable() != null);
        notice(u, "订单已签收");
        pull(main.findViewById(R.id.srl_message_all), 200);
        waitFor(() -> rows(order) == 2);
        assertNull(((ImageView) row(order, 0).findViewById(R.id.ivProduct)).getDrawable());
    }

    @Test
    public void openAMessageFromItsRow() {
        Shop.User u = loggedInUser();
        MainActivity main = messageTab();
        RecyclerView system = main.findViewById(R.id.rv_message_system);
        waitFor(() -> rows(system) >= 2);
        Shop.Message first = newestFirst().get(0), second = newestFirst().get(1);
        row(system, 0).performClick();
        MessageDetailActivity detail = (MessageDetailActivity) startNext();
        TextView title = detail.findViewById(R.id.tvTitle);
        waitFor(() -> title.getText().length() > 0);
        assertEquals(Arrays.asList("返回", "消息详情", first.title, first.releaseTime, first.content), screen(detail));
        assertTrue(shop().readMessages.contains(u.id + ":" + first.id));

        // A message withdrawn since the list was loaded.
        synchronized (shop()) {
            shop().messages.remove(second);
        }
        undo(() -> shop().messages.add(second));
        row(system, 1).performClick();
        assertTrue(startNext() instanceof MessageDetailActivity);
        toast("消息不存在");
        // A refusal without a message gets the general failure toast.
        answering("{\"code\":1001}", () -> {
            row(system, 0).performClick();
            startNext();
            toast("添加失败");
        });
    }

    @Test
    public void aGuestIsToldToLogInThenSeesTheListOnceLoggedIn() {
        MainActivity main = messageTab();
        assertEquals("用户未登录", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.tv_message_order).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        // The tab already chosen does not load again.
        main.findViewById(R.id.tv_message_order).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        main.findViewById(R.id.tv_message_system).performClick();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(0, rows(main.findViewById(R.id.rv_message_system)) + rows(main.findViewById(R.id.rv_message_order)));

        // Logged in from the My tab, back on the Message tab: its new view loads the system messages.
        tab(main, 4);
        Shop.User u = newUser();
        logIn(u.phone, u.password);
        tab(main, 2);
        RecyclerView system = main.findViewById(R.id.rv_message_system);
        waitFor(() -> rows(system) == Math.min(10, newestFirst().size()));
        assertEquals(main.getColor(R.color.red), ((TextView) main.findViewById(R.id.tv_message_system)).getCurrentTextColor());
    }

    /**
     * Both lists say why they show nothing: none there for a known user, or the server's refusal of an account it does
     * not know (a refused answer showed nothing before the issue-8 mend of MessageFragment's error branches).
     */
    @Test
    public void emptyOrRefusedListsSaySo() {
        loggedInUser();
        emptied(shop().messages);
        bothListsSay("没有消息");
        closeAll();
        unknownAccount();
        bothListsSay("用户未登录");
    }
}
