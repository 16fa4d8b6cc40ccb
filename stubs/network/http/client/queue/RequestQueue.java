// Stand-in for the outside HTTP client library's request queue (network.http.client), which is not on Maven Central.
package network.http.client.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import network.http.client.request.AutopilotRequest;

public class RequestQueue {
    private final ExecutorService executor;

    public RequestQueue(int poolSize) {
        this.executor = Executors.newFixedThreadPool(Math.max(1, poolSize), r -> {
            Thread t = new Thread(r, "autopilot-request-queue");
            t.setDaemon(true);
            return t;
        });
    }

    public void add(AutopilotRequest request) {
        executor.execute(request::run);
    }
}
