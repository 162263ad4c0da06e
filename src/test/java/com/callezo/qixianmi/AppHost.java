package com.callezo.qixianmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.callezo.qixianmi.bean.User;
import com.callezo.qixianmi.module.launcher.LauncherActivity;
import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.account.LogInActivity;
import com.callezo.qixianmi.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import shopserver.Shop;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part, as Android would: starts the activities the app asks for, answers permission requests. And
 * what the tests share (they extend it): the shop server's stand-in and data made on it, the user's gestures, what
 * the user sees. Each test starts logged out, as on a fresh install; every screen it opened is closed when it ends
 * (its RxBus subscription ends with it, so it cannot answer the events of later tests), and the data it changed
 * for itself is put back.
 */
public class AppHost {
    /** A courier address's region: 浙江省宁波市海曙区鼓楼街道. */
    static final int[] NINGBO = {33, 3302, 330203, 330203001};
    private static ShopServer server;
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    private static final List<Runnable> undo = new ArrayList<>();
    private static long phones = 14700000000L + System.nanoTime() % 90000000L;
    private static int toastsChecked, tempGoods;

    @Before
    public void startFresh() {
        loggedOut();
        toastsChecked = 0;
    }

    @After
    public void endTest() {
        closeAll();
        synchronized (shop()) {
            for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
        }
        undo.clear();
        tempGoods = 0;
    }

    // ---- the shop server's stand-in ----

    /** The shop server's stand-in, started once on loopback, with the app's base URL pointed at it. */
    public static synchronized ShopServer server() {
        if (server == null) {
            server = ShopServer.start(0);
            System.setProperty("qixianmi.baseUrl", server.baseUrl());
        }
        return server;
    }

    static Shop shop() {
        return server().shop;
    }

    /** Runs after the test, to put back what it changed on the server for itself. */
    static void undo(Runnable action) {
        undo.add(action);
    }

    /** Adds the item to one of the shop's lists for the test; it is taken out again after. */
    static <T> T added(List<T> list, T item) {
        synchronized (shop()) {
            list.add(item);
        }
        undo(() -> list.remove(item));
        return item;
    }

    /** Empties one of the shop's lists for the test; it is filled again after. */
    static <T> void emptied(List<T> list) {
        synchronized (shop()) {
            List<T> all = new ArrayList<>(list);
            list.clear();
            undo(() -> list.addAll(all));
        }
    }

    /** Logged in on the phone with an account the server does not know (so it refuses the account's calls). */
    static void unknownAccount() {
        loggedOut();
        Constants.Companion.setLogin(true);
        Constants.Companion.setUser(new Gson().fromJson("{\"id\":911999,\"username\":\"13911199999\",\"nickName\":\"已注销\"}", User.class));
    }

