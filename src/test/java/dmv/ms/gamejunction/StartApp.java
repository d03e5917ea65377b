/*
 * Starts the catalogue server through Host and builds MainWindow with Robolectric. It waits until
 * the home list has bound names, then waits three more seconds for images. It then walks each view
 * tree for TextViews with a given id to print their texts, and draws the window's decor view into
 * a bitmap saved as a PNG. The server is stopped in the finally block, so a failed wait, draw or
 * write still releases it.
 */
package dmv.ms.gamejunction;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import devsite.CatalogueServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (mvn test does not run it): runs the app in Robolectric against the
 * catalogue stand-in, prints what the home screen shows and saves a screenshot to target/home.png.
 * Run: mvn -B test -Dtest=StartApp -Dtest.redirect=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CatalogueServer server = Host.startServer();
        try {
            MainWindow activity = Robolectric.buildActivity(MainWindow.class).setup().get();
            View home = activity.findViewById(R.id.rvHome);
            // Polls until the home RecyclerView holds at least one view with id nameTextView,
            // which means the catalogue answer has been parsed and bound.
            Host.await(30, () -> !texts(home, R.id.nameTextView).isEmpty());
            long imagesUntil = System.currentTimeMillis() + 3000;
            // The condition is only the clock, so this is a fixed pause of about three seconds for
            // image loads before the screenshot; Host.await's first argument just bounds it.
            Host.await(10, () -> System.currentTimeMillis() > imagesUntil);

            System.out.println("Featured: " + texts(activity.findViewById(R.id.vpFeatured), R.id.textViewTitle));
            System.out.println("Home list: " + texts(home, R.id.nameTextView));
            System.out.println("Recently played: " + texts(activity.findViewById(R.id.rvRecent), R.id.nameTextView));

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and createBitmap throws if either
            // side is zero. Because of NATIVE graphics mode, draw puts real pixels into it.
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            try (OutputStream out = new FileOutputStream("target/home.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/home.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk in child order that collects the text of every TextView carrying the id. A
     * view with the id that is not a TextView adds nothing, but its children are still searched.
     */
    private static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }
}
