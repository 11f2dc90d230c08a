/*
 * Runnable whose mode picks the job; the payload's expected type depends on the mode, and a
 * mismatch throws ClassCastException. The licence sync and the catalog fetch both call ensureKey,
 * register and then requestLease.
 */
package app.core;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONObject;

// Background jobs: modes 0 and 1 run a callback, mode 2 syncs the licence, any other mode loads the catalog.
public final class BackgroundWork implements Runnable {
    public final int mode;
    public final Object payload;

    public BackgroundWork(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((Function0<?>) this.payload).invoke();
                return;
            case 1:
                ((Function0<?>) this.payload).invoke();
                return;
            case 2:
                final Function0<?> actionCallback = (Function0<?>) this.payload;
                LicenseManager licenseManager = LicenseManager.INSTANCE;
                try {
                    try {
                        // The request's nonce and the answer's JSON are passed together to applyLease.
                        LicenseManager.ensureKey();
                        licenseManager.register();
                        Pair<?, ?> requestLease = LicenseManager.requestLease("control", new JSONObject());
                        JSONObject jSONObject = (JSONObject) requestLease.getFirst();
                        String str = (String) requestLease.getSecond();
                        licenseManager.applyLease(str, jSONObject);
                        // Validity is checked after applying, so a lease that synced but has
                        // already expired gets the expired message.
                        LicenseManager.statusText = licenseManager.isLeaseValid() ? "授权已同步" : "授权已到期，请在使用状态页查看";
                    } catch (Exception e) {
                        // A still-valid lease gives the offline-licence message; otherwise the
                        // exception message follows the prefix, or a network and clock hint when
                        // the message is null.
                        String str2;
                        if (licenseManager.isLeaseValid()) {
                            str2 = "联网暂不可用，正在使用有效离线授权";
                        } else {
                            String message = e.getMessage();
                            str2 = "授权未同步：".concat(message == null ? "请检查网络及手机时间" : message);
                        }
                        LicenseManager.statusText = str2;
                    }
                    return;
                } finally {
                    // The finally block runs after success, failure and the return above alike, so
                    // refreshing is always cleared and a non-null callback always fires.
                    LicenseManager.refreshing = false;
                    if (actionCallback != null) {
                        actionCallback.invoke();
                    }
                }
            default:
                @SuppressWarnings("unchecked")
                final Function1<Object, Object> consumer = (Function1<Object, Object>) this.payload;
                Intrinsics.checkNotNullParameter(consumer, "$done");
                LicenseManager licenseManager2 = LicenseManager.INSTANCE;
                Object obj;
                try {
                    LicenseManager.ensureKey();
                    licenseManager2.register();
                    obj = (JSONObject) LicenseManager.requestLease("catalog", new JSONObject()).getFirst();
                } catch (Throwable th) {
                    // Any Throwable, Errors included, is caught and becomes null, so
                    // consumer.invoke gets either the catalog JSON or null.
                    obj = null;
                }
                consumer.invoke(obj);
                return;
        }
    }
}
