// Stand-in for Mob's SMS verification service client (cn.smssdk.SMSSDK), which no registry serves
// here. The SMS service is a sign-in service and is not rebuilt: getVerificationCode makes a code,
// logs it instead of sending an SMS, and reports success to the registered handlers on a new
// thread. The code is not checked here. Only the members the app calls.
package cn.smssdk;

import android.util.Log;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int RESULT_COMPLETE = 1;
    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final String TAG = "SMSSDK";
    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    private static final SecureRandom random = new SecureRandom();

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    public static void getVerificationCode(String country, String phone) {
        new Thread(() -> {
            String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
            Log.i(TAG, "verification code for +" + country + " " + phone + ": " + code);
            for (EventHandler handler : handlers) {
                handler.afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
            }
        }).start();
    }
}
