// Stand-in for the Cosmic platform: publishes messages into an in-process list per queue
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessagePublisher implements AutoCloseable {
    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();
    private final String queue;

    MessagePublisher(String queue) {
        this.queue = queue;
    }

    public void publish(Object message) {
        QUEUES.computeIfAbsent(queue, k -> new ArrayList<>()).add(message);
    }

    @Override
    public void close() {
    }

    /** the messages published so far to "region/queue" */
    public static List<Object> published(String queue) {
        return QUEUES.getOrDefault(queue, new ArrayList<>());
    }
}
