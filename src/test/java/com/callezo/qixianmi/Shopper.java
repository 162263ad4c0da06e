package com.callezo.qixianmi;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.utils.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the shopping tests share: accounts and data set up on the server, the home screen, toasts, started screens. */
final class Shopper {
    private static int phones = 0;

    static Shop shop() {
        return AppHost.server().shop;
    }

    /** Logged out, as a fresh install is (the app's statics outlive a test). */
    static void loggedOut() {
        AppHost.server();
        Constants.Companion.setLogin(false);
        Constants.Companion.setUser(null);
    }

    /** A new account, made as sign-up makes one (invited by the seed user); a company account if asked. */
    static Shop.User newUser(boolean company) {
        String phone;
        do {
            phone = String.format("1772010%04d", ++phones);
        } while (find(phone) != null);
        call("app/registMember", "username", phone, "password", "123456", "code", "1", "inviteCode", "QXM888");
        Shop.User u = find(phone);
        u.isCompany = company ? 1 : 0;
        return u;
    }

    private static Shop.User find(String phone) {
        for (Shop.User u : shop().users) if (u.username.equals(phone)) return u;
        return null;
    }

    /** A default delivery address for the user, as the address book makes one. */
    static void addAddress(Shop.User u) {
        call("app/addDispatch", "userId", String.valueOf(u.id), "provinceId", "33", "cityId", "3302", "countyId", "330203",
                "streetId", "330203001", "username", "张三", "phone", u.phone, "address", "中山西路8号", "isDefault", "1");
    }

    static void call(String path, String... keysAndValues) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) p.put(keysAndValues[i], keysAndValues[i + 1]);
        assertEquals(1000, shop().call(path, p, Map.of()).get("code").getAsInt());
    }

    /** Logs the user in through the app (null: no login step), then starts the app and waits for the home goods. */
    static MainActivity home(Shop.User u) {
        if (u != null) AppHost.logIn(u.phone, u.password);
        MainActivity main = AppHost.launch();
        RecyclerView grid = main.findViewById(R.id.rvProduct);
        AppHost.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        while (started() != null) ; // the permission request is done with
        return main;
    }

    static List<String> screen(android.app.Activity a) {
        return AppHost.texts(a.getWindow().getDecorView());
    }

    /** Runs the action and returns the text of the toast it leads to. */
    static String toastOf(Runnable action) {
        int before = ShadowToast.shownToastCount();
        action.run();
        AppHost.waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen the app asked for last, without starting it. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The screen the app asks for next, once it has asked (answers arrive later), without starting it. */
    static Intent awaitStarted() {
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return started();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The row of a list at a position, after the list has laid it out. */
    static View row(RecyclerView list, int position) {
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Shopper() {
    }
}
