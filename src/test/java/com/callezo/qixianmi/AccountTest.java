package com.callezo.qixianmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.account.AgreementActivity;
import com.callezo.qixianmi.module.main.my.account.ForgetActivity;
import com.callezo.qixianmi.module.main.my.account.LogInActivity;
import com.callezo.qixianmi.module.main.my.account.PasswordActivity;
import com.callezo.qixianmi.module.main.my.account.SignUpActivity;
import com.callezo.qixianmi.module.main.my.settings.SettingsActivity;
import com.callezo.qixianmi.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J04-J09: log in, sign up, reset and change the password, log out, the agreement. Also the helpers of StartAndSessionTest and MyTabTest. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final AtomicLong phones = new AtomicLong(10000000L + System.nanoTime() % 80000000L);
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    // ---- helpers ----

    /** Every test starts logged out, as on a fresh install. */
    static void freshInstall() {
        AppHost.server();
        Constants.Companion.setLogin(false);
        Constants.Companion.setUser(null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        ShadowToast.reset();
    }

    /** Ends every activity the test opened. */
    static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).close();
        opened.clear();
    }

    /** A new account made through the server's sign-up call (unique phone, password 123456, invited by QXM888). */
    static Shop.User newUser() {
        String phone = "147" + phones.incrementAndGet();
        Map<String, String> p = new HashMap<>();
        p.put("username", phone);
        p.put("password", "123456");
        p.put("code", "1234");
        p.put("inviteCode", "QXM888");
        Shop shop = AppHost.server().shop;
        assertEquals(1000, shop.call("app/registMember", p, new HashMap<>()).get("code").getAsInt());
        synchronized (shop) {
            return shop.users.stream().filter(u -> u.username.equals(phone)).findFirst().get();
        }
    }

    /** A new account, logged in through the app's login screen. */
    static Shop.User loggedInUser() {
        Shop.User u = newUser();
        AppHost.logIn(u.username, u.password);
        return u;
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(c);
        return c;
    }

    /** Turns to the My tab (as its tab in the tab bar does) and gives its view. */
    static View myTab(MainActivity main) {
        // Robolectric's TabHost stand-in keeps the tab indicators out of the TabWidget, so the tab is set as its click would.
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(4);
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("4") != null
                && main.getSupportFragmentManager().findFragmentByTag("4").getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("4").getView();
    }

    /** The user comes back to the main screen from the screens opened over it. */
    static void backTo(ActivityController<MainActivity> main) {
        main.pause().stop().restart().start().resume();
        AppHost.waitFor(() -> true);
    }

    /** The screen the app asked for last. */
    static Intent nextIntent() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the screen the app asked for last, as the system would. */
    static Activity next() {
        Intent intent = nextIntent();
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for a toast with this text, then forgets the toasts shown. */
    static void toast(String text) {
        AppHost.waitFor(() -> ShadowToast.showedToast(text));
        ShadowToast.reset();
    }

    /** Opens a picker by its row and confirms the entry with this label (waiting for the list to load). */
    static void pick(View row, String label) {
        AppHost.waitFor(() -> {
            row.performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ListView list = d.getListView();
            for (int i = 0; i < list.getCount(); i++) {
                if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    shadowOf(d).clickOnItem(i);
                    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
            }
            d.dismiss();
            return false;
        });
    }

    static Shop.User serverUser(int id) {
        Shop shop = AppHost.server().shop;
        synchronized (shop) {
            return shop.users.stream().filter(u -> u.id == id).findFirst().orElse(null);
        }
    }

    @Before
    public void setUp() {
        freshInstall();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    // ---- J04 log in ----

    @Test
    public void logIn() {
        Shop.User u = newUser();
        LogInActivity login = open(LogInActivity.class);
        type(login, R.id.etPhone, u.username);
        type(login, R.id.etPassword, "123456");
        tap(login, R.id.tvLogIn);
        AppHost.waitFor(login::isFinishing);
        assertTrue(Constants.Companion.isLogin());
        assertEquals(u.id, Constants.Companion.getUser().getId());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("isLogin", false));
    }

    @Test
    public void logInChecksAndRefusal() {
        Shop.User u = newUser();
        LogInActivity login = open(LogInActivity.class);
        tap(login, R.id.tvLogIn);
        toast("请输入手机号");
        type(login, R.id.etPhone, u.username);
        tap(login, R.id.tvLogIn);
        toast("请输入密码");
        type(login, R.id.etPassword, "654321");
        tap(login, R.id.tvLogIn);
        toast("密码错误");
        assertFalse(login.isFinishing());
        assertFalse(Constants.Companion.isLogin());
    }

    // ---- J05 sign up ----

    @Test
    public void signUpWithSmsCodeAndInvite() {
        LogInActivity login = open(LogInActivity.class);
        tap(login, R.id.tvSignUp);
        SignUpActivity signUp = (SignUpActivity) next();
        String phone = "147" + phones.incrementAndGet();
        type(signUp, R.id.etPhone, phone);
        tap(signUp, R.id.tvVerify);
        toast("获取验证码成功");
        AppHost.waitFor(() -> text(signUp, R.id.tvVerify).matches("\\d+"));
        type(signUp, R.id.etVerify, "4321");
        tap(signUp, R.id.tvNext);
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.llSecond).getVisibility());
        type(signUp, R.id.etPassword, "abc123");
        type(signUp, R.id.etInvite, "QXM888");
        tap(signUp, R.id.tvSignUp);
        toast("注册成功");
        assertTrue(signUp.isFinishing());
        Shop.User made = AppHost.server().shop.users.stream().filter(x -> x.username.equals(phone)).findFirst().get();
        assertEquals("abc123", made.password);
        assertEquals(1, made.pid);
    }

    @Test
    public void signUpChecksStepsAndRefusal() {
        SignUpActivity signUp = open(SignUpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class).putExtra("invite", "QXM888"));
        assertEquals("QXM888", text(signUp, R.id.etInvite));
        type(signUp, R.id.etInvite, "");
        tap(signUp, R.id.tvNext);
        tap(signUp, R.id.ivBack);
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.llFirst).getVisibility());
        assertFalse(signUp.isFinishing());
        tap(signUp, R.id.tvNext);
        tap(signUp, R.id.tvSignUp);
        toast("请输入手机号");
        type(signUp, R.id.etPhone, "147" + phones.incrementAndGet());
        tap(signUp, R.id.tvSignUp);
        toast("请输入密码");
        type(signUp, R.id.etPassword, "abc123");
        tap(signUp, R.id.tvSignUp);
        toast("请输入验证码");
        type(signUp, R.id.etVerify, "4321");
        tap(signUp, R.id.tvSignUp);
        toast("请输入邀请码");
        type(signUp, R.id.etInvite, "NOSUCH");
        tap(signUp, R.id.tvSignUp);
        toast("邀请码无效");
        assertFalse(signUp.isFinishing());
        tap(signUp, R.id.ivBack);
        tap(signUp, R.id.ivBack);
        assertTrue(signUp.isFinishing());
    }

    // ---- J06 reset a forgotten password ----

    @Test
    public void resetForgottenPassword() {
        Shop.User u = newUser();
        LogInActivity login = open(LogInActivity.class);
        tap(login, R.id.tvForget);
        ForgetActivity forget = (ForgetActivity) next();
        type(forget, R.id.etPhone, u.username);
        tap(forget, R.id.tvVerify);
        toast("获取验证码成功");
        type(forget, R.id.etVerify, "4321");
        tap(forget, R.id.tvNext);
        type(forget, R.id.etPassword, "new999");
        type(forget, R.id.etConfirm, "new999");
        tap(forget, R.id.tvSubmit);
        toast("修改成功");
        assertTrue(forget.isFinishing());
        assertEquals("new999", u.password);
    }

    @Test
    public void resetChecksAndRefusal() {
        ForgetActivity forget = open(ForgetActivity.class);
        tap(forget, R.id.tvSubmit);
        toast("请输入手机号");
        type(forget, R.id.etPhone, "147" + phones.incrementAndGet());
        tap(forget, R.id.tvSubmit);
        toast("请输入新密码");
        type(forget, R.id.etPassword, "new999");
        tap(forget, R.id.tvSubmit);
        toast("请输入确认密码");
        type(forget, R.id.etConfirm, "new998");
        tap(forget, R.id.tvSubmit);
        toast("两次输入的密码不一致");
        type(forget, R.id.etConfirm, "new999");
        tap(forget, R.id.tvSubmit);
        toast("请输入验证码");
        type(forget, R.id.etVerify, "4321");
        tap(forget, R.id.tvSubmit);
        toast("该手机号未注册");
        assertFalse(forget.isFinishing());
    }

    // ---- J07 change password ----

    @Test
    public void changePassword() {
        Shop.User u = loggedInUser();
        SettingsActivity settings = open(SettingsActivity.class);
        tap(settings, R.id.rlPassword);
        PasswordActivity password = (PasswordActivity) next();
        type(password, R.id.etOld, "123456");
        type(password, R.id.etNew, "pw7777");
        type(password, R.id.etConfirm, "pw7777");
        tap(password, R.id.tvComplete);
        toast("修改成功");
        assertTrue(password.isFinishing());
        assertEquals("pw7777", u.password);
        assertTrue(Constants.Companion.isLogin());
    }

    @Test
    public void changePasswordChecksAndRefusal() {
        Shop.User u = loggedInUser();
        PasswordActivity password = open(PasswordActivity.class);
        tap(password, R.id.tvComplete);
        toast("请输入旧密码");
        type(password, R.id.etOld, "000000");
        tap(password, R.id.tvComplete);
        toast("请输入新密码");
        type(password, R.id.etNew, "pw7777");
        tap(password, R.id.tvComplete);
        toast("请输入确认密码");
        type(password, R.id.etConfirm, "pw7778");
        tap(password, R.id.tvComplete);
        toast("两次输入的密码不一致");
        type(password, R.id.etConfirm, "pw7777");
        tap(password, R.id.tvComplete);
        toast("原密码错误");
        assertFalse(password.isFinishing());
        assertEquals("123456", u.password);
    }

    // ---- J08 log out ----

    @Test
    public void logOutFromSettings() {
        Shop.User u = loggedInUser();
        ActivityController<MainActivity> main = main();
        View my = myTab(main.get());
        assertTrue(AppHost.texts(my).contains(u.username));
        my.findViewById(R.id.ll7).performClick();
        SettingsActivity settings = (SettingsActivity) next();
        tap(settings, R.id.tvLogOut);
        assertTrue(settings.isFinishing());
        assertFalse(Constants.Companion.isLogin());
        assertEquals(null, Constants.Companion.getUser());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("isLogin", true));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(settings).getString("userData", null));
        backTo(main);
        assertTrue(AppHost.texts(my).contains("未登录，点击登录"));
        assertFalse(AppHost.texts(my).contains(u.username));
        // Logged out, Settings offers neither the password change nor the log-out.
        my.findViewById(R.id.ll7).performClick();
        SettingsActivity guest = (SettingsActivity) next();
        assertEquals(View.GONE, guest.findViewById(R.id.rlPassword).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.tvLogOut).getVisibility());
    }

    // ---- J09 the agreement ----

    @Test
    public void readAgreement() {
        LogInActivity login = open(LogInActivity.class);
        tap(login, R.id.tvAgreement);
        AgreementActivity agreement = (AgreementActivity) next();
        List<String> seen = AppHost.texts(agreement.getWindow().getDecorView());
        assertTrue(seen.contains("用户协议"));
        assertTrue(seen.stream().anyMatch(t -> t.startsWith("欢迎使用鲜米商城")));
        tap(agreement, R.id.ivBack);
        assertTrue(agreement.isFinishing());
    }
}
