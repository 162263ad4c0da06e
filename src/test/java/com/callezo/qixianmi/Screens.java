package com.callezo.qixianmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import shopserver.Shop;

import static org.robolectric.Shadows.shadowOf;

/**
 * Screens for the job tests, as the system would run them: each activity is started through a
 * controller that is kept, so a test can bring a screen back to the front (pause, resume) and every
 * screen is destroyed when the test ends (its RxBus subscription ends with it, so it cannot answer
 * the events of later tests). Plus the user's gestures the views lack: a tab tap, a pull, a pick.
 */
final class Screens {
    private static final List<ActivityController<?>> open = new ArrayList<>();
    private static int ids;

    /** Logged out, with the shop server running; call from @Before. */
    static void reset() {
        AppHost.server();
        Constants.Companion.setLogin(false);
        Constants.Companion.setUser(null);
    }

    /** Destroys the screens of the test; call from @After. */
    static void closeAll() {
        List<ActivityController<?>> all = new ArrayList<>(open);
        open.clear();
        for (int i = all.size() - 1; i >= 0; i--) all.get(i).pause().stop().destroy();
        Screens.reset();
    }

    static Shop shop() {
        return AppHost.server().shop;
    }

    /** A user of the shop's own (password 123456), known only to the server until logged in. */
    static Shop.User newUser() {
        Shop.User u = new Shop.User();
        u.id = 911000 + ++ids;
        u.username = u.phone = "139111" + String.format("%05d", ids);
        u.password = "123456";
        u.nickName = "测试用户" + ids;
        u.inviteCode = "T11" + ids;
        synchronized (shop()) {
            shop().users.add(u);
        }
        return u;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        open.add(c);
        return c.setup().get();
    }

    /** The main screen, once the home tab has its goods (so leaving it answers no late request). */
    static MainActivity main() {
        MainActivity main = start(MainActivity.class, null);
        AppHost.waitFor(() -> rows(main.findViewById(R.id.rvProduct)) > 0);
        return main;
    }

    /** The screen the app asked for, of the given type (requests for other screens are passed over). */
    static <T extends Activity> T next(Class<T> type) {
        return start(type, nextIntent(type));
    }

    static Intent nextIntent(Class<? extends Activity> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AppHost.waitFor(() -> {
            Intent i;
            while ((i = app.peekNextStartedActivity()) != null && !i.getComponent().getClassName().equals(type.getName())) {
                app.getNextStartedActivity();
            }
            return i != null;
        });
        return app.getNextStartedActivity();
    }

    /** The screen comes to the front again (the one above it finished). */
    static void back(Activity a) {
        for (ActivityController<?> c : open) if (c.get() == a) c.pause().resume();
        AppHost.waitFor(() -> true);
    }

    /** The user taps the tab (Robolectric's TabHost draws no tab bar: the tap's effect, as TabWidget gives it). */
    static void tab(MainActivity main, int index) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        AppHost.waitFor(() -> true);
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
        AppHost.waitFor(() -> !rv.canScrollVertically(1));
        pull(refreshLayout, -200);
    }

    static int rows(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** The texts of the list's row at the position, as shown (scrolled to). */
    static List<String> row(RecyclerView rv, int position) {
        return AppHost.texts(rowView(rv, position));
    }

    static View rowView(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        AppHost.waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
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
            AppHost.waitFor(() -> {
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
        AppHost.waitFor(() -> true);
    }

    private Screens() {
    }
}
