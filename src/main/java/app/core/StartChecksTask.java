/*
 * Runs one step of StartChecksActivity's startup checks, chosen by step: 0 resumes the checks, 1
 * finishes them, and any other value applies the result of an authorization refresh.
 */
package app.core;

import cn.valletix.mobile.StartChecksActivity;

public final class StartChecksTask implements Runnable {
    public final int step;
    public final StartChecksActivity activity;

    public StartChecksTask(StartChecksActivity activityValue, int stepValue) {
        step = stepValue;
        activity = activityValue;
    }

    @Override
    public void run() {
        switch (step) {
            case 0 -> StartChecksActivity.resumeChecks(activity);
            case 1 -> StartChecksActivity.finishChecks(activity);
            default -> {
                // refreshing is cleared first. A valid lease continues the checks. Otherwise, an
                // expiry time above 0 that is not later than now in seconds shows the expired
                // prompt with action 0; every other case, including an expiry of 0, shows
                // statusText with the retry action 1.
                activity.refreshing = false;
                activity.authorizationReady = LicenseManager
                    .instance.isLeaseValid();
                if (activity.authorizationReady) activity.check();
                else if (LicenseManager.expiresAt() > 0
                    && LicenseManager.expiresAt()
                    <= System.currentTimeMillis() / 1000L)
                    activity.needs(
                        0,
                        "试用 / 使用授权已到期，请查看使用状态。",
                        "查看使用状态",
                        new StartChecksAction(activity, 0)
                    );
                else activity.needs(
                    0,
                    LicenseManager.statusText,
                    "重试授权检查",
                    new StartChecksAction(activity, 1)
                );
            }
        }
    }
}
