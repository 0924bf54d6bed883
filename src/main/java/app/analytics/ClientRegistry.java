package app.analytics;

import java.util.HashMap;
import java.util.Map;

public class ClientRegistry {
    /**
     * A map to hold references to all clients in use.
     */
    final static Map<String, AnalyticsClient> clients = new HashMap<>();

    /**
     * Get the default shared instance of the client.
     *
     * @return the default client
     */
    public static AnalyticsClient getDefault() {
        // The default client is the one stored under the normalized null name.
        return getClient(null);
    }

    /**
     * Get a named instance of the client.
     *
     * @param instance the name for the client instance
     * @return a named client instance
     */
    public static synchronized AnalyticsClient getClient(String instance) {
        // Runs under the class lock because the HashMap is not thread-safe; names that normalize
        // alike share one client.
        instance = Utils.normalizeKey(instance);
        AnalyticsClient analyticsClient = clients.get(instance);
        if (analyticsClient == null) {
            analyticsClient = new AnalyticsClient(instance);
            clients.put(instance, analyticsClient);
        }
        return analyticsClient;
    }
}
