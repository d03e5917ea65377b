/*
 * Polls a server on a background thread while the service is started, saves any newer news item or
 * promoted app in shared preferences, and shows it as a notification or as a home-screen shortcut.
 * onStart launches the single Updater thread, which calls AielNote's two fetch methods in turn
 * with sleeps between them, and onDestroy interrupts it. Each fetch sends the highest id handled
 * so far and keeps any higher ids from the reply. A new id hands an image URL to Picasso, whose
 * Target callbacks read the saved fields back and build the notification or shortcut. The
 * isRunning flag is shared between the lifecycle methods and the thread's loop.
 */
package dmv.ms.gamejunction.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dmv.ms.gamejunction.R;
import dmv.ms.gamejunction.SearchGames;
import dmv.ms.gamejunction.assentials.Meghraj;
import dmv.ms.gamejunction.assentials.MyCommand;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class  MyNotificationService extends Service {
    /**
     * Holds the fetch logic and the last parsed values; created in onCreate and used only from the
     * Updater thread and the callbacks it triggers.
     */
    private AielNote note;
    /**
     * Created once per service instance; a Thread can be started only once, so it is cleared in
     * onDestroy rather than reused.
     */
    private Updater updater;
    /**
     * Set by onStart and cleared by onDestroy or by the thread's own interrupt handler; the
     * Updater loop checks it before each round.
     */
    private boolean isRunning = false;

    /**
     * Opened on the "news" file in onCreate; AielNote has its own field of the same name on the
     * "note" file, which is the one the fetch code uses.
     */
    static SharedPreferences spre;

    /**
     * Android creates services through a public no-argument constructor, so setup that needs a
     * Context waits until onCreate.
     */
    public MyNotificationService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helpers are built here rather than in the constructor, because AielNote's
        // constructor calls getSharedPreferences, which needs the service's Context to be
        // attached.
        updater = new Updater();
        note = new AielNote();
        spre = getSharedPreferences("news", Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: a client that binds gets this exception instead of a binder,
        // so the service works only through start calls.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public synchronized void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // onStart can be called several times for one instance. The flag keeps the thread from
        // being started twice, because Thread.start throws on a second call. It is set before the
        // start, since the Updater's loop runs only while it is true.
        if (!isRunning) {
            isRunning = true;
            updater.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base implementation calls onStart, which is where the thread is started, so removing
        // this delegation would stop the polling from ever running.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        if (isRunning) {
            // Updater.interrupt is used, to be able to break a long Sleep Call.
            updater.interrupt();
            isRunning = false;
        }
        // Drops the finished thread; a later start needs a fresh service instance and so a new
        // onCreate.
        updater = null;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package not on the device, and that
     * exception is the only thing turned into false.
     */
    private boolean isInstalled(String package_name) {
        try {
            getPackageManager().getApplicationInfo(package_name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * On API 21 and newer it uses the notification drawable, otherwise the launcher mipmap; the
     * same id also serves as the fallback shortcut icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notification : R.mipmap.ic_launcher;
    }

    /**
     * Shares its fields and the "note" preferences between the network reply handlers, which write
     * them, and the two Picasso targets, which read the saved values back.
     */
    private class AielNote {
        private SharedPreferences spre;

        /**
         * The "new" ids hold the id of the last array element parsed from a reply; the "cur" ids
         * hold the highest id handled so far and are what each request sends.
         */
        private int newNoteId, curNoteId, newAppId, curAppId;

        public AielNote() {
            this.spre = getSharedPreferences("note", Context.MODE_PRIVATE);
            // Seeded from storage so a restarted service does not show old entries again; notes
            // start at 1 and apps at 0 when nothing is stored.
            this.curNoteId = this.spre.getInt("Id", 1);
            this.curAppId = this.spre.getInt("app_id", 0);
        }

        /**
         * Overwritten by every parsed element, so after a reply they hold the last element's
         * values.
         */
        private String title, content, link, image, ticker, date, packageName, appTitle, iconImage;

        /**
         * Kept in a field because Picasso holds targets only weakly; a target created inline could
         * be collected before the image arrives and no callback would run.
         */
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    // The text comes from the entry getNote last saved; the literal defaults apply
                    // only when nothing was saved.
                    image = spre.getString("Image", "image");
                    link = spre.getString("Link", "Link");
                    title = spre.getString("Title", "Title");
                    content = spre.getString("Content", "Content");
                    ticker = spre.getString("Ticker", "Ticker");
                    date = spre.getString("Date", "date");

                    // Masking keeps the low 28 bits, so m is never negative and differs between
                    // calls, which makes it a distinct PendingIntent request code for each
                    // notification.
                    int m = (int) (System.currentTimeMillis() & 0xfffffff);
                    // Since m is non-negative the id is 1 or 2, for example m=7 gives 2 and m=10
                    // gives 1, so at most two of these notifications show at once and a new one
                    // with the same id replaces the older.
                    int mId =  m%2 + 1;
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // Tapping opens the saved link with whatever app handles it; getNote saves
                    // only entries with a non-empty link.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent contentIntent = PendingIntent.getActivity(MyNotificationService.this, m,
                            browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder  = new NotificationCompat.Builder(MyNotificationService.this);

                    // setStyle is called twice and the builder keeps only the last style, so the
                    // big-picture layout with the content as summary is what appears.
                    Notification mNotification = mBuilder.setContentTitle(title)
                            .setContentText(content)
                            .setTicker(ticker)
                            .setContentIntent(contentIntent)
                            .setSmallIcon(getNotificationIcon())
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                            .setStyle(
                                    new NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                                            .setSummaryText(content))
                            .build();

                    // Auto-cancel removes the notification when tapped; the defaults add the
                    // system light, sound and vibration.
                    mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    mNotification.defaults |= Notification.DEFAULT_LIGHTS;
                    mNotification.defaults |= Notification.DEFAULT_SOUND;
                    mNotification.defaults |= Notification.DEFAULT_VIBRATE;
                    mNotificationManager.notify(mId, mNotification);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                try {
                    image = spre.getString("Image", "image");
                    link = spre.getString("Link", "Link");
                    title = spre.getString("Title", "Title");
                    content = spre.getString("Content", "Content");
                    ticker = spre.getString("Ticker", "Ticker");
                    date = spre.getString("Date", "date");

                    int m = (int) (System.currentTimeMillis() & 0xfffffff);
                    int mId =  m%2 + 1;
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent contentIntent = PendingIntent.getActivity(MyNotificationService.this, m,
                            browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder  = new NotificationCompat.Builder(MyNotificationService.this);

                    Notification mNotification = mBuilder.setContentTitle(title)
                            .setContentText(content)
                            .setTicker(ticker)
                            .setContentIntent(contentIntent)
                            .setSmallIcon(getNotificationIcon())
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                            .setStyle(
                                    new NotificationCompat.BigTextStyle().bigText(content))
                            .build();

                    mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    mNotification.defaults |= Notification.DEFAULT_LIGHTS;
                    mNotification.defaults |= Notification.DEFAULT_SOUND;
                    mNotification.defaults |= Notification.DEFAULT_VIBRATE;
                    mNotificationManager.notify(mId, mNotification);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        /*Create shortcut*/
        Target appTarget = new Target() {
            // Fires once the promoted app's icon has downloaded and sends a shortcut request that
            // carries that icon.
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    // The icon is scaled to 128 by 128 with filtering, whatever the size of the
                    // downloaded image.
                    Bitmap icon = Bitmap.createScaledBitmap(bitmap, 128, 128, true);

                    // Values come from what getNewAppNotif saved; reading app_id here also
                    // overwrites curAppId with the stored id, defaulting to 1.
                    iconImage = spre.getString("app_image", null);
                    packageName = spre.getString("app_package", "dmv.ms.gamestore");
                    appTitle = spre.getString("app_title", "Game Store");
                    curAppId = spre.getInt("app_id", 1);

                    // The shortcut opens this app's SearchGames screen with the promoted app's
                    // title, package and id as extras, not the promoted app itself.
                    Intent shortcutIntent = new Intent(MyNotificationService.this, SearchGames.class);
                    shortcutIntent.putExtra("app_title", appTitle);
                    shortcutIntent.putExtra("app_package", packageName);
                    shortcutIntent.putExtra("app_id", curAppId);

                    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // CLEAR_TOP brings an existing SearchGames instance forward by finishing the
                    // activities above it.
                    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appTitle);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                    // Launchers that accept this broadcast action add the shortcut; nothing
                    // reports back whether one did, and a failure here only logs.
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    sendBroadcast(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                try {
                    iconImage = spre.getString("app_image", null);
                    packageName = spre.getString("app_package", "dmv.ms.gamestore");
                    appTitle = spre.getString("app_title", "Game Store");
                    curAppId = spre.getInt("app_id", 1);

                    Intent shortcutIntent = new Intent(MyNotificationService.this, SearchGames.class);
                    shortcutIntent.putExtra("app_title", appTitle);
                    shortcutIntent.putExtra("app_package", packageName);
                    shortcutIntent.putExtra("app_id", curAppId);

                    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appTitle);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(MyNotificationService.this,
                                    getNotificationIcon()));
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    sendBroadcast(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        /**
         * Asks the server for notes newer than curNoteId and, if a newer id arrives, saves it and
         * starts loading its image into target.
         */
        private void getNote(){
            MyCommand cmd = new MyCommand( MyNotificationService.this);
            try {
                // The request is queued on a MyCommand object and sent by the execute call at the
                // end.
                cmd.add(new StringRequest(Request.Method.POST, Meghraj.app,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // Replies shorter than 15 characters after trimming, such as
                                    // "[]" or a short status word, are treated as having nothing
                                    // new.
                                    if (response.trim().length() < 15)
                                        return;
                                    JSONArray apps = new JSONArray(response);
                                    for (int i = 0; i < apps.length(); i++) {
                                        JSONObject each_note = apps.getJSONObject(i);
                                        newNoteId = each_note.getInt("id");
                                        image = each_note.getString("image");
                                        link = each_note.getString("link");
                                        title = each_note.getString("title");
                                        content = each_note.getString("content");
                                        ticker = each_note.getString("ticker");
                                        date = each_note.getString("date");

                                        // Each element above curNoteId with a link is saved, and
                                        // later ones overwrite earlier ones. With curNoteId 5 and
                                        // ids 6 then 7, the stored entry is 7 and 7's image is
                                        // loaded.
                                        if(newNoteId > curNoteId && link.length()>0){
                                            SharedPreferences.Editor editor = spre.edit();
                                            editor.putInt("Id",  newNoteId);
                                            editor.putString("Image", image);
                                            editor.putString("Link", link);
                                            editor.putString("Title", title);
                                            editor.putString("Content", content);
                                            editor.putString("Ticker", ticker);
                                            editor.putString("Date", date);
                                            // apply writes asynchronously but updates the
                                            // in-memory values at once, so the target's later
                                            // reads see them. Elements saved before a JSON error
                                            // in a later element stay saved.
                                            editor.apply();
                                        }
                                    }

                                    // The id is stored here even when the loop skipped the element
                                    // for an empty link, so such an id is not requested again.
                                    if(newNoteId > 0 && newNoteId > curNoteId) {
                                        curNoteId = newNoteId;
                                        SharedPreferences.Editor editor = spre.edit();
                                        editor.putInt("Id", newNoteId);
                                        editor.apply();
                                        // Picasso delivers target callbacks on the main thread, so
                                        // the notification is built there.
                                        Picasso.with(MyNotificationService.this)
                                                .load(image)
                                                .into(target);
                                    }
                                } catch (Exception e) {
                                    // A missing field makes getInt or getString throw and stops
                                    // processing the rest of the array.
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            // Errors are ignored; curNoteId is unchanged, so the next round sends
                            // the same request again.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map <String, String> params = new HashMap <>();
                        params.put("OP", "Notify");
                        params.put("NoteId", String.valueOf(curNoteId));
                        return params;
                    }
                });
            }catch(Exception e){
                e.printStackTrace();
            }
            cmd.execute();
        }

        /**
         * Same pattern for promoted apps: newer entries with a package name are saved, and a
         * shortcut is requested only for an app not installed on the device.
         */
        private void getNewAppNotif(){
            MyCommand cmd = new MyCommand(MyNotificationService.this);
            try{
                cmd.add(new StringRequest(Request.Method.POST, Meghraj.app,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    if (response.trim().length() < 15)
                                        return;
                                    JSONArray apps = new JSONArray(response);
                                    for (int i = 0; i < apps.length(); i++) {
                                        JSONObject new_app = apps.getJSONObject(i);

                                        newAppId = new_app.getInt("id");
                                        appTitle = new_app.getString("title");
                                        packageName = new_app.getString("package");
                                        iconImage = new_app.getString("image");

                                        // With curAppId 3 and ids 4 then 5, the stored app is 5,
                                        // and its package decides below whether a shortcut is
                                        // made.
                                        if(newAppId > curAppId && packageName.length() > 0){
                                            SharedPreferences.Editor editor = spre.edit();
                                            editor.putInt("app_id",  newAppId);
                                            editor.putString("app_title",  appTitle);
                                            editor.putString("app_package", packageName);
                                            editor.putString("app_image", iconImage);
                                            editor.apply();
                                        }
                                    }

                                    if(newAppId > 0 && newAppId > curAppId) {
                                        // The in-memory id advances even when the app is
                                        // installed, so that app is not offered again while this
                                        // service runs. Only the not-installed branch stores the
                                        // id at this point.
                                        curAppId = newAppId;

                                        // Checks the package of the last parsed element, the same
                                        // element whose icon is loaded.
                                        if(!isInstalled(packageName)) {
                                            SharedPreferences.Editor editor = spre.edit();
                                            editor.putInt("app_id", newAppId);
                                            editor.apply();

                                            Picasso.with(MyNotificationService.this).load(iconImage)
                                                    .into(appTarget);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map <String, String> params = new HashMap <>();
                        params.put("OP", "NewAppNotify");
                        params.put("AppId", String.valueOf(curAppId));
                        return params;
                    }
                });
            }catch(Exception e){
                e.printStackTrace();
            }
            cmd.execute();

        }

    }

    /**
     * Runs the polling schedule until interrupted or until isRunning turns false.
     */
    class Updater extends Thread {


        static final long DELAY = 1*60*1000; // 1 minute
        static final long LONGDELAY = 360*60*1000; // 6 hours

        public Updater() {
            super("Updater");
        }

        @Override
        public void run() {
            // Thread was built without a Runnable, so the base run does nothing here.
            super.run();
            // One round takes about 6 hours 2 minutes of sleep, that is 60,000 ms, 60,000 ms and
            // 21,600,000 ms, plus whatever time the two fetch calls take.
            while (isRunning) {
                try {
                    // The first note fetch happens only after a minute, and apps are fetched a
                    // minute after that.
                    Thread.sleep(DELAY);

                    //Get Notifications
                    note.getNote();

                    Thread.sleep(DELAY);
                    //GetNewApp Installs
                    note.getNewAppNotif();

                    // Wait
                    Thread.sleep(LONGDELAY);
                } catch (InterruptedException e) {
                    // The interrupt from onDestroy usually lands in one of the sleeps; clearing
                    // the flag ends the loop after this iteration.
                    isRunning = false;
                } catch (Exception e){
                    // Other failures are logged and the loop continues with the next round.
                    e.printStackTrace();
                }
            }
        }
    }

}
