/*
 * Robolectric checks of the search screen against a local catalogue server. It first lists all
 * games in a three-column grid, and a submitted query posts a SearchGame request. The floating
 * button reloads the full list. An empty result or a failed request shows the no-result image with
 * a toast. An intent carrying a package and an app id opens that package's store page, reports a
 * click and closes the screen.
 */
package dmv.ms.gamejunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import devsite.CatalogueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchGamesTest {

    private CatalogueServer server;
    private Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Gives -1 while no adapter is set, so a wait on a count cannot pass before the first list
     * arrives.
     */
    private static int shown(SearchGames activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.rvCategoryGames)).getAdapter();
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /**
     * Submits the query, then waits until the server has seen the expected total of requests and
     * the loading image is gone, so the list shown is the answer to this query.
     */
    private void search(SearchGames activity, String query, int requests) throws Exception {
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(query, true);
        Host.await(20, () -> server.requests().size() == requests
                && activity.findViewById(R.id.ivLoading).getVisibility() == View.GONE);
    }

    @Test
    public void listsGamesInGridSearchesAndRefreshes() throws Exception {
        SearchGames activity = Robolectric.buildActivity(SearchGames.class).setup().get();
        Host.await(20, () -> shown(activity) == 6);
        RecyclerView grid = activity.findViewById(R.id.rvCategoryGames);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        search(activity, "space race", 2);
        // The query is split into keys: Key1 is the whole text, and for "space race" Key2 is race
        // and Key3 is space.
        assertEquals("POST AppMainTask.php {Key1=space race, Key2=race, Key3=space, OP=SearchGame}", server.requests().get(1));
        assertEquals(3, shown(activity));

        search(activity, "chess", 3);
        // No games match chess, so the no-result image and a toast appear.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivNoResult).getVisibility());
        assertEquals(app.getString(R.string.no_result_found), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.fab).performClick();
        Host.await(20, () -> shown(activity) == 6);
        // The refresh is sent as the fourth request, a plain GamesList.
        assertEquals("POST AppMainTask.php {OP=GamesList}", server.requests().get(3));
        assertEquals(View.GONE, activity.findViewById(R.id.ivNoResult).getVisibility());
    }

    @Test
    public void oneWordQueryUsesItForAllKeysAndFailedRequestsToast() throws Exception {
        SearchGames activity = Robolectric.buildActivity(SearchGames.class).setup().get();
        Host.await(20, () -> shown(activity) == 6);
        search(activity, "Puzzle", 2);
        // A one-word query fills all three keys with that word.
        assertEquals("POST AppMainTask.php {Key1=Puzzle, Key2=Puzzle, Key3=Puzzle, OP=SearchGame}", server.requests().get(1));
        assertEquals(1, shown(activity));

        server.stop();
        // With the server down the refresh fails, showing the no-result image and the time-out
        // toast; the server is started again afterwards so tearDown can stop it.
        activity.findViewById(R.id.fab).performClick();
        Host.await(20, () -> activity.findViewById(R.id.ivNoResult).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.connection_time_out), ShadowToast.getTextOfLatestToast());
        server = Host.startServer();
    }

    @Test
    public void shortcutOpensStorePageCountsClickAndCloses() throws Exception {
        // The store intent uses the market scheme with the package as id; the activity finishes at
        // once and the click for app id 2 is reported to the server.
        Intent shortcut = new Intent(app, SearchGames.class).putExtra("app_package", "dmv.ms.quiztime").putExtra("app_id", 2);
        SearchGames activity = Robolectric.buildActivity(SearchGames.class, shortcut).setup().get();

        assertEquals("market://details?id=dmv.ms.quiztime", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        Host.await(20, () -> server.clicks("2") == 1);
    }

    @Test
    public void shortcutFallsBackToWebStorePageWithoutStoreApp() throws Exception {
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=dmv.ms.quiztime");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With checkActivities on, starting an activity that nothing resolves fails, so the market
        // link fails and the web page, which the registered browser entry resolves, is opened
        // instead.
        shadowOf(app).checkActivities(true);

        Intent shortcut = new Intent(app, SearchGames.class).putExtra("app_package", "dmv.ms.quiztime").putExtra("app_id", 2);
        SearchGames activity = Robolectric.buildActivity(SearchGames.class, shortcut).setup().get();

        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }
}
