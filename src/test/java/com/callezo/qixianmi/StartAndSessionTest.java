/*
 * Each test opens the app through AppHost and checks the login flags and user held in Constants
 * and the default shared preferences under "isLogin" and "userData". A restart is imitated by
 * clearing the in-memory login and launching MainActivity again while the stored preferences stay.
 * The server-side Shop is reached directly, so a test can change a user or the published app
 * version and watch the app react. setUp records the served version and clears recorded alert
 * dialogs, and tearDown writes the version back, because tests change it in place.
 */
package com.callezo.qixianmi;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.home.HomeFragment;
import com.callezo.qixianmi.module.main.my.settings.SettingsActivity;
import com.callezo.qixianmi.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import shopserver.Shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J01 start, J02 staying logged in across restarts, J03 the update check. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSessionTest extends AppHost {
    /**
     * Kept so that tearDown restores the version on the same Shop object that setUp read it from.
     */
    private Shop shop;
    private String serverVersion;

    @Before
    public void setUp() {
        shop = shop();
        serverVersion = shop.appVersion.version;
        // Clears earlier alert dialogs, so getLatestAlertDialog returns null until this test shows
        // one; the settings test asserts exactly that.
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        shop.appVersion.version = serverVersion;
    }

    private static SharedPreferences prefs() {
        // The store the tests seed and inspect under "isLogin" and "userData".
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * A depth-first walk in child order, so labels come out left to right in tab order; any view
     * with id tvTab is cast to TextView.
     */
    private static void tabLabels(View view, List<String> out) {
        if (view.getId() == R.id.tvTab) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tabLabels(((ViewGroup) view).getChildAt(i), out);
        }
    }

    // ---- J01 ----

    @Test
    public void startIntoMainScreen() {
        MainActivity main = launch();
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        List<String> labels = new ArrayList<>();
        tabLabels(tabs, labels);
        assertEquals(Arrays.asList("首页", "资讯", "消息", "购物车", "我的"), labels);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        assertTrue(shown instanceof HomeFragment && shown.isVisible());
        assertFalse(Constants.Companion.isLogin());
    }

    // ---- J02 ----

    @Test
    public void staysLoggedInAcrossRestart() {
        Shop.User u = loggedInUser();
        // The new nickname exists only on the server, so seeing it later proves the restored
        // session refreshed itself from there. The shop's lock is held, as the document's other
        // shop helpers do.
        synchronized (shop) {
            u.nickName = "改过的昵称";
        }
        // The process ends: memory is lost, the stored preferences stay.
        Constants.Companion.setLogin(false);
        // Clearing both values imitates losing the process's memory.
        Constants.Companion.setUser(null);
        main();
        assertTrue(Constants.Companion.isLogin());
        assertEquals(u.id, Constants.Companion.getUser().getId());
        // The refresh runs asynchronously, so the test polls until the changed nickname arrives.
        waitFor(() -> "改过的昵称".equals(Constants.Companion.getUser().getNickName()));
        assertTrue(prefs().getString("userData", "").contains("改过的昵称"));
    }

    @Test
    public void restoreOfBrokenOrUnknownSession() {
        // commit writes synchronously, so the malformed JSON is stored before main() reads it.
        prefs().edit().putBoolean("isLogin", true).putString("userData", "{broken").commit();
        main();
        assertFalse(Constants.Companion.isLogin());
        assertNull(Constants.Companion.getUser());
        // The defaults, true and null, make these checks prove the keys were rewritten as false
        // and "", not removed.
        assertFalse(prefs().getBoolean("isLogin", true));
        assertEquals("", prefs().getString("userData", null));
        closeAll();
        // A stored account the server no longer knows: its answer is shown, the stored login stays.
        prefs().edit().putBoolean("isLogin", true).putString("userData", "{\"id\":99999999,\"username\":\"14700000000\"}").commit();
        main();
        toast("用户未登录");
        // The unknown-user answer leaves the stored login in place, unlike the unreadable data
        // above.
        assertTrue(Constants.Companion.isLogin());
        assertEquals(99999999, Constants.Companion.getUser().getId());
    }

    // ---- J03 ----

    @Test
    public void newerVersionOfferedAtStartAndDownloaded() throws Exception {
        // The shop's staff publish version 1.1.
        Shop.AppVersion served = shop.appVersion;
        // Puts the original AppVersion object back once the test ends, since publishing replaces
        // what the shop serves.
        undo(() -> shop.appVersion = served);
        byte[] apk = "安装包 1.1".getBytes(StandardCharsets.UTF_8);
        assertEquals(1000, shop.call("staff/publishVersion", Map.of("version", "1.1", "desc", "新米上架提醒"), Map.of("file", apk))
                .get("code").getAsInt());
        // Drops the uploaded package, so later tests do not see a 1.1 download.
        undo(() -> shop.downloads.remove("qixianmi-1.1.apk"));

        MainActivity main = main();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The title joins the label and the version with a tab.
        assertEquals("新版本\t1.1", shadowOf(offer).getTitle().toString());
        assertEquals("新米上架提醒", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File file = new File(main.getExternalFilesDir(null), "qixianmi-1.1.apk");
        // The download runs in the background; waiting for the full length before reading keeps
        // the byte comparison from seeing a partial file.
        waitFor(() -> file.length() == apk.length);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void checkFromSettingsWhenUpToDate() {
        // "0.9" is treated as not newer, so settings reports the app as current and offers no
        // dialog.
        shop.appVersion.version = "0.9";
        main();
        SettingsActivity settings = open(SettingsActivity.class, null);
        tapToast(settings, R.id.rlUpdate, "已是最新版本");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Versions of another number of parts are always offered, even an older one.
        shop.appVersion.version = "0.9.9";
        // The same settings screen is reused, and a second tap asks the server again for the
        // changed version.
        settings.findViewById(R.id.rlUpdate).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("新版本\t0.9.9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
