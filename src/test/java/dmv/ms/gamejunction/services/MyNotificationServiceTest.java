/*
 * Tests MyNotificationService under Robolectric against a CatalogueServer started by Host. The
 * checks cover the notification it posts for the newest note and the launcher-shortcut broadcast
 * it sends for a new app. The first test lets the started service poll by itself and waits for the
 * shortcut. The other tests only create the service and fire single polls by reflection. Each test
 * then reads the server's request log, the shadow NotificationManager, the "note" shared
 * preferences and the application's recorded broadcasts. Every test must set both server and
 * service, because tearDown calls destroy and stop on them without a null check.
 */
package dmv.ms.gamejunction.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import devsite.CatalogueServer;
import dmv.ms.gamejunction.Host;
import dmv.ms.gamejunction.SearchGames;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationServiceTest {

    private static final String SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private CatalogueServer server;
    private ServiceController<MyNotificationService> service;

    /** An activity of an earlier test may have left its MyExceptionHandler as the default. */
    @Before
    public void setUp() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /**
     * Every broadcast the application has sent, kept in send order and filtered to the
     * install-shortcut action.
     */
    private List<Intent> shortcuts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> SHORTCUT.equals(i.getAction())).collect(Collectors.toList());
    }

    /** Runs one of the service's polls (getNote or getNewAppNotif) at once, without the Updater's wait. */
    private void poll(String method) throws Exception {
        // Reads the service's private field "note" and invokes the named no-argument method on the
        // object in it. That method must be declared on that object's own runtime class. It runs
        // on the test thread, and anything it throws arrives wrapped in InvocationTargetException.
        // Renaming the field or the methods breaks this only at run time.
        Field field = MyNotificationService.class.getDeclaredField("note");
        field.setAccessible(true);
        Object note = field.get(service.get());
        Method poll = note.getClass().getDeclaredMethod(method);
        poll.setAccessible(true);
        poll.invoke(note);
    }

    @Test
    public void updaterPostsNewestNoteThenInstallsShortcutForNewApp() throws Exception {
        server = Host.startServer();
        service = Robolectric.buildService(MyNotificationService.class).create().startCommand(0, 1);

        // The shortcut broadcast is the last thing this flow produces, so waiting for it means
        // both polls have finished. The server logs each form request as method, script and fields
        // sorted by name, which shows the note poll ran before the new-app poll.
        Host.await(150, () -> !shortcuts().isEmpty());
        List<String> requests = server.requests();
        assertEquals("POST App.php {NoteId=1, OP=Notify}", requests.get(0));
        assertEquals("POST App.php {AppId=0, OP=NewAppNotify}", requests.get(1));

        // EXTRA_PICTURE being present shows the note's image was fetched. The content intent's
        // saved intent carries the note's link as its data.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Word Search is here", posted.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.extras.containsKey(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("http://devsite.example/games/word-search/", open.getDataString());

        // The launch intent inside the broadcast targets SearchGames and carries the app's package
        // and id as extras. The shortcut's name is an extra on the broadcast itself.
        Intent shortcut = shortcuts().get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SearchGames.class.getName(), shortcut.getComponent().getClassName());
        assertEquals("dmv.ms.quiztime", shortcut.getStringExtra("app_package"));
        assertEquals(2, shortcut.getIntExtra("app_id", 0));
        assertEquals("Quiz Time", shortcuts().get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void noteNeedsLinkFailedPictureStillPostsAndNothingNewerPostsNothing() throws Exception {
        // Note rows are tab-separated, with fields in the order id, image, link, title, content,
        // ticker and date. Note 2 has a link, and note 3 has an empty link and a picture named
        // missing.png.
        server = Host.startServer(
                "note\t2\tnote.png\thttp://devsite.example/news/2\tWith link\tc2\tt2\td2",
                "note\t3\tmissing.png\t\tNo link\tc3\tt3\td3");
        // Only create() is called, not startCommand, so nothing polls until poll() is called
        // below.
        service = Robolectric.buildService(MyNotificationService.class).create();

        poll("getNote");
        Host.await(20, () -> shadowOf(notifications).size() == 1);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // Only note 2 is posted, and it has no EXTRA_PICTURE, so a picture that fails to load does
        // not stop the post. Note 3 has no link and is not posted, yet the stored Id is 3, so the
        // saved id moves past notes that are skipped.
        assertEquals("With link", posted.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(posted.extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals(3, app.getSharedPreferences("note", 0).getInt("Id", 0));

        poll("getNote");
        Host.await(20, () -> server.requests().size() == 2);
        // The second poll asks for notes after 3, and the server answers with an empty body
        // because no row has a higher id.
        assertEquals("POST App.php {NoteId=3, OP=Notify}", server.requests().get(1));
        // This fixed one-second pause gives a late post time to appear before the test asserts
        // that none came.
        long settled = System.currentTimeMillis() + 1000;
        Host.await(5, () -> System.currentTimeMillis() > settled);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void noShortcutForInstalledApp() throws Exception {
        // App rows are tab-separated, with fields in the order id, title, package and image.
        server = Host.startServer("app\t4\tInstalled\tdmv.ms.installed\tapp.png");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "dmv.ms.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        service = Robolectric.buildService(MyNotificationService.class).create();

        poll("getNewAppNotif");
        // One logged request shows the poll reached the server. The pause that follows lets any
        // shortcut broadcast arrive before the test asserts that none was sent.
        Host.await(20, () -> server.requests().size() == 1);
        long settled = System.currentTimeMillis() + 1000;
        Host.await(5, () -> System.currentTimeMillis() > settled);
        assertTrue(shortcuts().isEmpty());
    }
}
