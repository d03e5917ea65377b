/*
 * Static helpers shared by the screens: constant keys and server addresses, styled toasts, a
 * network check, two pop-up dialogs and two fire-and-forget POST counters. showGameDetail shows a
 * game's cover and text. On confirmation it records the game through GameDBHelper and starts
 * GameActivity with the HTML5 URL under KEYGAMELINK, falling back to an app chooser.
 * showInstruction reuses the same dialog layout for instructions and writes IS_SHOWS_INSTRUCTION
 * into the preferences it is given. increaseNoOfPlay and increaseHomeShortClick queue a Volley
 * POST on a MyCommand and ignore the reply.
 */
package dmv.ms.gamejunction.assentials;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import dmv.ms.gamejunction.GameActivity;
import dmv.ms.gamejunction.R;
import dmv.ms.gamejunction.dbhelper.GameDBHelper;
import dmv.ms.gamejunction.gamesnap.App;
import dmv.ms.gamejunction.services.MyNotificationService;
import dmv.ms.gamejunction.util.AnimationUtil;

import java.util.HashMap;
import java.util.Map;

import uk.co.senab.photoview.PhotoViewAttacher;

public class Meghraj {


    public static final int VERSION = 3;
    public static final String DATABASE_NAME = "MyDatabase.db";
    public static final String NOTES_PREF_NAME = "note";
    public static final String SHAREDPREFERENCE_NAME = "news";

    public static final String NEW_APP_ID_KEY = "app_id";
    public static final String APP_IMAGE_KEY = "app_image";
    public static final String APP_PACKAGE_KEY = "app_package";
    public static final String APP_TITPLE_KEY = "app_title";
    public static final String ID_KEY = "Id";


    public static final String KEY_CATEGORY_ID = "categiry_id";
    public static final String KEY_CATEGORY_NAME = "category_name";

    // Open Game link in a separate activity. SO link has passed using Intent
    public static final String KEYGAMELINK = "GAMELINK";
    public static final String IS_RATED = "isRated";
    public static final String IS_SHARED = "isShared";

    public static final String IS_SHOWS_INSTRUCTION = "isShowsInstruction";


    public static final String PLAY_URL_LINK = "https://play.google.com/store/apps/details?id=dmv.ms.gamejunction";
    public static final String DeveoperSite = "http://devsite.example/";


    /**
     * Base for the endpoint strings below. Static initializers run in textual order, so url must
     * stay declared above them, or they would begin with "null".
     */
    private static String url = "http://devsite.example/";

        /**
         * Built once when the class loads, so a later change to url would not reach these values.
         */
        public static final String AppMainTask = url + "OnlineGStore/AppMainTask.php";
        public static final String app = url + "OnlineGStore/App.php";
    public static final String path = url + "fastnews/";

    public static void shortToastMsg(Context context, String content) {

        // Custom toast styling depends on getView(), which returns null for text toasts on newer
        // Android versions; those toasts are shown unstyled.
        Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        View toastView = toast.getView();
        if (toastView != null) {
            toastView.setBackgroundResource(R.drawable.toast_back_shape);

            // android.R.id.message is the text view inside the default toast layout.
            TextView text = toastView.findViewById(android.R.id.message);
            // setPadding takes pixels, so 12 means 12 px at any screen density. A zero shadow
            // radius removes the shadow, and the size of 16 is in sp.
            text.setPadding(12, 0, 12, 0);
            text.setShadowLayer(0, 0, 0, 0);
            text.setTextColor(Color.WHITE);
            text.setTextSize(16f);
        }
        toast.show();

    }

    /**
     * Same styling as shortToastMsg but with LENGTH_LONG. When getView returns null, the toast is
     * shown unstyled.
     */
    public static void longToastMsg(Context context, String content) {

        Toast toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
        View toastView = toast.getView();
        if (toastView != null) {
            toastView.setBackgroundResource(R.drawable.toast_back_shape);

            TextView text = toastView.findViewById(android.R.id.message);
            text.setPadding(12, 0, 12, 0);
            text.setShadowLayer(0, 0, 0, 0);
            text.setTextColor(Color.WHITE);
            text.setTextSize(16f);
        }
        toast.show();

    }

