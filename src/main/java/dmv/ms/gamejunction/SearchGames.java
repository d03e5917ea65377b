/*
 * Shows a searchable grid of games fetched from the server, and also serves as a launcher for Play
 * Store pages. When started with extras it opens the store page for app_package, records the click
 * for app_id and finishes. Both the random list and a search POST to Meghraj.AppMainTask with an
 * OP parameter, clear and refill the shared gameslist through JsonParser.getHomeVPGameList, and
 * render it with loadRandomGames. The refresh button fetches a new random list, and submitting a
 * query runs a search.
 */
package dmv.ms.gamejunction;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dmv.ms.gamejunction.adapter.CategoryGamesAdapter;
import dmv.ms.gamejunction.assentials.Meghraj;
import dmv.ms.gamejunction.assentials.MyCommand;
import dmv.ms.gamejunction.gamesnap.App;
import dmv.ms.gamejunction.util.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchGames extends AppCompatActivity {

    /**
     * Shared by both fetches and every adapter made by loadRandomGames: each fetch clears it at
     * the start and the parser appends the new games to it.
     */
    List<App> gameslist;
    private RecyclerView rvCategoryGames;
    private SearchView searchView;
    ImageView ivLoading, ivNoResult;
    FloatingActionButton fabRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_games);

        setSupportActionBar(findViewById(R.id.toolbar));
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        try {
            Bundle extras = getIntent().getExtras();
            // Any extras at all select the store-launch path; finish() only asks for the activity
            // to close, so onCreate goes on to initializeRecyclerView and the random list request
            // below.
            if (extras != null) {
                // Missing entries fall back to the package dmv.ms.gamestore and app id 1.
                String launchPackage = extras.getString("app_package", "dmv.ms.gamestore");
                int app_id = extras.getInt("app_id", 1);
                launchPlayStore(this, launchPackage);
                Meghraj.increaseHomeShortClick(this, app_id);
                finish();
            }
        } catch (Exception e) {
            // An exception on this path only shows the some_wrong message; the activity is not
            // finished then.
            Meghraj.shortToastMsg(this, getResources().getString(R.string.some_wrong));
        }
        initializeRecyclerView();
    }

    /**
     * Tries the market: scheme first; if no installed app handles it, the
     * ActivityNotFoundException leads to opening the same package's page over https instead.
     */
    public void launchPlayStore(Context context, String appPackageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            context.startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void initializeRecyclerView() {
        searchView = findViewById(R.id.searchView);
        ivLoading = findViewById(R.id.ivLoading);
        ivNoResult = findViewById(R.id.ivNoResult);

        gameslist = new ArrayList<>();
        rvCategoryGames = findViewById(R.id.rvCategoryGames);
        // A linear list is only the starting layout; the first loadRandomGames call replaces it
        // with a three-column grid.
        rvCategoryGames.setLayoutManager(new LinearLayoutManager(this));
        rvCategoryGames.setHasFixedSize(true);

        //Load Random data on create activity
        loadRandomGamesData();

        //Refresh button
        fabRefresh = findViewById(R.id.fab);
        fabRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRandomGamesData();
            }
        });

        //Search View Listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A space is appended so the key always contains one, which lets the splitting in
                // getParams find an index. An empty submission just re-renders whatever gameslist
                // holds.
                if (query.length() > 0)
                    searchGamesData(query + " ");
                else
                    loadRandomGames();
                // Returning false lets the SearchView carry on with its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

    }

    private void loadRandomGamesData() {
        gameslist.clear();
        // Shows the loading image and hides any earlier no-result image while the request is
        // pending.
        ivLoading.setVisibility(View.VISIBLE);
        ivNoResult.setVisibility(View.GONE);

        MyCommand gamesCmd = new MyCommand(this);
        try {
            gamesCmd.add(new StringRequest(Request.Method.POST, Meghraj.AppMainTask,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responses) {
                            ivLoading.setVisibility(View.GONE);
                            try {
                                // A trimmed reply shorter than 5 characters counts as no result;
                                // for example "[]" (2) or "null" (4) shows the no-result image
                                // instead of being parsed.
                                if (responses.trim().length() < 5) {
                                    ivNoResult.setVisibility(View.VISIBLE);
                                    Meghraj.shortToastMsg(SearchGames.this, getResources().getString(R.string.no_result_found));
                                    return;
                                }
                                JsonParser.getHomeVPGameList(responses,gameslist);
                                loadRandomGames();
                            } catch (Exception ex) {
                                // A parse failure is only logged: the loading image is already
                                // hidden and the no-result image stays hidden, so neither image is
                                // visible.
                                ex.printStackTrace();
                            }
                            return;
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ivLoading.setVisibility(View.GONE);
                    ivNoResult.setVisibility(View.VISIBLE);
                    Meghraj.shortToastMsg(SearchGames.this, getResources().getString(R.string.connection_time_out));
                }
            }) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<>();
                    // OP=GamesList is the only parameter of this request.
                    params.put("OP", "GamesList");
                    return params;
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        gamesCmd.execute();
    }

    /**
     * Builds a new CategoryGamesAdapter over the same gameslist and a new three-column
     * GridLayoutManager on every call, so it serves both the random list and search results.
     */
    private void loadRandomGames() {
        CategoryGamesAdapter categoryGamesAdapter = new CategoryGamesAdapter(this, gameslist);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 3);

        rvCategoryGames.setLayoutManager(mLayoutManager);
        rvCategoryGames.setItemAnimator(new DefaultItemAnimator());
        rvCategoryGames.setAdapter(categoryGamesAdapter);
        categoryGamesAdapter.notifyDataSetChanged();
    }

    /**
     * key already ends with the space that onQueryTextSubmit appends.
     */
    private void searchGamesData(final String key) {
        ivLoading.setVisibility(View.VISIBLE);
        ivNoResult.setVisibility(View.GONE);
        gameslist.clear();

        MyCommand queryInfo = new MyCommand(this);
        try {
            queryInfo.add(new StringRequest(Request.Method.POST, Meghraj.AppMainTask,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responses) {
                            ivLoading.setVisibility(View.GONE);
                            try {
                                if (responses.trim().length() < 5) {
                                    ivNoResult.setVisibility(View.VISIBLE);
                                    Meghraj.shortToastMsg(SearchGames.this, getResources().getString(R.string.no_result_found));
                                    return;
                                }
                                JsonParser.getHomeVPGameList(responses,gameslist);
                                loadRandomGames();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return;
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ivLoading.setVisibility(View.GONE);
                    ivNoResult.setVisibility(View.VISIBLE);
                    // Unlike the random list, a failed search shows the no_result_found message
                    // rather than connection_time_out.
                    Meghraj.shortToastMsg(SearchGames.this, getResources().getString(R.string.no_result_found));
                }
            })  {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("OP", "SearchGame");
                    // Key1 is the whole trimmed query, Key2 everything after the first space and
                    // Key3 everything before it, each falling back to Key1 when empty. Example:
                    // "fast racing car " gives Key1 "fast racing car", first space at 4, Key2
                    // "racing car", Key3 "fast"; "chess " gives Key2 "" and Key3 "chess", so all
                    // three become "chess".
                    String key1 = key.trim();
                    String key2 = key.substring(key.indexOf(" ")).trim();
                    String key3 = key.substring(0, key.indexOf(" ")).trim();
                    key2 = key2.length() <= 0 ? key1 : key2;
                    key3 = key3.length() <= 0 ? key1 : key3;
                    params.put("Key1", key1);
                    params.put("Key2", key2);
                    params.put("Key3", key3);
                    return params;
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        queryInfo.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause applies the open-scale and close-translate animations as the pending
        // transition.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
