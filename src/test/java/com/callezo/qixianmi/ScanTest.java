package com.callezo.qixianmi;

import android.app.Activity;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.account.SignUpActivity;
import com.callezo.qixianmi.module.main.my.order.confirm.OrderConfirmActivity;
import com.callezo.qixianmi.module.main.my.order.pay.OrderPayActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import shopserver.Shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Scanning a QR code from home: an invite into sign-up (J12), a coupon into checkout (J13). The scanner decodes a picture the test draws. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppHost {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("qixianmi.scanImage");
    }

    // J12: a guest scans a friend's invite QR code and signs up with the invite filled in.
    @Test
    public void scanInviteIntoSignUp() {
        MainActivity main = launch();
        scan(main, "yqm:QXM888");
        Activity signUp = startNext();
        assertTrue(signUp instanceof SignUpActivity);
        assertEquals("QXM888", text(signUp, R.id.etInvite));
        String phone = newPhone();
        type(signUp, R.id.etPhone, phone);
        type(signUp, R.id.etVerify, "2468");
        tap(signUp, R.id.tvNext);
        type(signUp, R.id.etPassword, "654321");
        assertEquals(string(R.string.sign_up_success), toastOf(() -> signUp.findViewById(R.id.tvSignUp).performClick()));
        Shop.User made = user(phone);
        assertEquals(1, made.pid);
    }

    // J12 rules: a logged-in user is told so; other texts and a picture without a code are ignored.
    @Test
    public void scanRules() {
        MainActivity main = launch();
        int toasts = ShadowToast.shownToastCount();
        scan(main, "hello");
        scan(main, null);
        waitFor(() -> true); // runs what the results left queued
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(started());

        loggedInUser();
        assertEquals("您已登陆", toastOf(() -> scan(main, "yqm:QXM888")));
        assertNull(started());
    }

    // J13: a user scans a coupon and orders its goods at the coupon price.
    @Test
    public void scanCouponIntoCheckout() {
        Shop.User u = newUser();
        address(u, NINGBO, "张三", u.phone, "中山西路8号", true);
        Shop.Coupon coupon = coupon("5kg");
        logIn(u.phone, u.password);
        MainActivity main = launch();
        scan(main, coupon.code);
        Activity confirm = startNext();
        assertTrue(confirm instanceof OrderConfirmActivity);
        waitFor(() -> "张三".equals(text(confirm, R.id.tvName)));
        List<String> screen = screen(confirm);
        assertTrue(screen.toString(), screen.containsAll(List.of("五常稻花香大米", "5kg", "50.0", "1", "￥50")));
        confirm.findViewById(R.id.tvSubmit).performClick();
        assertOpens(OrderPayActivity.class, nextIntent());
        Shop.Order order = shop().orders.get(shop().orders.size() - 1);
        assertEquals(coupon.code, order.couponCode);
        assertEquals(50, order.orderInfoList.get(0).goodsPrice, 0.001);
        assertEquals(101, order.orderInfoList.get(0).specId);
        assertTrue(coupon.used);
    }

    // J13 rules: a guest must log in; an unknown or used coupon is refused with the server's message; a coupon whose
    // spec the goods no longer has does nothing.
    @Test
    public void couponRules() {
        MainActivity main = launch();
        Shop.Coupon used = coupon("5kg");
        assertEquals(string(R.string.not_logged_in), toastOf(() -> scan(main, used.code)));

        loggedInUser();
        assertEquals("优惠券不存在", toastOf(() -> scan(main, "QXMZZZZZ")));
        used.used = true;
        assertEquals("优惠券已使用", toastOf(() -> scan(main, used.code)));

        Shop.Coupon gone = coupon("50kg");
        int toasts = ShadowToast.shownToastCount();
        scan(main, gone.code);
        waitFor(() -> ShadowLog.getLogsForTag("BaseObserver").stream().anyMatch(l -> l.msg.contains("\"spec\":\"50kg\"")));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(started());
    }

    /** A coupon for goods 1 and the given spec, with a code of its own. */
    private static Shop.Coupon coupon(String spec) {
        Shop.Coupon c = new Shop.Coupon();
        synchronized (shop()) {
            c.code = String.format("QXMT%04d", shop().coupons.size());
            c.goodsId = 1;
            c.spec = spec;
            c.couponPrice = 50;
            shop().coupons.add(c);
        }
        return c;
    }

    /**
     * Taps Scan with the camera on a picture of a QR code of the text (or on a blank picture for null), runs the
     * scanner the app asked for, and gives its result back to the app, as the system would.
     */
    private void scan(MainActivity main, String content) {
        try {
            File png = folder.newFile();
            BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
            BitMatrix code = content == null ? new BitMatrix(240) : new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240);
            for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) img.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xffffff);
            ImageIO.write(img, "png", png);
            System.setProperty("qixianmi.scanImage", png.getPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        main.findViewById(R.id.tvScan).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        started();
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, request.intent).create().get();
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }
}
