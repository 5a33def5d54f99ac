/*
 * Keeps a name-to-uuid map of the tab-list entries and rebuilds it only once a second has passed
 * since the last build. Calls in between get the same unmodifiable map. reset empties the map and
 * zeroes builtAt, so the next call rebuilds at once.
 */
package dev.teldetor.render;

import dev.teldetor.compat.Profiles;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/** Names of everyone in the current tab list, rebuilt at most once a second. */
public final class OnlinePlayers {

    private static final long REFRESH_MS = 1000L;

    private static volatile Map<String, UUID> byName = Collections.emptyMap();
    private static volatile long builtAt;

    private OnlinePlayers() {
    }

    /** Exact name to uuid of each tab-list entry; empty when not connected. */
    public static Map<String, UUID> byName() {
        long now = System.currentTimeMillis();
        // builtAt starts at 0, so the first call after start or reset always rebuilds.
        if (now - builtAt < REFRESH_MS) return byName;
        class_634 handler = class_310.method_1551().method_1562();
        Map<String, UUID> fresh = new HashMap<>();
        if (handler != null) {
            for (class_640 entry : handler.method_2880()) {
                // Entries with no profile or no name are skipped; if two entries share a name, the
                // later one wins.
                if (entry.method_2966() != null && Profiles.name(entry.method_2966()) != null) {
                    fresh.put(Profiles.name(entry.method_2966()), Profiles.id(entry.method_2966()));
                }
            }
        }
        // The map is built fully and then published in a single volatile write, so readers see
        // either the old map or the new one.
        byName = Collections.unmodifiableMap(fresh);
        builtAt = now;
        return byName;
    }

    public static void reset() {
        byName = Collections.emptyMap();
        builtAt = 0L;
    }
}
