// Stand-in for the Fabric SDK entry point: logs the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        Log.d("Fabric", "with " + Arrays.toString(kits));
        return new Fabric();
    }
}
