/*
 * The start (host code): runs the app's launcher activity, as the manifest names it, under
 * Robolectric with the stand-ins (HostSetup; the stand-in server serving the folder
 * -Dupdates.dir, by default target/stubs/updates, empty), lets it settle a few seconds, and
 * prints what the screen shows. Run by: mvn -q -B test-compile exec:exec@start
 * (a main that runs this class with JUnit; not part of the test run, which takes *Test classes).
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println("start failed: " + failure.getMessage());
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        File updates = new File(System.getProperty("updates.dir", new File(StandInProcess.hostDir(), "updates").getPath()));
        try (StandInProcess server = StandInProcess.start(updates)) {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launcher == null) throw new IllegalStateException("the manifest names no launcher activity");
            Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            // Background work (licence, update check) answers on other threads: let it land.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.print(Screen.dump(activity));
        }
    }
}
