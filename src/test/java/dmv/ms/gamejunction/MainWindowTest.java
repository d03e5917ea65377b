/*
 * Robolectric checks of the home screen against a local catalogue server started for each test.
 * They cover the request it sends, the featured pager and home rows it fills, the recently played
 * list, the first-run instructions, the notification service and the offline cache. They also
 * check what tapping featured pages, recent cards and home cards records and opens. Every launch
 * waits until the first home card exists, so assertions run on a filled list.
 */
package dmv.ms.gamejunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import devsite.CatalogueServer;
import dmv.ms.gamejunction.assentials.Meghraj;
import dmv.ms.gamejunction.dbhelper.GameDBHelper;
import dmv.ms.gamejunction.dbhelper.SnapDBHelper;
import dmv.ms.gamejunction.gamesnap.App;
import dmv.ms.gamejunction.services.MyNotificationService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    private CatalogueServer server;
    /**
     * The same application the activities run in, so its preferences and databases are the ones
     * MainWindow reads.
     */
    private Application app = RuntimeEnvironment.getApplication();

    /**
     * A fresh server for each test, stopped after it; a test that stops the server itself starts
     * it again so tearDown has one to stop.
     */
    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(Meghraj.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private MainWindow launch() throws Exception {
        return launch(new Intent(app, MainWindow.class));
    }

    /** Starts MainWindow and waits until its home list is filled. */
    private MainWindow launch(Intent intent) throws Exception {
        // Waits up to twenty seconds, since card returns null until the response has arrived and
        // both the row and its cards are laid out.
        MainWindow activity = Robolectric.buildActivity(MainWindow.class, intent).setup().get();
        RecyclerView home = activity.findViewById(R.id.rvHome);
        Host.await(20, () -> card(home, 0) != null);
        return activity;
    }

    /** The i-th game card of the home list's first row. */
    private static View card(RecyclerView home, int i) {
        // Position 0 is the first row, and its item view is the row's own RecyclerView, as
        // SnapAdapter builds it.
        RecyclerView.ViewHolder row = home.findViewHolderForAdapterPosition(0);
        if (row == null) return null;
        RecyclerView.ViewHolder card = ((RecyclerView) row.itemView).findViewHolderForAdapterPosition(i);
        return card == null ? null : card.itemView;
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.nameTextView)).getText().toString();
    }

    @Test
    public void startShowsFeaturedHomeAndRecentlyPlayedWithInstructions() throws Exception {
        // Seeded before launch so that the onResume refresh shows it as the first recent card.
        new GameDBHelper(app).insertOrReplace("3", "Bubble Shooter", "t", "http://devsite.example/games/bubble-shooter/");
        MainWindow activity = launch();

        // MyApplcation is expected to hold the running application as its instance.
        assertEquals(app, MyApplcation.getInstance());
        assertTrue(server.requests().contains("POST AppMainTask.php {OP=GamesList}"));
        // Six featured pages and six cards in the first home row, both from the catalogue file the
        // server starts with.
        assertEquals(6, ((ViewPager) activity.findViewById(R.id.vpFeatured)).getAdapter().getCount());
        RecyclerView home = activity.findViewById(R.id.rvHome);
        assertEquals(6, ((RecyclerView) home.getChildAt(0)).getAdapter().getItemCount());
        RecyclerView recent = activity.findViewById(R.id.rvRecent);
        assertEquals("Bubble Shooter", title(recent.findViewHolderForAdapterPosition(0).itemView));

        // A fresh test has no instruction key stored, so the dialog is up.
        Dialog instructions = ShadowDialog.getLatestDialog();
        assertTrue(instructions.isShowing());
        assertEquals(app.getString(R.string.game_open_instructions),
                ((TextView) instructions.findViewById(R.id.tvContent)).getText().toString());

        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(SearchGames.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmingInstructionsStoresItThanksAndStartsNotifications() throws Exception {
        launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPlay).performClick();

        assertTrue(prefs().getBoolean(Meghraj.IS_SHOWS_INSTRUCTION, false));
        assertEquals("Thanks!", ShadowToast.getTextOfLatestToast());
        assertEquals(MyNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Cleared so that a dialog from the second launch would be the latest; none must appear
        // now that the key is stored, and the service starts straight from onCreate.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MyNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void homeListIsCachedAndShownOfflineOrOnFailedRequest() throws Exception {
        // Marks the instructions as seen so that no dialog covers the screen.
        prefs().edit().putBoolean(Meghraj.IS_SHOWS_INSTRUCTION, true).commit();
        launch();
        assertEquals(6, new SnapDBHelper(app).getAllRecords().getCount());

        // With the server down the request fails, and the error listener fills the home list from
        // the six cached rows.
        server.stop();
        MainWindow failed = launch();
        assertEquals(6, ((RecyclerView) ((RecyclerView) failed.findViewById(R.id.rvHome)).getChildAt(0)).getAdapter().getItemCount());

        // Restarted so that any request sent would be recorded; with no active network the
        // activity takes the offline path, which the empty request log confirms.
        server = Host.startServer();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainWindow offline = launch();
        assertTrue(server.requests().isEmpty());

        // A card from the cached list still opens its detail dialog, whose text must be non-empty
        // and end with a blank line.
        View card = card(offline.findViewById(R.id.rvHome), 0);
        card.performClick();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        assertTrue(content.getText().toString().endsWith("\n\n"));
        assertFalse(content.getText().toString().trim().isEmpty());
    }

    @Test
    public void featuredPageRecordsGameAndOpensIt() throws Exception {
        prefs().edit().putBoolean(Meghraj.IS_SHOWS_INSTRUCTION, true).commit();
        MainWindow activity = launch();
        ViewPager pager = activity.findViewById(R.id.vpFeatured);
        View page = pager.getChildAt(0);
        page.performClick();

        String title = ((TextView) page.findViewById(R.id.textViewTitle)).getText().toString();
        List<App> recent = new GameDBHelper(app).getRecentGames();
        assertEquals(title, recent.get(0).getTitle());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(recent.get(0).getUrl_html5(), started.getStringExtra(Meghraj.KEYGAMELINK));
    }

    @Test
    public void recentlyPlayedCardCountsPlayOpensGameAndShares() throws Exception {
        prefs().edit().putBoolean(Meghraj.IS_SHOWS_INSTRUCTION, true).commit();
        String link = "http://devsite.example/games/road-racer/";
        new GameDBHelper(app).insertOrReplace("4", "Road Racer", "t", link);
        MainWindow activity = launch();
        View card = ((RecyclerView) activity.findViewById(R.id.rvRecent)).findViewHolderForAdapterPosition(0).itemView;

        // A tap on a recent card opens the game and reports a play for id 4; the await polls until
        // the server's play count for that id reaches the asserted total.
        card.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getStringExtra(Meghraj.KEYGAMELINK));
        Host.await(20, () -> server.plays("4") == 22);
        assertTrue(server.requests().contains("POST AppMainTask.php {ID=4, OP=NoOfPlay}"));

        // Sharing wraps a send intent in a chooser; its text is the app link, a blank line, then
        // the game link.
        card.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Meghraj.PLAY_URL_LINK + "\n\n" + link, share.getStringExtra(Intent.EXTRA_TEXT));

        // A tap on a card that is being removed has no adapter position and is ignored.
        ((RecyclerView) activity.findViewById(R.id.rvRecent)).getAdapter().notifyItemRemoved(0);
        card.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void gameDetailPlayOpensGameAndLongPressOpensLinkElsewhere() throws Exception {
        prefs().edit().putBoolean(Meghraj.IS_SHOWS_INSTRUCTION, true).commit();
        MainWindow activity = launch();
        View card = card(activity.findViewById(R.id.rvHome), 1);
        String title = title(card);

        // A home card tap opens the detail dialog; Play closes it, records the game first among
        // the recent games and opens GameActivity with the recorded link.
        card.performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.btnPlay).performClick();
        assertFalse(detail.isShowing());
        App played = new GameDBHelper(app).getRecentGames().get(0);
        assertEquals(title, played.getTitle());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(played.getUrl_html5(), started.getStringExtra(Meghraj.KEYGAMELINK));

        card.performClick();
        // A long press on Play instead sends a view intent for the same link, for another app to
        // open.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPlay).performLongClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(played.getUrl_html5(), view.getDataString());
    }
}
