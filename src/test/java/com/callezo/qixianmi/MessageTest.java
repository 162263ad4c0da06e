package com.callezo.qixianmi;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.callezo.qixianmi.bean.User;
import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.message.MessageDetailActivity;
import com.callezo.qixianmi.utils.Constants;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import shopserver.Shop;

import static com.callezo.qixianmi.Screens.*;
import static org.junit.Assert.*;

/** J41 the Message tab's system messages and order notices, J42 a message's detail (opened from its row). */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private static int notices;

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        closeAll();
    }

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

    @Test
    public void readSystemMessagesAndOrderNotices() {
        Shop.User u = newUser();
        Shop.OrderMessage shipped = notice(u, "订单已发货");
        AppHost.logIn(u.phone, "123456");
        MainActivity main = messageTab();
        RecyclerView system = main.findViewById(R.id.rv_message_system);
        List<Shop.Message> messages = newestFirst();
        AppHost.waitFor(() -> rows(system) == Math.min(10, messages.size()));
        Shop.Message newest = messages.get(0);
        assertEquals(Arrays.asList(newest.title, newest.releaseTime, newest.content), row(system, 0));

        main.findViewById(R.id.tv_message_order).performClick();
        RecyclerView order = main.findViewById(R.id.rv_message_order);
        AppHost.waitFor(() -> rows(order) == 1);
        assertEquals(View.GONE, system.getVisibility());
        assertEquals(Arrays.asList("订单已发货", "2025-10-02", "五常稻花香大米", "当季新米", "订单编号：" + shipped.orderNo, "5kg", "x2"),
                row(order, 0));
    }

    @Test
    public void openAMessageFromItsRow() {
        Shop.User u = newUser();
        AppHost.logIn(u.phone, "123456");
        MainActivity main = messageTab();
        RecyclerView system = main.findViewById(R.id.rv_message_system);
        AppHost.waitFor(() -> rows(system) >= 2);
        Shop.Message first = newestFirst().get(0), second = newestFirst().get(1);
        rowView(system, 0).performClick();
        MessageDetailActivity detail = next(MessageDetailActivity.class);
        TextView title = detail.findViewById(R.id.tvTitle);
        AppHost.waitFor(() -> title.getText().length() > 0);
        assertEquals(Arrays.asList("返回", "消息详情", first.title, first.releaseTime, first.content), AppHost.texts(detail.getWindow().getDecorView()));
        assertTrue(shop().readMessages.contains(u.id + ":" + first.id));

        // A message withdrawn since the list was loaded.
        synchronized (shop()) {
            shop().messages.remove(second);
        }
        try {
            rowView(system, 1).performClick();
            next(MessageDetailActivity.class);
            AppHost.waitFor(() -> ShadowToast.showedToast("消息不存在"));
        } finally {
            synchronized (shop()) {
                shop().messages.add(second);
            }
        }
    }

    @Test
    public void aGuestIsToldToLogIn() {
        MainActivity main = messageTab();
        assertEquals("用户未登录", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.tv_message_order).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        // The tab already chosen does not load again.
        main.findViewById(R.id.tv_message_order).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, rows(main.findViewById(R.id.rv_message_system)) + rows(main.findViewById(R.id.rv_message_order)));
    }

    @Test
    public void emptyListsSayNoMessages() {
        Shop.User u = newUser();
        AppHost.logIn(u.phone, "123456");
        List<Shop.Message> all;
        synchronized (shop()) {
            all = new ArrayList<>(shop().messages);
            shop().messages.clear();
        }
        try {
            MainActivity main = messageTab();
            AppHost.waitFor(() -> ShadowToast.showedToast("没有消息"));
            main.findViewById(R.id.tv_message_order).performClick();
            AppHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
            assertEquals("没有消息", ShadowToast.getTextOfLatestToast());
        } finally {
            synchronized (shop()) {
                shop().messages.addAll(all);
            }
        }
    }

    /** Fails until the MessageFragment error branches are mended (issue 8): a refused answer showed nothing. */
    @Test
    public void aRefusedAnswerShowsTheServersMessage() {
        // Logged in on the phone with an account the server does not know (so it refuses both lists).
        User gone = new Gson().fromJson("{\"id\":911999,\"username\":\"13911199999\",\"nickName\":\"已注销\"}", User.class);
        Constants.Companion.setLogin(true);
        Constants.Companion.setUser(gone);
        MainActivity main = messageTab();
        AppHost.waitFor(() -> ShadowToast.showedToast("用户未登录"));
        main.findViewById(R.id.tv_message_order).performClick();
        AppHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("用户未登录", ShadowToast.getTextOfLatestToast());
    }
}
