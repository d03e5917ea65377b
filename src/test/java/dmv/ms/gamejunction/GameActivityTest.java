/*
 * Robolectric checks of the game screen. Launching it with a game link loads that link in the
 * WebView with the progress bar visible, and back opens a dialog whose buttons reload the game or
 * finish the activity. A load error swaps the WebView for an error image that reloads on tap.
 * WebViewClient callbacks are invoked by hand to play out the load-error sequence.
 */
package dmv.ms.gamejunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dmv.ms.gamejunction.assentials.Meghraj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private static final String LINK = "http://devsite.example/games/space-race/";

    /**
     * Starts the activity with only the game-link extra and runs it through create, start and
     * resume.
     */
    private GameActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra(Meghraj.KEYGAMELINK, LINK);
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    @Test
    public void loadsGameWithProgressAndBackAsksBackExitReload() {
        GameActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reload", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Back", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // A blank page is loaded first so that the next assertion proves the Reload button loaded
        // the link again, not that the first load is still the last one.
        webView.loadUrl("about:blank");
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Pending main-looper messages are run so that anything the click posted has taken effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorShowsErrorImageAndTappingItReloads() {
        GameActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        View error = activity.findViewById(R.id.ivErroMsg);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Start, error, then finish, in the order a failed load reports them; the error image must
        // still be showing after onPageFinished.
        client.onPageStarted(webView, LINK, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", LINK);
        client.onPageFinished(webView, LINK);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // Blanked again so that the assertion below proves the tap reloaded the link.
        webView.loadUrl("about:blank");
        error.performClick();
        assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(activity.getString(R.string.reloading), ShadowToast.getTextOfLatestToast());

        // A later clean start and finish must hide the error image again.
        client.onPageStarted(webView, LINK, null);
        client.onPageFinished(webView, LINK);
        assertEquals(View.GONE, error.getVisibility());
    }
}
