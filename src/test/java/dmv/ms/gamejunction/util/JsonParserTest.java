/*
 * Checks JsonParser on hand-built game JSON, and checks the two SQLite helpers, under Robolectric.
 * game() builds a complete entry, while BAD has only ID and title. The tests show that parsing
 * stops at a bad entry and keeps the items read before it. shown() binds each adapter row and
 * counts the games in that row's nested RecyclerView, so assertions can compare row counts of what
 * the home screen would display.
 */
package dmv.ms.gamejunction.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import dmv.ms.gamejunction.dbhelper.GameDBHelper;
import dmv.ms.gamejunction.dbhelper.SnapDBHelper;
import dmv.ms.gamejunction.gamesnap.App;
import dmv.ms.gamejunction.gamesnap.SnapAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every value is a JSON string, including ID and no_of_play, and each one derives from the
     * arguments. For example, game(3, "Three") gives thumbnail "t3", cover "c3", url_html5 "u3",
     * content "about Three" and no_of_play "3".
     */
    private static String game(int id, String title) {
        return "{\"ID\":\"" + id + "\",\"title\":\"" + title + "\",\"thumbnail\":\"t" + id + "\",\"cover\":\"c" + id
                + "\",\"url_html5\":\"u" + id + "\",\"content\":\"about " + title + "\",\"no_of_play\":\"" + id + "\"}";
    }

    private static final String BAD = "{\"ID\":\"9\",\"title\":\"No cover\"}";

    /** How many games each row of the adapter shows. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<Integer> shown(SnapAdapter adapter) {
        // The raw types allow createViewHolder and bindViewHolder to be called without knowing
        // SnapAdapter's holder type. Every row is created with view type 0. The cast throws if an
        // item view is not a RecyclerView.
        List<Integer> rows = new ArrayList<>();
        RecyclerView.Adapter raw = adapter;
        for (int row = 0; row < adapter.getItemCount(); row++) {
            RecyclerView.ViewHolder holder = raw.createViewHolder(new FrameLayout(app), 0);
            raw.bindViewHolder(holder, row);
            rows.add(((RecyclerView) holder.itemView).getAdapter().getItemCount());
        }
        return rows;
    }

    @Test
    public void publicParseCallsKeepItemsBeforeBadEntry() {
        List<App> games = new ArrayList<>();
        games.add(new App("0", "already there", "", "", "", ""));
        // The list starts with one item, and parsing appends One and Two before stopping at BAD,
        // so Three is dropped. That gives 1 + 2 = 3 items, with Two at index 2.
        JsonParser.getHomeVPGameList("[" + game(1, "One") + "," + game(2, "Two") + "," + BAD + "," + game(3, "Three") + "]", games);
        assertEquals(3, games.size());
        assertEquals("Two", games.get(2).getTitle());
        assertEquals("u2", games.get(2).getUrl_html5());

        List<App> random = new ArrayList<>();
        // The entries are read from the "response" array of an object. The bare array passed next
        // adds nothing, so the size stays 1.
        JsonParser.getRandomGamesList("{\"response\":[" + game(5, "Five") + "," + BAD + "]}", random);
        assertEquals(1, random.size());
        assertEquals("c5", random.get(0).getCover());
        JsonParser.getRandomGamesList("[" + game(6, "Six") + "]", random);
        assertEquals(1, random.size());

        SnapDBHelper db = new SnapDBHelper(app);
        SnapAdapter adapter = JsonParser.getHomeGamesList("[" + game(7, "Seven") + "," + BAD + "]", app, true, db);
        assertEquals(List.of(1), shown(adapter));
    }

    @Test
    public void homeListReplacesRecordsOnFullSetAndShowsCacheOtherwise() {
        SnapDBHelper db = new SnapDBHelper(app);
        // Given a null body and false on a fresh database, the adapter has no rows.
        assertEquals(List.of(), shown(JsonParser.getHomeGamesList(null, app, false, db)));

        JsonParser.getHomeGamesList("[" + game(1, "One") + "," + game(2, "Two") + "]", app, true, db);
        // A second full set replaces the stored records instead of adding to them. Only game 3
        // remains, and it is stored with its content.
        SnapAdapter fresh = JsonParser.getHomeGamesList("[" + game(3, "Three") + "]", app, true, db);
        assertEquals(List.of(1), shown(fresh));
        Cursor records = db.getAllRecords();
        records.moveToFirst();
        assertEquals(3, records.getInt(records.getColumnIndex("id")));
        assertEquals("about Three", records.getString(records.getColumnIndex("content")));

        // An HTML body, an empty array, and a null body with false all still show the one cached
        // row. A failed or empty answer therefore leaves the cache as it was.
        assertEquals(List.of(1), shown(JsonParser.getHomeGamesList("<html>error</html>", app, true, db)));
        assertEquals(List.of(1), shown(JsonParser.getHomeGamesList("[]", app, true, db)));
        assertEquals(List.of(1), shown(JsonParser.getHomeGamesList(null, app, false, db)));
    }

    @Test
    public void recentGamesReplaceByIdAndShareTheDatabaseWithTheHomeCache() {
        GameDBHelper recent = new GameDBHelper(app);
        // insertOrReplace with id "1" a second time replaces that row, so there are two rows, with
        // "One again" first.
        recent.insertOrReplace("1", "One", "t1", "u1");
        recent.insertOrReplace("2", "Two", "t2", "u2");
        recent.insertOrReplace("1", "One again", "t1", "u1");
        List<App> games = recent.getRecentGames();
        assertEquals(2, games.size());
        assertEquals("One again", games.get(0).getTitle());
        assertEquals("Two", games.get(1).getTitle());

        SnapDBHelper cache = new SnapDBHelper(app);
        // getAllRecords counts 1 after a single insert, so the recent-game rows added above do not
        // appear among the cached home records.
        cache.insert("4", "Four", "t4", "c4", "u4", "about Four", "0");
        assertEquals(1, cache.getAllRecords().getCount());
    }
}
