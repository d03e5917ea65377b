/*
 * Restarts the app after an uncaught exception: it schedules MainWindow with a CRASH extra through
 * AlarmManager about 10 ms ahead, finishes the activity it was built with, then ends the process
 * with exit code 2.
 */
package dmv.ms.gamejunction;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Activity acitvity;

    public MyExceptionHandler(Activity acitvity) {
        this.acitvity = acitvity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {

        Intent intent = new Intent(acitvity, MainWindow.class);
        intent.putExtra("CRASH", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Takes its context from MyApplcation.getInstance(), so it depends on
        // MyApplcation.onCreate having run; the system holds the alarm, so it survives
        // System.exit.
        PendingIntent pendingIntent = PendingIntent.getActivity(MyApplcation.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) MyApplcation.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, pendingIntent);
        acitvity.finish();
        System.exit(2);
    }
}
