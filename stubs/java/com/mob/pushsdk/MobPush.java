// Stand-in for Mob's push client MobPush (com.mob.pushsdk), which no registry serves here. There is
// no push server: push keeps a stopped state, receivers are kept but nothing delivers to them, and
// the registration id is made once per process. Only the members MainActivity calls.
package com.mob.pushsdk;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobPush {
    // Push starts stopped: nothing here starts it.
    private static volatile boolean stopped = true;
    private static final List<MobPushReceiver> receivers = new CopyOnWriteArrayList<>();
    private static String registrationId;

    public static boolean isPushStopped() {
        return stopped;
    }

    public static void stopPush() {
        stopped = true;
    }

    public static void addPushReceiver(MobPushReceiver receiver) {
        receivers.add(receiver);
    }

    public static void getRegistrationId(MobPushCallback<String> callback) {
        synchronized (MobPush.class) {
            if (registrationId == null) registrationId = UUID.randomUUID().toString();
        }
        callback.onCallback(registrationId);
    }
}
