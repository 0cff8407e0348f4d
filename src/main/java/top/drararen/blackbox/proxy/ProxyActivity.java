/*
 * Relays a launch to the activity packed inside the incoming intent. On creation the proxy
 * schedules its own finish and checks the hook environment against HCallbackProxy. It then unpacks
 * a ProxyActivityRecord from its intent and starts the target intent carried in that record. The
 * fifty empty subclasses, P0 through P49, add no code and inherit this behavior unchanged; each
 * only gives the same logic a separate class name.
 */
package top.drararen.blackbox.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.fake.hook.HookManager;
import top.drararen.blackbox.fake.service.HCallbackProxy;
import top.drararen.blackbox.proxy.record.ProxyActivityRecord;

public class ProxyActivity extends Activity {
    public static final String TAG = "ProxyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // finish() only marks the activity to close after onCreate returns, so the rest of this
        // method still runs and the target is started from this activity's context.
        finish();
        // This check comes before the record is read, so it runs even when the intent carries no
        // target.
        HookManager.get().checkEnv(HCallbackProxy.class);

        ProxyActivityRecord record = ProxyActivityRecord.create(getIntent());
        // A record without a target launches nothing; the proxy still finishes.
        if (record.mTarget != null) {
            // Extras are unpacked with the virtual application's class loader, so Parcelable or
            // Serializable classes that belong to that app can be resolved when the target reads
            // them.
            record.mTarget.setExtrasClassLoader(BActivityThread.getApplication().getClassLoader());
            startActivity(record.mTarget);
        }
    }

    // @formatter:off
    public static class P49 extends ProxyActivity { }
    /**
     * These subclasses, with P49 above, have empty bodies. Any change to onCreate applies to each
     * of them at once.
     */
    public static class P48 extends ProxyActivity { }
    public static class P47 extends ProxyActivity { }
    public static class P46 extends ProxyActivity { }
    public static class P45 extends ProxyActivity { }
    public static class P44 extends ProxyActivity { }
    public static class P43 extends ProxyActivity { }
    public static class P42 extends ProxyActivity { }
    public static class P41 extends ProxyActivity { }
    public static class P40 extends ProxyActivity { }
    public static class P39 extends ProxyActivity { }
    public static class P38 extends ProxyActivity { }
    public static class P37 extends ProxyActivity { }
    public static class P36 extends ProxyActivity { }
    public static class P35 extends ProxyActivity { }
    public static class P34 extends ProxyActivity { }
    public static class P33 extends ProxyActivity { }
    public static class P32 extends ProxyActivity { }
    public static class P31 extends ProxyActivity { }
    public static class P30 extends ProxyActivity { }
    public static class P29 extends ProxyActivity { }
    public static class P28 extends ProxyActivity { }
    public static class P27 extends ProxyActivity { }
    public static class P26 extends ProxyActivity { }
    public static class P25 extends ProxyActivity { }
    public static class P24 extends ProxyActivity { }
    public static class P23 extends ProxyActivity { }
    public static class P22 extends ProxyActivity { }
    public static class P21 extends ProxyActivity { }
    public static class P20 extends ProxyActivity { }
    public static class P19 extends ProxyActivity { }
    public static class P18 extends ProxyActivity { }
    public static class P17 extends ProxyActivity { }
    public static class P16 extends ProxyActivity { }
    public static class P15 extends ProxyActivity { }
    public static class P14 extends ProxyActivity { }
    public static class P13 extends ProxyActivity { }
    public static class P12 extends ProxyActivity { }
    public static class P11 extends ProxyActivity { }
    public static class P10 extends ProxyActivity { }
    public static class P9 extends ProxyActivity { }
    public static class P8 extends ProxyActivity { }
    public static class P7 extends ProxyActivity { }
    public static class P6 extends ProxyActivity { }
    public static class P5 extends ProxyActivity { }
    public static class P4 extends ProxyActivity { }
    public static class P3 extends ProxyActivity { }
    public static class P2 extends ProxyActivity { }
    public static class P1 extends ProxyActivity { }
    public static class P0 extends ProxyActivity { }
    // @formatter:on
}
