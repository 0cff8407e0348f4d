// Stand-in for the engine's activity manager service. It keeps the runtime's process records,
// starts hosted activities and services through the core's proxy components, issues hosted
// pending intents through PendingIntentCodec and ProxyPendingRecord and dispatches them back, and
// routes a hosted app's Facebook sign-in through OAuthRedirectRegistry.
package top.drararen.blackbox.core.system.am;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.core.system.ProcessRecord;
import top.drararen.blackbox.core.system.pm.BPackageManagerService;
import top.drararen.blackbox.entity.am.PendingIntentData;
import top.drararen.blackbox.entity.am.PendingResultData;
import top.drararen.blackbox.proxy.FacebookAuthActivity;
import top.drararen.blackbox.proxy.ProxyActivity;
import top.drararen.blackbox.proxy.ProxyPendingActivity;
import top.drararen.blackbox.proxy.ProxyPendingForegroundService;
import top.drararen.blackbox.proxy.ProxyPendingReceiver;
import top.drararen.blackbox.proxy.ProxyPendingService;
import top.drararen.blackbox.proxy.ProxyService;
import top.drararen.blackbox.proxy.TransparentProxyActivity;
import top.drararen.blackbox.proxy.record.ProxyActivityRecord;
import top.drararen.blackbox.proxy.record.ProxyPendingRecord;
import top.drararen.blackbox.utils.FacebookRedirect;
import top.drararen.blackbox.utils.Slog;

/**
 * Keeps an in-memory list of hosted process records and maps hosted activities, services, pending
 * intents and broadcasts onto numbered proxy components of the host package. initProcess reuses
 * the record for the same package, process name and user, or else claims the lowest free one of 50
 * slots and binds it. Starting an activity or service wraps the target in the EXTRA_TARGET extra
 * of a proxy class named with "$P" and the slot. getPendingIntent signs the route through
 * PendingIntentCodec into a stub for a proxy chosen by type, and the dispatchPending methods
 * decode it, check its type and installation, apply a mutable sender's fill-in to the last intent
 * and start it.
 */
public class BActivityManagerService {
    private static final String TAG = "BActivityManager";
    /** The PendingIntent types of ActivityManager.INTENT_SENDER_*. */
    public static final int TYPE_BROADCAST = 1;
    public static final int TYPE_ACTIVITY = 2;
    public static final int TYPE_SERVICE = 4;
    public static final int TYPE_FOREGROUND_SERVICE = 5;
    /** The extra of a proxy intent that carries the hosted target intent. */
    public static final String EXTRA_TARGET = "_B_|_target_";
    private static final int PROXY_SLOTS = 50;

    private final Context mContext;
    private final BPackageManagerService mPackageManager;
    private final PendingIntentCodec mPendingIntentCodec;
    private final OAuthRedirectRegistry mOAuthRedirects;
    private final List<ProcessRecord> mProcesses = new ArrayList<>();

    public BActivityManagerService(Context context, BPackageManagerService packageManager) {
        mContext = context;
        mPackageManager = packageManager;
        mPendingIntentCodec = new PendingIntentCodec(context);
        mOAuthRedirects = new OAuthRedirectRegistry(context);
    }

    public static Intent getTargetIntent(Intent proxyIntent) {
        return ProxyActivityRecord.create(proxyIntent).mTarget;
    }

