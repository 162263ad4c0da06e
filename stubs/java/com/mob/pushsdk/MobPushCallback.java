// Stand-in for Mob's push callback interface (com.mob.pushsdk.MobPushCallback), which no registry
// serves here.
package com.mob.pushsdk;

public interface MobPushCallback<T> {
    void onCallback(T result);
}
