// Stand-in for Mob's notification push message (com.mob.pushsdk.MobPushNotifyMessage), which no
// registry serves here. No push server sends one; the app only logs it.
package com.mob.pushsdk;

public class MobPushNotifyMessage {
    @Override
    public String toString() {
        return "MobPushNotifyMessage{}";
    }
}
