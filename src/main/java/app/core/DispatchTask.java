/*
 * A single Runnable whose kind selects one of several unrelated jobs, with target and payload cast
 * to types that depend on kind. Kind 0 runs an updater action, 1 applies a fetched plan list to
 * MainActivity, 2 redeems a code with LicenseManager and reports through a RedeemCallback, 3 marks
 * a listener session closed, and any other value queues audio clips. Callers must pair each kind
 * with matching target and payload types, or the casts throw ClassCastException.
 */
package app.core;

import android.content.Context;

import cn.valletix.mobile.MainActivity;
import cn.valletix.mobile.ReceiptListener;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                AppUpdater updater = (AppUpdater) target;
                Function0<?> action = (Function0<?>) payload;
                // The action is dropped while an install is pending or once the activity is
                // finishing or destroyed.
                if (!updater.installPending && !updater.activity.isFinishing()
                    && !updater.activity.isDestroyed()) action.invoke();
            }
            case 3 -> ReceiptListener.markSessionClosed(
                (ReceiptListener) target, (String) payload);
            case 1 -> {
                MainActivity activity = (MainActivity) target;
                // The loading flag is cleared even when the payload is null or the activity is
                // gone.
                activity.catalogLoading = false;
                if (!activity.isFinishing() && !activity.isDestroyed()
                    && payload != null) {
                    JSONObject body = (JSONObject) payload;
                    JSONArray nextPlans = body.optJSONArray("plans");
                    if (nextPlans == null) nextPlans = new JSONArray();
                    // Comparing the JSON text skips the update when nothing changed; the screen is
                    // redrawn only when tab 2 is showing.
                    if (!nextPlans.toString().equals(activity.plans.toString())) {
                        activity.plans = nextPlans;
                        if (activity.tab == 2) activity.render();
                    }
                }
            }
            case 2 -> {
                String actionCode = (String) target;
                RedeemCallback callback = (RedeemCallback) payload;
                try {
                    // Order matters: the key is ensured and the device registered before the lease
                    // request, and the lease is applied before its validity is checked.
                    LicenseManager.ensureKey();
                    LicenseManager.instance.register();
                    Pair<?, ?> response =
                        LicenseManager.requestLease(
                            "redeem",
                            new JSONObject().put("code", actionCode)
                        );
                    LicenseManager.instance.applyLease(
                        (String) response.getSecond(), (JSONObject) response.getFirst());
                    // A lease that is applied but still not valid is reported as a failure through
                    // the catch below.
                    if (!LicenseManager.instance.isLeaseValid()) {
                        throw new IllegalArgumentException(
                            "授权已登记，请联网刷新会员状态；如手机已停用请联系客服");
                    }
                    LicenseManager.statusText = "授权码已兑换，会员授权已同步";
                    callback.onResult(
                        Boolean.TRUE,
                        LicenseManager.statusText
                    );
                } catch (Exception error) {
                    String message;
                    // SocketTimeoutException is a subclass of IOException, so it must be tested
                    // first to get its own message.
                    if (error instanceof SocketTimeoutException) {
                        message =
                            "连接超时，结果待确认。"
                                + "请用同一授权码重试，不会重复增加时长。";
                    } else if (error instanceof IOException) {
                        message =
                            "网络连接中断，请联网后用同一授权码重试，"
                                + "或刷新会员状态确认。";
                    } else {
                        // Other exceptions, such as the IllegalArgumentException above, show their
                        // own message, with fixed text when that message is null.
                        message = error.getMessage() != null
                            ? error.getMessage() : "兑换未完成，请检查网络后重试";
                    }
                    callback.onResult(Boolean.FALSE, message);
                }
            }
            default -> {
                List clips = (List) target;
                Context context = (Context) payload;
                // Clips are always queued; playback is started only when AudioPlayer.playing is
                // false.
                AudioPlayer.queue.add(clips);
                if (!AudioPlayer.playing) {
                    AudioPlayer.playNext(context.getApplicationContext());
                }
            }
        }
    }
}
