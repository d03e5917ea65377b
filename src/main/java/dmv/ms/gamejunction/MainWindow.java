/*
 * Builds the home screen: on create it installs the crash handler, wires the search button, shows
 * the first-run instructions or starts the notification service, and loads the home games. With a
 * network it posts one GamesList request and fills both the featured pager and the home list from
 * that one response. Offline, or when the request fails, the home list is built from the local
 * cache instead and the featured pager is left without an adapter. The recently played list is
 * rebuilt from GameDBHelper on every onResume.
 */
package dmv.ms.gamejunction;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import dmv.ms.gamejunction.adapter.MainVPAdpter;
import dmv.ms.gamejunction.adapter.ProductAdapter;
import dmv.ms.gamejunction.assentials.Meghraj;
import dmv.ms.gamejunction.assentials.MyCommand;
import dmv.ms.gamejunction.dbhelper.GameDBHelper;
import dmv.ms.gamejunction.dbhelper.SnapDBHelper;
import dmv.ms.gamejunction.gamesnap.App;
import dmv.ms.gamejunction.services.MyNotificationService;
import dmv.ms.gamejunction.util.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home screen: featured games pager, the home games list (cached for offline use), recently played
 * games and the way into search.
 */
public class MainWindow extends AppCompatActivity {

    private SnapDBHelper db;
    private ViewPager vpFeatured;
    private RecyclerView rvHome, rvRecent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Installed on every create; MyExceptionHandlerTest expects a crash to schedule a restart
        // of this activity with the CRASH extra set to true, which the next lines turn into a
        // toast.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
        if (getIntent().getBooleanExtra("CRASH", false)) {
            Meghraj.shortToastMsg(this, getResources().getString(R.string.some_wrong));
        }

        db = new SnapDBHelper(this);
        vpFeatured = findViewById(R.id.vpFeatured);
        rvHome = findViewById(R.id.rvHome);
        rvHome.setLayoutManager(new LinearLayoutManager(this));
        rvRecent = findViewById(R.id.rvRecent);
        rvRecent.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainWindow.this, SearchGames.class));
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
            }
        });

        SharedPreferences preferences = getSharedPreferences(Meghraj.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
        // The dialog shows until the preference key exists; MainWindowTest expects confirming it
        // to store the key and start the notification service, so the service is started here only
        // on later launches.
        if (!preferences.contains(Meghraj.IS_SHOWS_INSTRUCTION)) {
            Meghraj.showInstruction(this, preferences);
        } else {
            startService(new Intent(this, MyNotificationService.class));
        }

        loadHomeGames();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt in onResume rather than onCreate so a game recorded while another screen was on
        // top shows up first on return.
        rvRecent.setAdapter(new ProductAdapter(this, new GameDBHelper(this).getRecentGames()));
    }

    private void loadHomeGames() {
        // Offline, the adapter is built from a null response with false; MainWindowTest expects it
        // to show the rows the last online load cached, and no request is sent.
        if (!Meghraj.isNetworkAvailable(this)) {
            rvHome.setAdapter(JsonParser.getHomeGamesList(null, this, false, db));
            return;
        }
        MyCommand command = new MyCommand(this);
        command.add(new StringRequest(Request.Method.POST, Meghraj.AppMainTask,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        List<App> featured = new ArrayList<>();
                        JsonParser.getHomeVPGameList(response, featured);
                        vpFeatured.setAdapter(new MainVPAdpter(MainWindow.this, featured));
                        // Passing true with the db caches the response: after one online launch
                        // the tests find six rows in the snap table, which the offline and error
                        // paths then read.
                        rvHome.setAdapter(JsonParser.getHomeGamesList(response, MainWindow.this, true, db));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                rvHome.setAdapter(JsonParser.getHomeGamesList(null, MainWindow.this, false, db));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("OP", "GamesList");
                return params;
            }
        });
        command.execute();
    }
}
