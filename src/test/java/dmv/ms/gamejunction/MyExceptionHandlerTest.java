/*
 * Checks the crash path. A crash passed to the default handler finishes the activity, schedules an
 * alarm that restarts MainWindow with the CRASH flag, and ends the process with status 2. The
 * restarted MainWindow must then show the error toast. A security manager that refuses exit keeps
 * the test JVM alive through the exit call.
 */
package dmv.ms.gamejunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyExceptionHandlerTest {

    /** Refuses System.exit so that the JVM running the tests lives on. */
    private static class NoExit extends SecurityManager {
        /**
         * Allows every other permission check, so installing and removing this manager does not
         * itself fail.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void crashSchedulesMainWindowWithCrashFlagAndEndsActivity() {
        Application app = RuntimeEnvironment.getApplication();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Expected to be in place once GameActivity is set up.
        assertTrue(handler instanceof MyExceptionHandler);

        System.setSecurityManager(new NoExit());
        try {
            // The handler's exit call surfaces here as the SecurityException thrown by checkExit,
            // carrying the status.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException expected) {
            assertEquals("exit 2", expected.getMessage());
        } finally {
            // Removed in finally so that later code runs without it, whatever the handler threw.
            System.setSecurityManager(null);
        }

        assertTrue(activity.isFinishing());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainWindow.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("CRASH", false));

        // Launching with the saved restart intent must toast the some_wrong string.
        Robolectric.buildActivity(MainWindow.class, restart).setup();
        assertEquals(app.getString(R.string.some_wrong), ShadowToast.getTextOfLatestToast());
    }
}
