/*
 * Batches Volley requests: add only stores them, and execute makes a fresh queue, adds them all
 * and stops that queue once as many requests have finished as were added, whether each succeeded
 * or failed.
 */
package dmv.ms.gamejunction.assentials;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects Volley requests and sends them together; the queue made for them stops once they have
 * all finished.
 */
public class MyCommand {

    private Context context;
    private List<Request<?>> requests = new ArrayList<>();

    public MyCommand(Context context) {
        this.context = context;
    }

    public void add(Request<?> request) {
        requests.add(request);
    }

    public void execute() {
        final RequestQueue queue = Volley.newRequestQueue(context);
        // A one-element array because the anonymous listener can only capture effectively final
        // locals; the listener is registered before any request is added so that no finish is
        // missed.
        final int[] pending = {requests.size()};
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                if (--pending[0] == 0) {
                    queue.stop();
                }
            }
        });
        for (Request<?> request : requests) {
            queue.add(request);
        }
    }
}
