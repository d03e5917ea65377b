package dmv.ms.gamejunction;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import devsite.CatalogueServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the catalogue stand-in on a free loopback port, and waiting for its answers. */
public final class Host {

    private Host() {
    }

    /** Starts the server on the shipped data, or on the given data lines, and points the JVM at it. */
    public static CatalogueServer startServer(String... dataLines) throws Exception {
        // A relative path, resolved against the working directory the tests run in.
        Path data = Paths.get("stubs", "catalogue.tsv");
        if (dataLines.length > 0) {
            data = Files.createTempFile("catalogue", ".tsv");
            Files.write(data, String.join("\n", dataLines).getBytes("UTF-8"));
        }
        CatalogueServer server = new CatalogueServer(data, Paths.get("stubs", "images"));
        // Port 0 lets the system pick a free port, which start returns.
        int port = server.start(0);
        // Plain http requests go through this proxy, so hosts such as devsite.example reach the
        // server without any name lookup.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }

    /**
     * Idles the main looper until the condition holds, for at most the given seconds; the looper
     * clock moves on with the time waited, so delayed messages (Picasso's batches) are delivered.
     */
    public static void await(int seconds, BooleanSupplier done) throws InterruptedException {
        // 1000L makes the product a long, so a large seconds value cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in " + seconds + " s");
            }
            // The real sleep gives the server threads time to answer. idleFor moves the looper
            // clock on by the same 20 ms.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