    /** The process of an installed package, started on first use; null for an unknown package. */
    public synchronized ProcessRecord initProcess(String packageName, String processName, int userId) {
        PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, 0, userId);
        if (packageInfo == null || processName == null || processName.isEmpty()) {
            return null;
        }
        boolean[] usedSlots = new boolean[PROXY_SLOTS];
        for (ProcessRecord process : mProcesses) {
            if (process.packageName.equals(packageName) && process.processName.equals(processName)
                    && process.userId == userId) {
                return process;
            }
            usedSlots[process.bpid] = true;
        }
        for (int bpid = 0; bpid < PROXY_SLOTS; bpid++) {
            if (!usedSlots[bpid]) {
                ProcessRecord process = new ProcessRecord(packageName, processName, userId,
                        packageInfo.applicationInfo.uid, bpid);
                mProcesses.add(process);
                BActivityThread.bind(process);
                return process;
            }
        }
        return null;
    }

    public synchronized void stopPackage(String packageName, int userId) {
        Iterator<ProcessRecord> iterator = mProcesses.iterator();
        while (iterator.hasNext()) {
            ProcessRecord process = iterator.next();
            if (process.packageName.equals(packageName) && process.userId == userId) {
                iterator.remove();
                BActivityThread.unbind(process);
            }
        }
    }

    /**
     * A Facebook authorization request opens the host's auth tab with its route registered; an
     * activity of an installed package opens in its process's proxy slot; anything else goes to
     * the device.
     */
    public boolean startActivity(Intent intent, int userId) {
        FacebookRedirect.AuthorizationRequest request = FacebookRedirect.parseAuthorizationRequest(intent);
        if (request != null) {
            return startAuthorization(intent.getData(), request, userId);
        }
        ActivityInfo activityInfo = mPackageManager.getActivityInfo(intent.getComponent(), 0, userId);
        if (activityInfo == null) {
            Intent deviceIntent = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(deviceIntent);
            return true;
        }
        ProcessRecord process = initProcess(activityInfo.packageName, activityInfo.processName, userId);
        if (process == null) {
            return false;
        }
        Class<?> proxy = isTranslucent(activityInfo) ? TransparentProxyActivity.class : ProxyActivity.class;
        mContext.startActivity(createProxyIntent(proxy, process.bpid, intent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    private static boolean isTranslucent(ActivityInfo activityInfo) {
        int theme = activityInfo.getThemeResource();
        return theme == android.R.style.Theme_Translucent
                || theme == android.R.style.Theme_Translucent_NoTitleBar
                || theme == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                || theme == android.R.style.Theme_Dialog;
    }

    private boolean startAuthorization(Uri authorizationUri, FacebookRedirect.AuthorizationRequest request,
                                       int userId) {
        if (!mPackageManager.isInstalled(request.getPackageName(), userId)
                || !mOAuthRedirects.register(request.getPackageName(), request.getState(), userId)) {
            return false;
        }
        mContext.startActivity(FacebookAuthActivity.createIntent(authorizationUri, null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    public int consumeOAuthRedirect(String packageName, String state) {
        return mOAuthRedirects.consume(packageName, state);
    }

    /** Starts a service of an installed package in its process's ProxyService slot. */
    public ComponentName startService(Intent intent, int userId, boolean foreground) {
        Intent proxyIntent = createServiceProxyIntent(intent, userId);
        if (proxyIntent == null) {
            return null;
        }
        return foreground ? mContext.startForegroundService(proxyIntent) : mContext.startService(proxyIntent);
    }

    public boolean bindService(Intent intent, ServiceConnection connection, int flags, int userId) {
        Intent proxyIntent = createServiceProxyIntent(intent, userId);
        return proxyIntent != null && mContext.bindService(proxyIntent, connection, flags);
    }

    private Intent createServiceProxyIntent(Intent intent, int userId) {
        ServiceInfo serviceInfo = mPackageManager.getServiceInfo(intent.getComponent(), 0, userId);
        ProcessRecord process = serviceInfo == null
                ? null : initProcess(serviceInfo.packageName, serviceInfo.processName, userId);
        return process == null ? null : createProxyIntent(ProxyService.class, process.bpid, intent);
    }

    private Intent createProxyIntent(Class<?> proxy, int bpid, Intent target) {
        Intent proxyIntent = new Intent();
        proxyIntent.setClassName(mContext.getPackageName(), proxy.getName() + "$P" + bpid);
        proxyIntent.putExtra(EXTRA_TARGET, target);
        return proxyIntent;
    }

    /**
     * Issues a hosted app's pending intent: its route is signed into a stub aimed at the matching
     * proxy component, and the host's PendingIntent carries that stub.
     */
    public PendingIntent getPendingIntent(int type, String packageName, int userId, int requestCode,
                                          Intent[] intents, String[] resolvedTypes, int flags)
            throws GeneralSecurityException {
        PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, 0, userId);
        if (packageInfo == null) {
            throw new IllegalArgumentException(packageName + " is not installed for user " + userId);
        }
        int uid = packageInfo.applicationInfo.uid;
        ComponentName proxy = pendingProxy(type, uid % PROXY_SLOTS);
        PendingIntentData data = mPendingIntentCodec.encode(type, packageName, null, uid, userId,
                requestCode, intents, resolvedTypes, flags, proxy);
        Intent stub = ProxyPendingRecord.createStub(data, proxy.getPackageName(), proxy.getClassName());
        // Before Android 12 an app's pending intents were mutable unless it said otherwise.
        int hostFlags = (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0
                ? flags | PendingIntent.FLAG_MUTABLE : flags;
        switch (type) {
            case TYPE_ACTIVITY:
                return PendingIntent.getActivity(mContext, requestCode, stub, hostFlags);
            case TYPE_SERVICE:
                return PendingIntent.getService(mContext, requestCode, stub, hostFlags);
            case TYPE_FOREGROUND_SERVICE:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? PendingIntent.getForegroundService(mContext, requestCode, stub, hostFlags)
                        : PendingIntent.getService(mContext, requestCode, stub, hostFlags);
            default:
                return PendingIntent.getBroadcast(mContext, requestCode, stub, hostFlags);
        }
    }

    private ComponentName pendingProxy(int type, int slot) {
        String className;
        switch (type) {
            case TYPE_ACTIVITY:
                className = ProxyPendingActivity.class.getName() + "$P" + slot;
                break;
            case TYPE_SERVICE:
                className = ProxyPendingService.class.getName();
                break;
            case TYPE_FOREGROUND_SERVICE:
                className = ProxyPendingForegroundService.class.getName();
                break;
            case TYPE_BROADCAST:
                className = ProxyPendingReceiver.class.getName();
                break;
            default:
                throw new IllegalArgumentException("Unknown PendingIntent type " + type);
        }
        return new ComponentName(mContext.getPackageName(), className);
    }

    public boolean dispatchPendingActivity(PendingIntentData route, Intent received) {
        PendingIntentCodec.Payload payload = decode(route, TYPE_ACTIVITY);
        if (payload == null) {
            return false;
        }
        for (Intent intent : fillIn(payload, received)) {
            startActivity(intent, payload.userId);
        }
        return true;
    }

    public boolean dispatchPendingService(PendingIntentData route, Intent received, boolean foreground) {
        PendingIntentCodec.Payload payload = decode(route,
                foreground ? TYPE_FOREGROUND_SERVICE : TYPE_SERVICE);
        if (payload == null) {
            return false;
        }
        Intent[] intents = fillIn(payload, received);
        return startService(intents[intents.length - 1], payload.userId, foreground) != null;
    }

    /**
     * Delivers the broadcast to the hosted receiver it names and finishes the pending result; false
     * when the route is refused, leaving the result to the caller.
     */
    public boolean dispatchPendingBroadcast(PendingIntentData route, Intent received, PendingResultData result) {
        PendingIntentCodec.Payload payload = decode(route, TYPE_BROADCAST);
        if (payload == null) {
            return false;
        }
        try {
            Intent[] intents = fillIn(payload, received);
            Intent intent = intents[intents.length - 1];
            ActivityInfo receiverInfo = mPackageManager.getReceiverInfo(intent.getComponent(), 0, payload.userId);
            if (receiverInfo != null
                    && initProcess(receiverInfo.packageName, receiverInfo.processName, payload.userId) != null) {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receiverInfo.name, true,
                        BActivityThread.getApplication().getClassLoader()).getDeclaredConstructor().newInstance();
                receiver.onReceive(BActivityThread.getApplication(), intent);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Slog.e(TAG, "Pending broadcast delivery failed", e);
        } finally {
            result.finish();
        }
        return true;
    }

    /** A route that fails its signature, is of another type, or names an app not installed is refused. */
    private PendingIntentCodec.Payload decode(PendingIntentData route, int type) {
        PendingIntentCodec.Payload payload;
        try {
            payload = mPendingIntentCodec.decode(route);
        } catch (GeneralSecurityException e) {
            Slog.e(TAG, "Unable to verify PendingIntent route", e);
            return null;
        }
        if (payload == null || payload.type != type
                || !mPackageManager.isInstalled(payload.packageName, payload.userId)) {
            return null;
        }
        return payload;
    }

    /** A mutable pending intent takes the sender's fill-in on its last intent. */
    private static Intent[] fillIn(PendingIntentCodec.Payload payload, Intent received) {
        Intent[] intents = payload.intents;
        if (ProxyPendingRecord.isImmutable(payload.flags)) {
            return intents;
        }
        ProxyPendingRecord.FillInData carried = ProxyPendingRecord.readFillIn(received);
        Intent fillIn = carried != null ? carried.intent : ProxyPendingRecord.createExternalFillIn(received);
        if (fillIn != null) {
            intents[intents.length - 1].fillIn(fillIn, 0);
        }
        return intents;
    }
}
