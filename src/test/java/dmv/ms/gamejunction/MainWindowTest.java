package dmv.ms.gamejunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import devsite.CatalogueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    private CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startShowsHomeScreenFromServer() throws Exception {
        MainWindow activity = Robolectric.buildActivity(MainWindow.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.vpFeatured);
        Host.await(20, () -> pager.getAdapter() != null);
        assertEquals(6, pager.getAdapter().getCount());
        RecyclerView home = activity.findViewById(R.id.rvHome);
        assertEquals(1, home.getAdapter().getItemCount());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
