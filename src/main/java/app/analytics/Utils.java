package app.analytics;

import java.util.Locale;

class Utils {
    /**
     * Client names are case-insensitive; null or an empty name is the default client's.
     */
    static String normalizeKey(String key) {
        if (key == null || key.isEmpty()) {
            return "$default_instance";
        }
        return key.toLowerCase(Locale.ROOT);
    }
}