    // This method will return true if internet network is available
    // Otherwise it will return false
    public static boolean isNetworkAvailable(Context context) {
        // Starts as false, so any exception, such as a missing ConnectivityManager, leaves the
        // answer as no network.
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // offline.
            connected = nInfo != null && nInfo.isConnected();
        } catch (Exception e) {
        }
        return connected;
    }


    // show Game detail in a pop up and get user confirmation to play game.
    public static void showGameDetail(final Context context, final App game) {

        try {

            final Dialog myDialog = new Dialog(context, R.style.PauseDialog);
            myDialog.setContentView(R.layout.game_detail_dialog);
            myDialog.setTitle(game.getTitle());

            ImageView coverImage = myDialog.findViewById(R.id.ivCoverImage);
            TextView tvContent = myDialog.findViewById(R.id.tvContent);
            Button btnPlay = myDialog.findViewById(R.id.btnPlay);

            Glide.with(context).load(game.getCover()).thumbnail(0.5f).into(coverImage);

            // PhotoViewAttacher makes the cover image zoomable. update() refreshes it against the
            // image view's current state.
            PhotoViewAttacher attacher = new PhotoViewAttacher(coverImage);
            attacher.update();

            // The two trailing newlines leave blank space below the text.
            tvContent.setText(game.getContent() + "\n\n");

            AnimationUtil.bottomUp(btnPlay);

            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is cancelled first, so it is gone before the game screen opens.
                    myDialog.cancel();

                    GameDBHelper helper = new GameDBHelper(context);
                    // The game is stored before either launch route is tried, so it is recorded
                    // even if both fail.
                    helper.insertOrReplace(game.getId(), game.getTitle(), game.getThumbnail(), game.getUrl_html5());

                    try {
                        Intent i = new Intent(context, GameActivity.class);
                        i.putExtra(KEYGAMELINK, game.getUrl_html5());
                        context.startActivity(i);
                    } catch (Exception e) {
                            // Reached when starting GameActivity throws. The chooser lets the user
                            // pick any app that can view the URL.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(game.getUrl_html5()));
                            Intent chooser = Intent.createChooser(intent, "Launch Game with");
                            context.startActivity(chooser);
                    }

                    ((Activity) context).overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

                }
            });


            btnPlay.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    myDialog.cancel();
                    GameDBHelper helper = new GameDBHelper(context);
                    helper.insertOrReplace(game.getId(), game.getTitle(), game.getThumbnail(), game.getUrl_html5());
                    try {
                            // A long press skips GameActivity and asks the system to open the URL
                            // directly. A chooser is shown only if that call throws.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(game.getUrl_html5()));
                            context.startActivity(intent);
                    } catch (Exception e) {

                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(game.getUrl_html5()));
                            Intent chooser = Intent.createChooser(intent, "Launch Game with");
                            context.startActivity(chooser);
                    }

                    ((Activity) context).overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    // The dialog was cancelled above, which removes its window, so no click
                    // follows the long press.
                    return false;
                }
            });

            myDialog.show();

        } catch (Exception e) {
        }
    }


    /**
     * Posts OP=NoOfPlay and ID=gameId to AppMainTask. Both listeners are empty, so the reply and
     * any error are ignored.
     */
    public static void increaseNoOfPlay(final Context context, final String gameId) {
        MyCommand command = new MyCommand(context);

        try {
            command.add(new StringRequest(Request.Method.POST, Meghraj.AppMainTask, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls getParams when it builds the request body, so gameId is read
                    // from the final parameter at that point.
                    Map<String, String> params = new HashMap<>();
                    params.put("OP", "NoOfPlay");
                    params.put("ID", gameId);
                    return params;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        // execute runs even if add threw, with whatever the command holds by then.
        command.execute();
    }


    /**
     * Follows the same pattern as increaseNoOfPlay, posting to the app endpoint with
     * OP=HomeAppClick. appId is sent as text, so 42 becomes "42".
     */
    public static void increaseHomeShortClick(final Context context, final int appId) {
        MyCommand command = new MyCommand(context);

        try {
            command.add(new StringRequest(Request.Method.POST, Meghraj.app, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("OP", "HomeAppClick");
                    params.put("AppId", String.valueOf(appId));
                    return params;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        command.execute();
    }


    // Show the game opening instructions in a pop up; confirming marks them as shown.
    public static void showInstruction(final Context context, final SharedPreferences preferences) {

        // The game detail layout is reused with its cover and tvCBlink image hidden, so only the
        // instruction text and the button remain. Failures are swallowed as in showGameDetail.
        try {

            final Dialog myDialog = new Dialog(context, R.style.PauseDialog);
            myDialog.setContentView(R.layout.game_detail_dialog);
            myDialog.setTitle("Instructions!");

            ImageView coverImage = myDialog.findViewById(R.id.ivCoverImage);
            ImageView imageView = myDialog.findViewById(R.id.tvCBlink);
            TextView tvContent = myDialog.findViewById(R.id.tvContent);
            Button btnPlay = myDialog.findViewById(R.id.btnPlay);

            coverImage.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);

            tvContent.setText(context.getResources().getString(R.string.game_open_instructions));
            btnPlay.setText(context.getResources().getString(R.string.game_open_button));

            AnimationUtil.bottomUp(btnPlay);

            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.cancel();


                    // Only the button writes the flag, so a dialog dismissed without it leaves the
                    // flag unset. apply() updates the in-memory preferences at once and writes
                    // them to disk in the background.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(IS_SHOWS_INSTRUCTION, true);
                    editor.apply();

                    shortToastMsg(context, "Thanks!");


                    try {
                        // Any exception from startService is ignored, so the confirmation still
                        // completes.
                        context.startService(new Intent(context, MyNotificationService.class));
                    } catch (Exception ex) {
                    }
                }
            });

            myDialog.show();

        } catch (Exception e) {
        }
    }


}
