// Stand-in for Mob's MobSDK (com.mob), the start-up of the Mob push/SMS/share services, which no
// registry serves here. Those services are servers that command devices; nothing needs starting.
package com.mob;

import android.content.Context;

public class MobSDK {
    public static void init(Context context) {
    }
}
