package com.callezo.qixianmi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.utils.Constants;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The shopping tests' set-up: a new shopper of their own, data made on the shop's stand-in, and the screens they open (closed after each test, so no screen of one test hears the RxBus posts of the next). */
final class Checkout {
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    private static long phone = 15900000000L + (System.nanoTime() / 1000) % 10000000;

    static Shop shop() {
        return AppHost.server().shop;
    }

    /** One of the stand-in's calls, made directly; fails unless it answers 1000. */
    static JsonObject ok(String path, Object... pairs) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) p.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        JsonObject answer = shop().call(path, p, Map.of());
        assertEquals(path + " " + answer, 1000, answer.get("code").getAsInt());
        return answer;
    }

    /** Signs up a new shopper with this balance and logs in through the app. */
    static Shop.User newUser(double balance) {
        String name;
        JsonObject answer;
        do {
            name = String.valueOf(++phone);
            answer = shop().call("app/registMember", Map.of("username", name, "password", "123456", "code", "1", "inviteCode", "QXM888"), Map.of());
        } while (answer.get("code").getAsInt() != 1000);
        Shop.User user = null;
        for (Shop.User u : shop().users) if (u.username.equals(name)) user = u;
        user.balance = balance;
        Constants.Companion.setLogin(false);
        Constants.Companion.setUser(null);
        AppHost.logIn(name, "123456");
        return user;
    }

    static int cartLine(Shop.User u, int goodsId, int specId, int quantity) {
        return ok("app/addCart", "userId", u.id, "goodsId", goodsId, "specId", specId, "quantity", quantity).getAsJsonObject("info").get("id").getAsInt();
    }

    /** A courier address in 浙江省宁波市海曙区鼓楼街道. */
    static int address(Shop.User u, String name, String phone, boolean isDefault) {
        return ok("app/addDispatch", "userId", u.id, "provinceId", 33, "cityId", 3302, "countyId", 330203, "streetId", 330203001,
                "username", name, "phone", phone, "address", "中山西路" + name, "isDefault", isDefault ? 1 : 0).getAsJsonObject("info").get("id").getAsInt();
    }

    /** An unpaid courier order of one line. */
    static int order(Shop.User u, int address, int goodsId, int specId, int quantity) {
        return ok("app/addOrderInfo", "userId", u.id, "isPickup", 0, "dispatchId", address, "goodsIds", goodsId,
                "specIds", specId, "quantitys", quantity, "type", 0).getAsJsonObject("info").get("id").getAsInt();
    }

    static void payByBalance(Shop.User u, int order) {
        ok("app/toPay", "userId", u.id, "orderId", order, "type", 3, "isBalance", 1);
    }

    /** The staff's call that ships a paid order. */
    static void ship(int order) {
        ok("staff/shipOrder", "orderId", order);
    }

    static Shop.Order order(int id) {
        for (Shop.Order o : shop().orders) if (o.id == id) return o;
        return null;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Opens the screen the app last asked for, as the system would. */
    static Activity next() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static boolean nothingStarted() {
        AppHost.waitFor(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null;
    }

    /** The main screen on a tab (3 cart, 4 my), switched as a tap on it does (Robolectric's TabHost wires no tab clicks). */
    static MainActivity main(int tab) {
        MainActivity main = open(MainActivity.class, null);
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        AppHost.waitFor(() -> true);
        return main;
    }

    /** Row n of a list, scrolled into view. */
    static View row(RecyclerView list, int n) {
        AppHost.waitFor(() -> list.getAdapter().getItemCount() > n);
        list.scrollToPosition(n);
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(n) != null);
        return list.findViewHolderForAdapterPosition(n).itemView;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for a toast with this text (shown since the test began, or since ShadowToast.reset()). */
    static void toast(String text) {
        AppHost.waitFor(() -> ShadowToast.showedToast(text));
    }

    static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).destroy();
        opened.clear();
    }

    private Checkout() {
    }
}
