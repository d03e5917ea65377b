/*
 * Owns the app's SQLite file and its schema: a snap_games table filled with the home games list
 * and a recent_games table keyed by game id, which GameDBHelper reads and writes through the
 * shared table names. Any version change drops both tables and recreates them empty, so the cached
 * games and the play history are lost on upgrade.
 */
package dmv.ms.gamejunction.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dmv.ms.gamejunction.assentials.Meghraj;

/**
 * Cache of the home games list. Its database also holds GameDBHelper's recently played table, so
 * whichever helper opens the file first creates both tables.
 */
public class SnapDBHelper extends SQLiteOpenHelper {

    static final String SNAP_TABLE = "snap_games";
    static final String RECENT_TABLE = "recent_games";

    public SnapDBHelper(Context context) {
        super(context, Meghraj.DATABASE_NAME, null, Meghraj.VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SNAP_TABLE + " (id INTEGER, title TEXT, image TEXT, cover TEXT,"
                + " url_html5 TEXT, content TEXT, likes TEXT)");
        // The text primary key on id is what lets GameDBHelper's replace-on-conflict insert keep a
        // single row for each game.
        db.execSQL("CREATE TABLE " + RECENT_TABLE + " (id TEXT PRIMARY KEY, title TEXT, thumbnail TEXT, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SNAP_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + RECENT_TABLE);
        onCreate(db);
    }

    public void insert(String id, String title, String image, String cover, String url_html5, String content, String likes) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("image", image);
        values.put("cover", cover);
        values.put("url_html5", url_html5);
        values.put("content", content);
        values.put("likes", likes);
        // A plain insert into a table with no key, so inserting the same list twice duplicates
        // every row; deleteAllRecords empties the table first.
        getWritableDatabase().insert(SNAP_TABLE, null, values);
    }

    public void deleteAllRecords() {
        getWritableDatabase().delete(SNAP_TABLE, null, null);
    }

    /**
     * Returns the cursor still open; the caller must close it.
     */
    public Cursor getAllRecords() {
        return getReadableDatabase().query(SNAP_TABLE, null, null, null, null, null, null);
    }
}
