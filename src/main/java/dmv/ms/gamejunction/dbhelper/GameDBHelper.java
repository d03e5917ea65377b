package dmv.ms.gamejunction.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dmv.ms.gamejunction.gamesnap.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Recently played games, one row a game id; the table lives in SnapDBHelper's database.
 */
public class GameDBHelper extends SnapDBHelper {

    public GameDBHelper(Context context) {
        super(context);
    }

    /**
     * Replaces the row with the same id, so a game played again moves to the front of the list.
     */
    public void insertOrReplace(String id, String title, String thumbnail, String url) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("thumbnail", thumbnail);
        values.put("url", url);
        // REPLACE deletes the old row and inserts a new one with a fresh rowid. That new rowid is
        // what the rowid DESC order in getRecentGames relies on.
        getWritableDatabase().insertWithOnConflict(RECENT_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The recently played games, the last played first.
     */
    public List<App> getRecentGames() {
        List<App> games = new ArrayList<>();
        // The newest rowid comes first. There is no limit, so every game ever recorded is
        // returned.
        Cursor res = getReadableDatabase().query(RECENT_TABLE, null, null, null, null, null, "rowid DESC");
        while (res.moveToNext()) {
            App game = new App();
            game.setId(res.getString(res.getColumnIndexOrThrow("id")));
            game.setTitle(res.getString(res.getColumnIndexOrThrow("title")));
            game.setThumbnail(res.getString(res.getColumnIndexOrThrow("thumbnail")));
            // The url column is read back as url_html5. The tests show this is the link
            // GameActivity is started with.
            game.setUrl_html5(res.getString(res.getColumnIndexOrThrow("url")));
            games.add(game);
        }
        res.close();
        return games;
    }
}
