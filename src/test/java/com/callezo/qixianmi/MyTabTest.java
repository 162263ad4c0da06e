/*
 * Tests the My tab and the screens it opens: login state, profile editing with avatar upload,
 * feedback, invite code, wallet records, reminders, cache clearing, sharing and the about page.
 * Tests change the shop's users, records and uploads under the shop's monitor and read back both
 * the shop and the app's kept profile. The avatar tests feed a generated PNG through a content
 * resolver stream or a file-provider file, then find the new upload as the difference between two
 * snapshots of the upload keys. Refusals are produced by removing the user from the server.
 */
package com.callezo.qixianmi;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.AboutActivity;
import com.callezo.qixianmi.module.main.my.account.LogInActivity;
import com.callezo.qixianmi.module.main.my.account.MyInformationActivity;
import com.callezo.qixianmi.module.main.my.feedback.FeedbackActivity;
import com.callezo.qixianmi.module.main.my.invite.InviteActivity;
import com.callezo.qixianmi.module.main.my.order.remind.RemindActivity;
import com.callezo.qixianmi.module.main.my.settings.SettingsActivity;
import com.callezo.qixianmi.module.main.my.wallet.WalletActivity;
import com.callezo.qixianmi.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J43 the My tab, J44 the profile, J48 feedback, J49 invite, J50 wallet, J51 reminders, J52 cache, J53 share, J54 about. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest extends AppHost {
    private Shop shop;

    @Before
    public void setUp() {
        // Fetched again before each test, so the helpers below use the current test's shop.
        shop = shop();
    }

    /** A small picture, as a camera or the gallery gives it. */
    private static byte[] photo() throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // Multiplication binds before the shift, and the shift before the OR: red is x*6 and blue
        // is y*8. Both stay under 256 (x=39 gives 234, y=29 gives 232), so neither channel spills
        // into another.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) img.setRGB(x, y, x * 6 << 16 | y * 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoded as PNG so the app decodes it like a real picture.
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Waits until the avatar shows something new after the upload's answer. */
    private static Drawable shownAvatar(Activity info) {
        ImageView head = info.findViewById(R.id.ivHead);
        waitFor(() -> head.getDrawable() != null);
        // The returned drawable is later compared by identity to tell when the avatar has been
        // replaced.
        return head.getDrawable();
    }

    /** Taps the avatar and the source in its dialog (tv_pick the gallery, tv_take the camera); gives what the app asks of it. */
    private static ShadowActivity.IntentForResult avatarFrom(Activity info, int source) {
        tap(info, R.id.civHead);
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        // Returns the intent the app started for a result, so the test can answer it with
        // receiveResult.
        return shadowOf(info).getNextStartedActivityForResult();
    }

    private Set<String> uploads() {
        synchronized (shop) {
            // A copy made under the monitor, so a later snapshot can be diffed against it to find
            // the one new upload key.
            return new HashSet<>(shop.uploads.keySet());
        }
    }

    /** The texts of the list's rows as the user sees them. */
    private static List<List<String>> shownRows(RecyclerView list, int count) {
        waitFor(() -> list.getAdapter().getItemCount() == count);
        // Measuring and laying out at an exact 480 by 800 attaches the visible children, so the
        // rows read below are the ones on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    /**
     * The wallet test shows type 1 as an income row with a plus sign and type 2 as an expense row
     * with a minus sign.
     */
    private void addRecord(Shop.User u, int type, double points, double total, String time) {
        Shop.Record r = new Shop.Record();
        r.userId = u.id;
        r.type = type;
        r.points = points;
        r.totalPrice = total;
        r.createTime = time;
        synchronized (shop) {
            shop.records.add(r);
        }
    }

    private void dropFromServer(Shop.User u) {
        synchronized (shop) {
            // Once the user is gone from the server, later requests for it are refused with the
            // not-logged-in message.
            shop.users.remove(u);
        }
    }

    // ---- J43 ----

    @Test
    public void myTabFollowsLogin() {
        Shop.User u = newUser();
        MainActivity main = main();
        View my = tab(main, 4);
        assertTrue(texts(my).contains("未登录，点击登录"));
        // A guest sees the login prompt, and the user info block is hidden.
        assertEquals(View.GONE, my.findViewById(R.id.llUserInfo).getVisibility());
        my.findViewById(R.id.llUser).performClick();
        LogInActivity login = (LogInActivity) startNext();
        // Logs in with the username, not the phone.
        type(login, R.id.etPhone, u.username);
        type(login, R.id.etPassword, u.password);
        tap(login, R.id.tvLogIn);
        waitFor(login::isFinishing);
        back(main);
        assertTrue(texts(my).containsAll(Arrays.asList(u.username, "查看并编辑个人资料")));
        my.findViewById(R.id.llUser).performClick();
        assertOpens(MyInformationActivity.class, nextIntent());
    }

    @Test
    public void myTabRowsAskGuestsToLogIn() {
        View my = tab(main(), 4);
        // Parallel arrays: guest[i] and member[i] name the activity row i opens in each state. The
        // first four rows are order rows whose status extra is status[i], read with -1 as default,
        // so row 0 either sends -1 or no status at all.
        int[] rows = {R.id.ll0, R.id.ll1, R.id.ll2, R.id.ll3, R.id.ll4, R.id.ll5, R.id.ll6, R.id.ll7, R.id.ll8, R.id.ll9, R.id.ll10, R.id.ll11};
        String[] guest = {"LogIn", "LogIn", "LogIn", "LogIn", "LogIn", "LogIn", "LogIn", "Settings", "LogIn", "LogIn", "About", "LogIn"};
        String[] member = {"Order", "Order", "Order", "Order", "Remind", "Invite", "Wallet", "Settings", "Collection", "Feedback", "About", "Address"};
        int[] status = {-1, 0, 1, 3};
        for (int i = 0; i < rows.length; i++) {
            my.findViewById(rows[i]).performClick();
            assertTrue(nextIntent().getComponent().getClassName().endsWith("." + guest[i] + "Activity"));
        }
        loggedInUser();
        // The same tab view is tapped again after logging in, with no new fragment, so each row
        // checks login at tap time.
        for (int i = 0; i < rows.length; i++) {
            my.findViewById(rows[i]).performClick();
            Intent intent = nextIntent();
            assertTrue(intent.getComponent().getClassName().endsWith("." + member[i] + "Activity"));
            if (i < 4) assertEquals(status[i], intent.getIntExtra("status", -1));
        }
    }

    // ---- J44 ----

    @Test
    public void editProfile() throws Exception {
        Shop.User u = loggedInUser();
        MyInformationActivity info = (MyInformationActivity) fromMyTab(R.id.llUser);
        assertEquals(u.username, text(info, R.id.tvName));
        Drawable before = shownAvatar(info);
        ShadowActivity.IntentForResult asked = avatarFrom(info, R.id.tv_pick);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The fake gallery address is served with the generated PNG when the app opens it.
        shadowOf(info.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo()));
        Set<String> had = uploads();
        shadowOf(info).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Waits for a drawable that is not the one captured before, since any new drawable means
        // the upload's answer arrived.
        waitFor(() -> ((ImageView) info.findViewById(R.id.ivHead)).getDrawable() != before);
        Set<String> added = uploads();
        added.removeAll(had);
        // Exactly one new key in the shop's uploads means one upload per picked picture.
        assertEquals(1, added.size());
        type(info, R.id.etNickname, "大米爱好者");
        pick(info, R.id.llSex, "女");
        pick(info, R.id.llProvince, "上海市");
        // Choosing a province resets the city to its placeholder until a city is picked.
        assertEquals("城市", text(info, R.id.tvCity));
        pick(info, R.id.llCity, "上海市");
        tapToast(info, R.id.tvUpdate, "修改成功");
        assertTrue(info.isFinishing());
        // The saved avatar is the shop's base URL plus img/ plus the new upload key.
        assertEquals(Arrays.asList("大米爱好者", "女", "上海市", "上海市", shop.baseUrl + "img/" + added.iterator().next()),
                Arrays.asList(u.nickName, u.sex, u.province, u.city, u.avatar));
        // The change also reaches the app's in-memory user and the userData JSON kept in default
        // preferences.
        assertEquals("大米爱好者", Constants.Companion.getUser().getNickName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(info).getString("userData", "").contains("大米爱好者"));
    }

    @Test
    public void saveWithoutSexThenANewProvinceWithoutCity() {
        Shop.User u = newUser();
        u.sex = null;
        u.province = "浙江省";
        u.city = "宁波市";
        logIn(u.phone, u.password);
        tapToast(open(MyInformationActivity.class, null), R.id.tvUpdate, "修改成功");
        // A null sex is saved back as an empty string.
        assertEquals("", u.sex);
        MyInformationActivity info = open(MyInformationActivity.class, null);
        pick(info, R.id.llProvince, "上海市");
        tapToast(info, R.id.tvUpdate, "修改成功");
        // A new province picked without a city saves an empty city.
        assertEquals(Arrays.asList("上海市", ""), Arrays.asList(u.province, u.city));
    }

    @Test
    public void avatarFromCameraAndRefusedSave() throws Exception {
        Shop.User u = loggedInUser();
        MyInformationActivity info = open(MyInformationActivity.class, null);
        Drawable before = shownAvatar(info);
        ShadowActivity.IntentForResult asked = avatarFrom(info, R.id.tv_take);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is asked to write through the app's file provider, which maps this address to
        // files/temp.jpg.
        assertEquals("content://com.callezo.qixianmi.fileprovider/files/temp.jpg", output.toString());
        // The camera app writes the photo where the provider's address points: the app's files/temp.jpg.
        try (OutputStream out = new FileOutputStream(new File(info.getFilesDir(), "temp.jpg"))) {
            out.write(photo());
        }
        Set<String> had = uploads();
        shadowOf(info).receiveResult(asked.intent, Activity.RESULT_OK, null);
        waitFor(() -> ((ImageView) info.findViewById(R.id.ivHead)).getDrawable() != before);
        // The camera photo adds one upload, as the gallery one did.
        assertEquals(had.size() + 1, uploads().size());
        // A large square photo is scaled down by its side, as a wide one is by its width: 1100 px to 550.
        try (OutputStream out = new FileOutputStream(new File(info.getFilesDir(), "temp.jpg"))) {
            ImageIO.write(new BufferedImage(1100, 1100, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        // Snapshot taken before the second camera result, so the set difference below is the
        // square photo's upload.
        Set<String> added = uploads();
        shadowOf(info).receiveResult(avatarFrom(info, R.id.tv_take).intent, Activity.RESULT_OK, null);
        waitFor(() -> uploads().size() > added.size());
        Set<String> square = uploads();
        square.removeAll(added);
        assertEquals(550, ImageIO.read(new ByteArrayInputStream(shop.uploads.get(square.iterator().next()))).getWidth());
        // The account is gone on the server: the save is refused with its message and nothing changes.
        dropFromServer(u);
        type(info, R.id.etNickname, "不会保存");
        // The refusal's message is shown, and the screen stays open.
        tapToast(info, R.id.tvUpdate, "用户未登录");
        assertFalse(info.isFinishing());
        // The kept profile still holds an empty nickname, not the typed one.
        assertEquals("", Constants.Companion.getUser().getNickName());
    }

    // ---- J48 ----

    @Test
    public void sendFeedback() {
        Shop.User u = loggedInUser();
        FeedbackActivity feedback = (FeedbackActivity) fromMyTab(R.id.ll9);
        type(feedback, R.id.etContent, "米很好吃，希望多出小包装");
        tapToast(feedback, R.id.tvSubmit, "提交成功");
        assertTrue(feedback.isFinishing());
        synchronized (shop) {
            // Checked under the shop's monitor, as feedback is stored in the shop.
            assertTrue(shop.feedback.stream().anyMatch(f -> f.userId == u.id && f.content.equals("米很好吃，希望多出小包装")));
        }
    }

    @Test
    public void feedbackTooShortOrRefused() {
        loggedInUser();
        FeedbackActivity feedback = open(FeedbackActivity.class, null);
        type(feedback, R.id.etContent, "一二三四五六七八九");
        // Nine characters give the too-short toast. The further arguments put ten spaces in the
        // content field and expect the empty-content toast, so blank text counts as no text.
        tapToast(feedback, R.id.tvSubmit, "内容不能少于10个字", R.id.etContent, "          ", "请输入反馈内容");
        assertFalse(feedback.isFinishing());
    }

    // ---- J49 ----

    @Test
    public void inviteShowsAndCopiesCode() {
        Shop.User u = loggedInUser();
        InviteActivity invite = (InviteActivity) fromMyTab(R.id.ll5);
        assertEquals(u.inviteCode, text(invite, R.id.tvCode));
        ImageView qr = invite.findViewById(R.id.ivInviteCode);
        // The QR drawable appears asynchronously, so the test waits for it before copying.
        waitFor(() -> qr.getDrawable() != null);
        tapToast(invite, R.id.tvCopy, "内容已复制");
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy puts exactly the invite code into the clipboard's first item.
        assertEquals(u.inviteCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ---- J50 ----

    @Test
    public void walletBalanceAndRecords() {
        Shop.User u = loggedInUser();
        addRecord(u, 1, 20, 100, "2025-10-01 10:00:00");
        addRecord(u, 2, 5, 50, "2025-10-02 11:00:00");
        synchronized (shop) {
            // Set under the monitor, so the wallet's balance request reads 321.5.
            u.balance = 321.5;
        }
        WalletActivity wallet = (WalletActivity) fromMyTab(R.id.ll6);
        waitFor(() -> "321.5".equals(text(wallet, R.id.tvBalance)));
        RecyclerView list = wallet.findViewById(R.id.rvRecord);
        // Newest first, with the sign from the type, the amount and only the date part of the
        // time.
        assertEquals(Arrays.asList(Arrays.asList("支出", "鲜米币", "-5.0", "￥50.0", "2025-10-02"),
                Arrays.asList("收入", "鲜米币", "+20.0", "￥100.0", "2025-10-01")), shownRows(list, 2));
        // tv1 filters to income and tv2 to expenses, each reloading the list.
        tap(wallet, R.id.tv1);
        assertEquals("收入", shownRows(list, 1).get(0).get(0));
        tap(wallet, R.id.tv2);
        assertEquals("支出", shownRows(list, 1).get(0).get(0));
        // Eleven expenses: a load-more that fails ends its indicator, and the next one brings the second page.
        for (int i = 0; i < 10; i++) addRecord(u, 2, 1, 10, "2025-10-03 12:00:00");
        tap(wallet, R.id.tv2);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        loadMoreAfterAFailure(wallet.findViewById(R.id.srl), list);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void walletWithoutRecordsOrRefused() {
        Shop.User u = loggedInUser();
        WalletActivity wallet = open(WalletActivity.class, null);
        // A user with no records gets the empty-list toast on open.
        toast("没有余额记录");
        dropFromServer(u);
        tapToast(wallet, R.id.tv1, "用户未登录");
    }

    // ---- J51 ----

    @Test
    public void remindersAndPush() {
        Shop.User u = loggedInUser();
        RemindActivity remind = (RemindActivity) fromMyTab(R.id.ll4);
        // A new user's cycle shows 7 days.
        assertEquals("7天", text(remind, R.id.tvCycle));
        tap(remind, R.id.llSwitch);
        // Switching on stores the flag on the server and registers a push id.
        waitFor(() -> u.isRemind == 1 && !u.registrationId.isEmpty());
        assertEquals(1, Constants.Companion.getUser().isRemind());
        pick(remind, R.id.llDay, "10天");
        assertEquals("10天", text(remind, R.id.tvCycle));
        waitFor(() -> u.remindDays == 10
                && PreferenceManager.getDefaultSharedPreferences(remind).getString("userData", "").contains("\"remindDays\":10"));
        tap(remind, R.id.llSwitch);
        waitFor(() -> u.isRemind == 0);
    }

    @Test
    public void reminderCycleShownAndRefusal() {
        Shop.User u = newUser();
        synchronized (shop) {
            // Set before login, so the screen shows the stored 12 days and not the default.
            u.remindDays = 12;
        }
        logIn(u.username, u.password);
        RemindActivity remind = open(RemindActivity.class, null);
        assertEquals("12天", text(remind, R.id.tvCycle));
        dropFromServer(u);
        tapToast(remind, R.id.llSwitch, "用户未登录");
        // The switch is not turned back, the kept profile is not changed.
        assertEquals(R.mipmap.switch_on, icon(remind.findViewById(R.id.ivSwitch)));
        assertEquals(0, Constants.Companion.getUser().isRemind());
    }

    // ---- J52 ----

    @Test
    public void clearCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File junk = new File(app.getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // 3,000,000 bytes, enough for the cache size to be shown in megabytes.
            out.write(new byte[3000000]);
        }
        SettingsActivity settings = open(SettingsActivity.class, null);
        assertTrue(text(settings, R.id.tvCache).endsWith("MB"));
        tap(settings, R.id.rlCache);
        assertFalse(junk.exists());
        // After clearing, the file is gone and the shown size drops below the megabyte range.
        assertFalse(text(settings, R.id.tvCache).endsWith("MB"));
    }

    // ---- J53 ----

    @Test
    public void shareTheApp() {
        SettingsActivity settings = open(SettingsActivity.class, null);
        tap(settings, R.id.rlShare);
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the subject and the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("鲜米商城", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the app's bracketed name and ends with the APK download
        // path.
        assertTrue(text.startsWith("【七鲜米】") && text.endsWith("/static/qxm/download/QXM.apk"));
    }

    // ---- J54 ----

    @Test
    public void aboutPage() {
        AboutActivity about = (AboutActivity) fromMyTab(R.id.ll10);
        assertTrue(screen(about).containsAll(Arrays.asList("关于我们", "鲜米商城", "版本 1.0")));
        tap(about, R.id.ivBack);
        // The back icon finishes the about screen.
        assertTrue(about.isFinishing());
    }
}
