package dev.teldetor.combat;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.compat.Profiles;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;

/**
 * Remembers who you last traded hits with.
 *
 * <p>The tracker records the player involved in the last hit and forgets them
 * once the configured window passes without another one.
 *
 * <p>This deliberately does no rank math. It only produces "tier this player".
 */
public final class CombatTracker {
    private CombatTracker() {
    }

    /** Most recent opponent, and when we last saw interaction with them (ms). */
    private static volatile UUID opponent;
    private static volatile String opponentName;
    private static volatile long lastEvent;

    /** True if the last recorded hit was dealt to us, false if we dealt it. */
    private static volatile boolean incoming;

    /**
     * Records a hit between your character and another player.
     */
    public static void engage(class_1657 player, boolean incomingHit) {
        var client = class_310.method_1551();
        // Hits are ignored until a local player exists.
        if (client.field_1724 == null) return;
        // Never track yourself.
        if (player.method_5667().equals(client.field_1724.method_5667())) return;

        opponent = player.method_5667();
        opponentName = Profiles.name(player.method_7334());
        lastEvent = System.currentTimeMillis();
        incoming = incomingHit;
    }

    /**
     * Entity-id variant for hooks that do not hold a {@link class_1657}
     * reference. Resolves the entity through the client world.
     */
    public static void engageByEntityId(int entityId, boolean incomingHit) {
        var client = class_310.method_1551();
        if (client.field_1687 == null) return;
        class_1297 entity = client.field_1687.method_8469(entityId);
        // Unknown ids and non-player entities are ignored.
        if (entity instanceof class_1657 otherPlayer) engage(otherPlayer, incomingHit);
    }

    /** The opponent the HUD should display, if we are still in that fight. */
    public static UUID currentOpponent() {
        if (opponent != null) {
            // Seconds become milliseconds, so 10 gives 10_000. A hit exactly at the window edge
            // still counts.
            long window = TeldeTorClient.config().combatHudSeconds * 1_000L;
            if (System.currentTimeMillis() - lastEvent <= window) return opponent;
            // Reading clears the expired opponent, so later calls skip straight to the crosshair
            // check.
            opponent = null;
            opponentName = null;
        }

        // Nothing recent: fall back on the player under the crosshair, if enabled.
        if (TeldeTorClient.config().combatHudFollowCrosshair) {
            var client = class_310.method_1551();
            if (client.field_1692 instanceof class_1657 gazedAt
                    && client.field_1724 != null
                    && !gazedAt.method_5667().equals(client.field_1724.method_5667())) {
                opponentName = Profiles.name(gazedAt.method_7334());
                return gazedAt.method_5667();
            }
        }
        return null;
    }

    public static String opponentName() {
        return opponentName;
    }

    /** Whether the most recent hit was received rather than dealt. */
    public static boolean lastEventWasIncoming() {
        return incoming;
    }

    /** 0.0 just engaged, 1.0 about to expire — for fading the card out. */
    public static float fade() {
        long window = TeldeTorClient.config().combatHudSeconds * 1_000L;
        if (opponent == null || window <= 0) return 0f;
        // 5 seconds into a 10-second window gives 0.5. Expiry is not checked here, so the value
        // stays clamped at 1 until currentOpponent clears the opponent.
        return Math.min(1f, (System.currentTimeMillis() - lastEvent) / (float) window);
    }

    public static void reset() {
        // incoming is left as it was.
        opponent = null;
        opponentName = null;
        lastEvent = 0;
    }
}
