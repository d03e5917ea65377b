/*
 * Turns JSON game listings into App objects. getHomeGamesList can first replace the database
 * records with a parsed array, then always rebuilds its list from the database and wraps it as a
 * single Snap in a new SnapAdapter. The other two methods append parsed Apps to a list the caller
 * supplies, one reading an object's "response" array and the other a plain array. Exceptions are
 * printed and swallowed, so items handled before a failure stay in place.
 */
package dmv.ms.gamejunction.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import dmv.ms.gamejunction.dbhelper.SnapDBHelper;
import dmv.ms.gamejunction.gamesnap.App;
import dmv.ms.gamejunction.gamesnap.Snap;
import dmv.ms.gamejunction.gamesnap.SnapAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

    /**
     * When isFullSet is false, data is ignored and the adapter is filled only from what the
     * database already holds.
     */
    public static SnapAdapter getHomeGamesList(String data, Context c, boolean isFullSet, SnapDBHelper mDatabaseHelper) {
        SnapAdapter mGamesAdapter = new SnapAdapter(c);
        if (isFullSet) {
            try {
                JSONArray jArray = new JSONArray(data);
                boolean isCacheNeedToClear = false;
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject response = jArray.getJSONObject(i);
                    String id = response.getString("ID");
                    // Just making sure we atleast have one ID
                    // to get confirmed to clear cache
                    if (id.length()>0 && !isCacheNeedToClear) {
                        isCacheNeedToClear = true;
                        mDatabaseHelper.deleteAllRecords();
                    }
                    String title = response.getString("title");
                    String image = response.getString("thumbnail");
                    String cover = response.getString("cover");
                    String url = response.getString("url_html5");
                    String content = response.getString("content");
                    String likes = response.getString("no_of_play");
                    // likes comes from "no_of_play" and is passed to insert as its last argument;
                    // the rebuild below does not read it back.
                    mDatabaseHelper.insert(id, title, image, cover, url, content,likes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The list is always built from the records stored in the DB
        try {
            List<App> games = new ArrayList<>();
            games.clear();
            Cursor res = null;
            try {
                // If getAllRecords throws, res stays null and the empty adapter is returned.
                res = mDatabaseHelper.getAllRecords();
                Log.d("SnapGames", "getAllRecords is called");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != res) {
                // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never
                // runs.
                res.moveToFirst();
                while (!res.isAfterLast()) {
                    App app = new App();
                    // The id column is read as an int and turned back into a string for App.
                    app.setId(String.valueOf(res.getInt(res.getColumnIndex("id"))));
                    app.setTitle(res.getString(res.getColumnIndex("title")));
                    app.setThumbnail(res.getString(res.getColumnIndex("image")));
                    app.setCover(res.getString(res.getColumnIndex("cover")));
                    app.setUrl_html5(res.getString(res.getColumnIndex("url_html5")));
                    app.setContent(res.getString(res.getColumnIndex("content")));
                    games.add(app);
                    res.moveToNext();
                }
                res.close();
                // No Snap is added for an empty result, so the adapter then holds no rows.
                if(games.size() > 0){
                    mGamesAdapter.addSnap(new Snap(1,games));
                }
                return mGamesAdapter;
            }
            return mGamesAdapter;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when reading the cursor or building the adapter throws.
        return null;
    }

    /**
     * Items are appended without clearing games, so repeated calls accumulate entries.
     */
    public static void getRandomGamesList(String data, List<App> games) {
        try {
            JSONObject jObject = new JSONObject(data);
            // A missing "response" key throws here and nothing is added; a bad element later keeps
            // the earlier ones.
            JSONArray jArray = jObject.getJSONArray("response");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObj = jArray.getJSONObject(i);
                String id = jsonObj.getString("ID");
                String title = jsonObj.getString("title");
                String image = jsonObj.getString("thumbnail");
                String cover = jsonObj.getString("cover");
                String url = jsonObj.getString("url_html5");
                String content = jsonObj.getString("content");
                App app = new App(id, title, image, cover, url, content);
                games.add(app);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to games like getRandomGamesList, with the same partial result on a failure.
     */
    public static void getHomeVPGameList(String data, List<App> games) {
        try {
            // Homepage viewpager json is a plain array, not an object tagged "response"
            JSONArray jArray = new JSONArray(data);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObj = jArray.getJSONObject(i);
                String id = jsonObj.getString("ID");
                String title = jsonObj.getString("title");
                String image = jsonObj.getString("thumbnail");
                String cover = jsonObj.getString("cover");
                String url = jsonObj.getString("url_html5");
                String content = jsonObj.getString("content");
                App app = new App(id, title, image, cover, url, content);
                games.add(app);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
