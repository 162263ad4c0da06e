package com.callezo.qixianmi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.callezo.qixianmi.module.launcher.LauncherActivity;
import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.account.LogInActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/** Does the host's part, as Android would: starts the activities the app asks for, answers permission requests. */
public final class AppHost {
    private static ShopServer server;

    /** The shop server's stand-in, started once on loopback, with the app's base URL pointed at it. */
    public static synchronized ShopServer server() {
        if (server == null) {
            server = ShopServer.start(0);
            System.setProperty("qixianmi.baseUrl", server.baseUrl());
        }
        return server;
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

    /** Starts the activity that the app last asked for, as the system would. */
    public static Activity startNext() {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** From the launcher intent through the splash and the permission step to the main screen. */
    public static MainActivity launch() {
        server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LauncherActivity.class.getName());
        Robolectric.buildActivity(LauncherActivity.class, launcher).setup();
        Activity permissions = startNext();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        return (MainActivity) startNext();
    }

    /** Logs in through the app's own login screen, as a user would. */
    public static void logIn(String phone, String password) {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etPhone)).setText(phone);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.tvLogIn).performClick();
        waitFor(login::isFinishing);
    }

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

    private AppHost() {
    }
}
