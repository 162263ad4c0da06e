// Stand-in for Mob's custom push message (com.mob.pushsdk.MobPushCustomMessage), which no registry
// serves here. No push server sends one; the app only logs it.
package com.mob.pushsdk;

public class MobPushCustomMessage {
    @Override
    public String toString() {
        return "MobPushCustomMessage{}";
    }
}
