package dev.teldetor.render;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_310;

/** Picks the few players nearest to the local player, for the hidden-nametag tag. */
public final class NearbyPlayers {

    /** A player counts as tagged for this long after it was last picked. */
    private static final long TAGGED_FOR_MS = 1000L;

    private static final Map<UUID, Long> TAGGED = new ConcurrentHashMap<>();

    private NearbyPlayers() {
    }

    /**
     * Whether {@code player} is within {@code maxDistance} blocks of the local player and fewer than
     * {@code maxPlayers} other players are strictly closer.
     */
    public static boolean isNearest(class_1657 player, int maxPlayers, double maxDistance) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return false;
        double distance = player.method_5858(client.field_1724);
        if (distance > maxDistance * maxDistance) return false;
        int closer = 0;
        for (class_1657 other : client.field_1687.method_18456()) {
            if (other == player || other == client.field_1724) continue;
            if (other.method_5858(client.field_1724) < distance && ++closer >= maxPlayers) return false;
        }
        if (player != client.field_1724) TAGGED.put(player.method_5667(), System.currentTimeMillis());
        return true;
    }

    /** How many players were picked within the last second. */
    public static int taggedCount() {
        long now = System.currentTimeMillis();
        TAGGED.values().removeIf(at -> now - at > TAGGED_FOR_MS);
        return TAGGED.size();
    }

    public static void reset() {
        TAGGED.clear();
    }
}
