package com.callezo.qixianmi;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.account.AgreementActivity;
import com.callezo.qixianmi.module.main.my.account.ForgetActivity;
import com.callezo.qixianmi.module.main.my.account.LogInActivity;
import com.callezo.qixianmi.module.main.my.account.PasswordActivity;
import com.callezo.qixianmi.module.main.my.account.SignUpActivity;
import com.callezo.qixianmi.module.main.my.settings.SettingsActivity;
import com.callezo.qixianmi.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J04-J09: log in, sign up, reset and change the password, log out, the agreement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHost {
    /** From the login screen through the link to its screen, and that screen's SMS code step for the phone. */
    private static Activity smsCode(int link, String phone) {
        tap(open(LogInActivity.class, null), link);
        Activity a = startNext();
        type(a, R.id.etPhone, phone);
        tapToast(a, R.id.tvVerify, "获取验证码成功");
        waitFor(() -> text(a, R.id.tvVerify).matches("\\d+"));
        type(a, R.id.etVerify, "4321");
        tap(a, R.id.tvNext);
        return a;
    }

    // ---- J04 log in ----

    @Test
    public void logIn() {
        Shop.User u = newUser();
        logIn(u.username, "123456");
        assertTrue(Constants.Companion.isLogin());
        assertEquals(u.id, Constants.Companion.getUser().getId());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("isLogin", false));
    }

    @Test
    public void logInChecksAndRefusal() {
        Shop.User u = newUser();
        LogInActivity login = open(LogInActivity.class, null);
        tapToast(login, R.id.tvLogIn, "请输入手机号", R.id.etPhone, u.username, "请输入密码", R.id.etPassword, "654321", "密码错误");
        // A refusal without a message gets the general failure toast.
        answering("{\"code\":1001}", () -> tapToast(login, R.id.tvLogIn, "注册失败"));
        assertFalse(login.isFinishing());
        assertFalse(Constants.Companion.isLogin());
    }

    // ---- J05 sign up ----

    @Test
    public void signUpWithSmsCodeAndInvite() {
        String phone = newPhone();
        SignUpActivity signUp = (SignUpActivity) smsCode(R.id.tvSignUp, phone);
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.llSecond).getVisibility());
        type(signUp, R.id.etPassword, "abc123");
        type(signUp, R.id.etInvite, "QXM888");
        tapToast(signUp, R.id.tvSignUp, "注册成功");
        assertTrue(signUp.isFinishing());
        Shop.User made = user(phone);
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
        tapToast(signUp, R.id.tvSignUp, "请输入手机号", R.id.etPhone, newPhone(), "请输入密码", R.id.etPassword, "abc123",
                "请输入验证码", R.id.etVerify, "4321", "请输入邀请码", R.id.etInvite, "NOSUCH", "邀请码无效");
        assertFalse(signUp.isFinishing());
        tap(signUp, R.id.ivBack);
        tap(signUp, R.id.ivBack);
        assertTrue(signUp.isFinishing());
    }

    // ---- J06 reset a forgotten password ----

    @Test
    public void resetForgottenPassword() {
        Shop.User u = newUser();
        ForgetActivity forget = (ForgetActivity) smsCode(R.id.tvForget, u.username);
        type(forget, R.id.etPassword, "new999");
        type(forget, R.id.etConfirm, "new999");
        tapToast(forget, R.id.tvSubmit, "修改成功");
        assertTrue(forget.isFinishing());
        assertEquals("new999", u.password);
    }

    @Test
    public void resetChecksAndRefusal() {
        ForgetActivity forget = open(ForgetActivity.class, null);
        tapToast(forget, R.id.tvSubmit, "请输入手机号", R.id.etPhone, newPhone(), "请输入新密码", R.id.etPassword, "new999",
                "请输入确认密码", R.id.etConfirm, "new998", "两次输入的密码不一致", R.id.etConfirm, "new999",
                "请输入验证码", R.id.etVerify, "4321", "该手机号未注册");
        assertFalse(forget.isFinishing());
    }

    // ---- J07 change password ----

    @Test
    public void changePassword() {
        Shop.User u = loggedInUser();
        SettingsActivity settings = open(SettingsActivity.class, null);
        tap(settings, R.id.rlPassword);
        PasswordActivity password = (PasswordActivity) startNext();
        type(password, R.id.etOld, "123456");
        type(password, R.id.etNew, "pw7777");
        type(password, R.id.etConfirm, "pw7777");
        tapToast(password, R.id.tvComplete, "修改成功");
        assertTrue(password.isFinishing());
        assertEquals("pw7777", u.password);
        assertTrue(Constants.Companion.isLogin());
    }

    @Test
    public void changePasswordChecksAndRefusal() {
        Shop.User u = loggedInUser();
        PasswordActivity password = open(PasswordActivity.class, null);
        tapToast(password, R.id.tvComplete, "请输入旧密码", R.id.etOld, "000000", "请输入新密码", R.id.etNew, "pw7777",
                "请输入确认密码", R.id.etConfirm, "pw7778", "两次输入的密码不一致", R.id.etConfirm, "pw7777", "原密码错误");
        assertFalse(password.isFinishing());
        assertEquals("123456", u.password);
    }

    // ---- J08 log out ----

    @Test
    public void logOutFromSettings() {
        Shop.User u = loggedInUser();
        MainActivity main = main();
        View my = tab(main, 4);
        assertTrue(texts(my).contains(u.username));
        my.findViewById(R.id.ll7).performClick();
        SettingsActivity settings = (SettingsActivity) startNext();
        tap(settings, R.id.tvLogOut);
        assertTrue(settings.isFinishing());
        assertFalse(Constants.Companion.isLogin());
        assertEquals(null, Constants.Companion.getUser());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("isLogin", true));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(settings).getString("userData", null));
        back(main);
        assertTrue(texts(my).contains("未登录，点击登录"));
        assertFalse(texts(my).contains(u.username));
        // Logged out, Settings offers neither the password change nor the log-out.
        my.findViewById(R.id.ll7).performClick();
        SettingsActivity guest = (SettingsActivity) startNext();
        assertEquals(View.GONE, guest.findViewById(R.id.rlPassword).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.tvLogOut).getVisibility());
    }

    // ---- J09 the agreement ----

    @Test
    public void readAgreement() {
        LogInActivity login = open(LogInActivity.class, null);
        tap(login, R.id.tvAgreement);
        AgreementActivity agreement = (AgreementActivity) startNext();
        List<String> seen = screen(agreement);
        assertTrue(seen.contains("用户协议"));
        assertTrue(seen.stream().anyMatch(t -> t.startsWith("欢迎使用鲜米商城")));
        tap(agreement, R.id.ivBack);
        assertTrue(agreement.isFinishing());
    }
}