    /** One of the stand-in's calls, made directly; fails unless it answers 1000. */
    static JsonObject call(String path, Object... pairs) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) p.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        JsonObject answer = shop().call(path, p, Map.of());
        assertEquals(path + " " + answer, 1000, answer.get("code").getAsInt());
        return answer;
    }

    /** A phone number the shop does not know yet. */
    static String newPhone() {
        String phone;
        do {
            phone = String.valueOf(++phones);
        } while (user(phone) != null);
        return phone;
    }

    static Shop.User user(String phone) {
        synchronized (shop()) {
            return shop().users.stream().filter(u -> u.username.equals(phone)).findFirst().orElse(null);
        }
    }

    /** A new account, made as sign-up makes one (password 123456, invited by the seed user), known only to the server. */
    static Shop.User newUser() {
        String phone = newPhone();
        call("app/registMember", "username", phone, "password", "123456", "code", "1", "inviteCode", "QXM888");
        return user(phone);
    }

    /** A new account, logged in through the app's login screen. */
    static Shop.User loggedInUser() {
        return loggedInUser(0);
    }

    /** A new company account (it sees and pays trade prices), logged in through the app's login screen. */
    static Shop.User loggedInCompany() {
        Shop.User u = newUser();
        u.isCompany = 1;
        logIn(u.phone, u.password);
        return u;
    }

    /** A new account with this balance, logged in through the app's login screen. */
    static Shop.User loggedInUser(double balance) {
        Shop.User u = newUser();
        u.balance = balance;
        logIn(u.phone, u.password);
        return u;
    }

    /** An address the user saved before, in the region given (province, city, county, street ids). */
    static int address(Shop.User u, int[] region, String name, String phone, String line, boolean isDefault) {
        return call("app/addDispatch", "userId", u.id, "provinceId", region[0], "cityId", region[1], "countyId", region[2], "streetId", region[3],
                "username", name, "phone", phone, "address", line, "isDefault", isDefault ? 1 : 0).getAsJsonObject("info").get("id").getAsInt();
    }

    static int cartLine(Shop.User u, int goodsId, int specId, int quantity) {
        return call("app/addCart", "userId", u.id, "goodsId", goodsId, "specId", specId, "quantity", quantity).getAsJsonObject("info").get("id").getAsInt();
    }

    /** An unpaid courier order of one line. */
    static int order(Shop.User u, int address, int goodsId, int specId, int quantity) {
        return call("app/addOrderInfo", "userId", u.id, "isPickup", 0, "dispatchId", address, "goodsIds", goodsId,
                "specIds", specId, "quantitys", quantity, "type", 0).getAsJsonObject("info").get("id").getAsInt();
    }

    static Shop.Order order(int id) {
        for (Shop.Order o : shop().orders) if (o.id == id) return o;
        return null;
    }

    static void payByBalance(Shop.User u, int order) {
        call("app/toPay", "userId", u.id, "orderId", order, "type", 3, "isBalance", 1);
    }

    /** The staff's call that ships a paid order. */
    static void ship(int order) {
        call("staff/shipOrder", "orderId", order);
    }

    /** Pre-sale goods of the test's own (5kg, 79.0 for 99.0, 10 in stock), open in the given window, listed before the shop's. */
    static Shop.Goods presell(int id, String name, LocalDateTime begin, LocalDateTime end) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        Shop.Goods g = new Shop.Goods();
        g.id = id;
        g.classifyId = 1;
        g.presell = 1;
        g.goodsName = name;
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
            shop().goods.add(tempGoods++, g);
        }
        undo(() -> shop().goods.remove(g));
        return g;
    }

    // ---- the app's screens, as the system runs them ----

    /**
     * Runs the action with the shop server out of reach: the requests it starts fail as with no network (the app's
     * client is built per request, with the proxy selector of that moment: a closed port on loopback).
     */
    static void offline(Runnable action) {
        try (ServerSocket closed = new ServerSocket(0)) {
            closed.close();
            through(new InetSocketAddress("127.0.0.1", closed.getLocalPort()), action);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the action with every request of the app answered by this JSON instead of the shop's stand-in. */
    static void answering(String json, Runnable action) {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, json.getBytes().length);
            x.getResponseBody().write(json.getBytes());
            x.close();
        });
        server.start();
        try {
            through(server.getAddress(), action);
        } finally {
            server.stop(0);
        }
    }

    /** Runs the action with the app's requests sent to the proxy at this address. */
    private static void through(InetSocketAddress proxy, Runnable action) {
        ProxySelector online = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, proxy));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            action.run();
        } finally {
            ProxySelector.setDefault(online);
        }
    }

    /** Logged out, as a fresh install is (the app's statics outlive a test), with the shop server running. */
    static void loggedOut() {
        server();
        Constants.Companion.setLogin(false);
        Constants.Companion.setUser(null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** Runs the main looper until the condition holds (answers arrive from other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen through a controller that is kept, so that it can come to the front again and be closed at the end. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        opened.add(c);
        return c.setup().get();
    }

    /** Closes the screens the test opened, the last first. */
    static void closeAll() {
        List<ActivityController<?>> all = new ArrayList<>(opened);
        opened.clear();
        for (int i = all.size() - 1; i >= 0; i--) all.get(i).close();
    }

    /** The screen comes to the front again (the ones opened over it finished). */
    static void back(Activity a) {
        for (ActivityController<?> c : opened) if (c.get() == a) c.pause().stop().restart().start().resume();
        waitFor(() -> true);
    }

    /** The screen the app asked for last, without starting it; null if it asked for none. */
    static Intent started() {
        waitFor(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The screen the app asks for next, once it has asked (answers arrive later), without starting it. */
    static Intent nextIntent() {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the activity that the app asks for next, as the system would. */
    public static Activity startNext() {
        Intent intent = nextIntent();
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Intent assertOpens(Class<?> screen, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void assertOpens(Class<?> screen, String key, int value, Intent intent) {
        assertEquals(value, assertOpens(screen, intent).getIntExtra(key, -1));
    }

    /** From the launcher intent through the splash and the permission step to the main screen with its goods. */
    public static MainActivity launch() {
        server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LauncherActivity.class.getName());
        open(LauncherActivity.class, launcher);
        Activity permissions = startNext();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        MainActivity main = homeShown((MainActivity) startNext());
        while (started() != null) ; // the permission request is done with
        return main;
    }

    /** The main screen, once the home tab has its goods (so leaving it answers no late request). */
    static MainActivity main() {
        return homeShown(open(MainActivity.class, null));
    }

    private static MainActivity homeShown(MainActivity main) {
        waitFor(() -> rows(main.findViewById(R.id.rvProduct)) > 0);
        return main;
    }

    /**
     * The user taps the tab (0 home, 1 news, 2 messages, 3 cart, 4 my) and sees its page. Robolectric's TabHost wires
     * no tab clicks: the tap's effect, as TabWidget gives it.
     */
    static View tab(MainActivity main, int index) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        waitFor(() -> {
            Fragment page = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(index));
            return page != null && page.getView() != null;
        });
        return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(index)).getView();
    }

    /** The user taps the row of the My tab and sees the screen it opens. */
    static Activity fromMyTab(int rowId) {
        tab(main(), 4).findViewById(rowId).performClick();
        return startNext();
    }

    /** Logs in through the app's own login screen, as a user would. */
    public static void logIn(String phone, String password) {
        LogInActivity login = open(LogInActivity.class, null);
        type(login, R.id.etPhone, phone);
        type(login, R.id.etPassword, password);
        tap(login, R.id.tvLogIn);
        waitFor(login::isFinishing);
    }

    // ---- the user's gestures ----

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A finger drags over the view by dy (down: refresh; up: load more). */
    static void pull(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float y = dy < 0 ? v.getHeight() - 10 : 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, y + dy, 0));
    }

    /** Scrolls the list to its end and pulls up there, as a user asks for more. */
    static void loadMore(View refreshLayout, RecyclerView rv) {
        rv.scrollToPosition(rows(rv) - 1);
        waitFor(() -> !rv.canScrollVertically(1));
        pull(refreshLayout, -200);
    }

    /** A load-more that fails as with no network (it ends its indicator and adds no row), then one that goes through. */
    static void loadMoreAfterAFailure(SmartRefreshLayout refreshLayout, RecyclerView rv) {
        int shown = rows(rv);
        offline(() -> loadMore(refreshLayout, rv));
        waitFor(() -> refreshLayout.getState() == RefreshState.None);
        assertEquals(shown, rows(rv));
        loadMore(refreshLayout, rv);
    }

    /** The labels of the picker dialog on screen. */
    static List<String> choices(AlertDialog d) {
        ListAdapter a = d.getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }

    /** Opens the picker behind the row (again until its list has loaded), chooses the label and confirms. */
    static void pick(Activity a, int rowId, String label) {
        try {
            waitFor(() -> {
                a.findViewById(rowId).performClick();
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                if (choices(d).contains(label)) return true;
                d.dismiss();
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError("the picker offers no " + label + ", only " + choices(ShadowAlertDialog.getLatestAlertDialog()));
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(choices(d).indexOf(label));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /**
     * Taps the button and waits for the toast with the message; given more steps, types the value into the field and
     * taps again, and so on (each input check in turn): steps are message, field id, value, ..., the last message.
     */
    static void tapToast(Activity a, int button, Object... steps) {
        for (int i = 0; i < steps.length; i += 3) {
            tap(a, button);
            toast((String) steps[i]);
            if (i + 2 < steps.length) type(a, (Integer) steps[i + 1], (String) steps[i + 2]);
        }
    }

    // ---- what the user sees ----

    /** The texts a user sees on the screen. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static List<String> screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The picture resource the view shows (0 for none). */
    static int icon(ImageView view) {
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static int rows(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Row n of a list, scrolled into view. */
    static View row(RecyclerView list, int n) {
        waitFor(() -> rows(list) > n);
        list.scrollToPosition(n);
        waitFor(() -> list.findViewHolderForAdapterPosition(n) != null);
        return list.findViewHolderForAdapterPosition(n).itemView;
    }

    /** Waits for a toast with this text, shown after the one this last waited for. */
    static void toast(String text) {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        waitFor(() -> {
            for (int i = toastsChecked; i < shown.size(); i++) {
                if (text.equals(ReflectionHelpers.getField(Shadow.extract(shown.get(i)), "text"))) {
                    toastsChecked = i + 1;
                    return true;
                }
            }
            return false;
        });
    }

    /** The toasts shown so far are not waited for any more. */
    static void forgetToasts() {
        toastsChecked = ShadowToast.shownToastCount();
    }

    /** Runs the action and returns the text of the toast it leads to. */
    static String toastOf(Runnable action) {
        int before = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > before);
        toastsChecked = ShadowToast.shownToastCount();
        return ShadowToast.getTextOfLatestToast();
    }

    protected AppHost() {
    }
}
