/*
 * Forwards a pending-intent activity launch. On creation the activity reads the routing data that
 * ProxyPendingRecord stored in its intent. It hands that route, along with the delivered intent,
 * to the BlackBox activity manager, then finishes itself without showing content. The fifty empty
 * subclasses, P0 through P49, inherit this behavior unchanged.
 */
package top.drararen.blackbox.proxy;

import android.app.Activity;
import android.os.Bundle;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.entity.am.PendingIntentData;
import top.drararen.blackbox.proxy.record.ProxyPendingRecord;

public class ProxyPendingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readRoute yields null when the intent holds no usable route. That case skips dispatch
        // rather than failing.
        PendingIntentData route = ProxyPendingRecord.readRoute(getIntent());
        if (route != null) {
            // The delivered intent travels with the route, so the dispatcher receives the intent
            // as it arrived here and not only the stored route.
            BlackBoxCore.getBActivityManager().dispatchPendingActivity(route, getIntent());
        }
        // finish() runs after dispatch in every case, including a null route, so no instance of
        // this activity stays open.
        finish();
    }

    // @formatter:off
    public static class P49 extends ProxyPendingActivity { }
    /**
     * These subclasses, with P49 above, have empty bodies. Any change to onCreate applies to each
     * of them at once.
     */
    public static class P48 extends ProxyPendingActivity { }
    public static class P47 extends ProxyPendingActivity { }
    public static class P46 extends ProxyPendingActivity { }
    public static class P45 extends ProxyPendingActivity { }
    public static class P44 extends ProxyPendingActivity { }
    public static class P43 extends ProxyPendingActivity { }
    public static class P42 extends ProxyPendingActivity { }
    public static class P41 extends ProxyPendingActivity { }
    public static class P40 extends ProxyPendingActivity { }
    public static class P39 extends ProxyPendingActivity { }
    public static class P38 extends ProxyPendingActivity { }
    public static class P37 extends ProxyPendingActivity { }
    public static class P36 extends ProxyPendingActivity { }
    public static class P35 extends ProxyPendingActivity { }
    public static class P34 extends ProxyPendingActivity { }
    public static class P33 extends ProxyPendingActivity { }
    public static class P32 extends ProxyPendingActivity { }
    public static class P31 extends ProxyPendingActivity { }
    public static class P30 extends ProxyPendingActivity { }
    public static class P29 extends ProxyPendingActivity { }
    public static class P28 extends ProxyPendingActivity { }
    public static class P27 extends ProxyPendingActivity { }
    public static class P26 extends ProxyPendingActivity { }
    public static class P25 extends ProxyPendingActivity { }
    public static class P24 extends ProxyPendingActivity { }
    public static class P23 extends ProxyPendingActivity { }
    public static class P22 extends ProxyPendingActivity { }
    public static class P21 extends ProxyPendingActivity { }
    public static class P20 extends ProxyPendingActivity { }
    public static class P19 extends ProxyPendingActivity { }
    public static class P18 extends ProxyPendingActivity { }
    public static class P17 extends ProxyPendingActivity { }
    public static class P16 extends ProxyPendingActivity { }
    public static class P15 extends ProxyPendingActivity { }
    public static class P14 extends ProxyPendingActivity { }
    public static class P13 extends ProxyPendingActivity { }
    public static class P12 extends ProxyPendingActivity { }
    public static class P11 extends ProxyPendingActivity { }
    public static class P10 extends ProxyPendingActivity { }
    public static class P9 extends ProxyPendingActivity { }
    public static class P8 extends ProxyPendingActivity { }
    public static class P7 extends ProxyPendingActivity { }
    public static class P6 extends ProxyPendingActivity { }
    public static class P5 extends ProxyPendingActivity { }
    public static class P4 extends ProxyPendingActivity { }
    public static class P3 extends ProxyPendingActivity { }
    public static class P2 extends ProxyPendingActivity { }
    public static class P1 extends ProxyPendingActivity { }
    public static class P0 extends ProxyPendingActivity { }
    // @formatter:on
}
