/*
 * Finds the nearest other player whose enlarged hit box is crossed by a 64-block ray from the
 * camera. current reuses one result while both the world tick and the world object match, and
 * otherwise runs pick. reset clears the shared static cache.
 */
package dev.teldetor.render;

import java.lang.ref.WeakReference;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * The player reached directly by the crosshair, or null.
 *
 * <p>Memoized per client tick: every caller of {@link #current} within a
 * tick shares one scan.
 */
public final class CrosshairTarget {

    /** Length of the view ray, in blocks. */
    public static final double MAX_DISTANCE = 64.0;

    /** Grace added around each hit box. */
    private static final double FORGIVENESS = 0.35;

    private static class_1657 cached;
    private static long cachedAtTick = -1;
    /**
     * Held weakly, so the cache does not keep a previous world reachable.
     */
    private static WeakReference<Object> cachedWorld = new WeakReference<>(null);

    private CrosshairTarget() {
    }

    public static class_1657 current(float tickDelta) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return null;

        long tick = client.field_1687.method_75260();
        // Both must match, so a new world that happens to share the tick value still triggers a
        // fresh scan.
        if (tick == cachedAtTick && cachedWorld.get() == client.field_1687) {
            // A cached player for which method_31481 has become true is reported as null, but it
            // stays cached until the tick changes.
            return cached != null && !cached.method_31481() ? cached : null;
        }

        // The first caller's tickDelta decides the result for every later caller in the same tick.
        cachedAtTick = tick;
        cachedWorld = new WeakReference<>(client.field_1687);
        cached = pick(client, tickDelta);
        return cached;
    }

    /** Drop the per-tick cache. */
    public static void reset() {
        cached = null;
        cachedAtTick = -1;
        cachedWorld = new WeakReference<>(null);
    }

    private static class_1657 pick(class_310 client, float tickDelta) {
        // Falls back to the local player when method_1560 returns null.
        class_1297 camera = client.method_1560() != null ? client.method_1560() : client.field_1724;
        if (camera == null) return null;

        class_243 start = camera.method_5836(tickDelta);
        // The ray ends at start plus the look direction scaled by 64.
        class_243 end = start.method_1019(camera.method_5828(tickDelta).method_1021(MAX_DISTANCE));

        class_1657 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_1657 player : client.field_1687.method_18456()) {
            if (player == client.field_1724 || player.method_31481()) continue;
            if (player.method_5756(client.field_1724)) continue;

            // Each box is grown by 0.35 before the ray test.
            class_238 box = player.method_5829().method_1014(FORGIVENESS);
            Optional<class_243> hit = box.method_992(start, end);
            if (hit.isEmpty()) continue;

            // The smallest distance wins; because the comparison is strict, a tie keeps the player
            // found first.
            double distance = start.method_1025(hit.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        return best;
    }
}
