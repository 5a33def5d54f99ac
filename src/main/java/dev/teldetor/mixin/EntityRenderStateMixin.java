/*
 * Fills in a nametag label for a player whose render state still has none, once method_62354 of
 * class_897 has finished. A chain of guards runs first: three config switches, an empty label, no
 * server decoration, the state flags and distance, the NearbyPlayers cap, the local player and an
 * optional crosshair match. The label and its raised anchor are written only when TierFormatter
 * already has a cached decoration for that player.
 */
package dev.teldetor.mixin;

import dev.teldetor.Diagnostics;
import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.TierService;
import dev.teldetor.compat.Profiles;
import dev.teldetor.render.CrosshairTarget;
import dev.teldetor.render.NearbyPlayers;
import dev.teldetor.render.ServerNametags;
import dev.teldetor.render.TierFormatter;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_897;
import net.minecraft.class_9064;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Supplies a nametag badge for players whose render state carries no name
 * label, e.g. because the server hid it.
 */
@Mixin(class_897.class)
public abstract class EntityRenderStateMixin {

    /**
     * Equals 4096.0; it is compared directly with state.field_53332, so no square root is taken.
     */
    private static final double MAX_DISTANCE_SQ = 64.0 * 64.0;

    /**
     * TAIL runs after the body of the target method, so the label and anchor written here are not
     * overwritten by that method.
     */
    @Inject(method = "method_62354", at = @At("TAIL"))
    private void teldetor$supplyHiddenLabel(class_1297 entity, class_10017 state, float tickDelta, CallbackInfo ci) {
        if (!(entity instanceof class_1657 player)) return;
        // All three switches must be on.
        if (!TeldeTorClient.config().enabled || !TeldeTorClient.config().showInNametags) return;
        if (!TeldeTorClient.config().showTagWhenServerHidesIt) return;

        // A name label is already present — leave it alone.
        if (state.field_53337 != null) return;

        // The server already decorates this player.
        if (ServerNametags.decorated(player)) return;

        // Either flag being true, or a value above 4096.0, skips the player.
        if (state.field_53333 || state.field_53334 || state.field_53332 > MAX_DISTANCE_SQ) return;

        if (!NearbyPlayers.isNearest(player, TeldeTorClient.config().hiddenTagMaxPlayers,
                TeldeTorClient.config().hiddenTagMaxDistance)) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Without a local player nothing is labelled, and the local player itself is matched by
        // UUID and never labelled.
        if (client.field_1724 == null || player.method_5667().equals(client.field_1724.method_5667())) return;
        if (player.method_5756(client.field_1724)) return;

        // Optionally only label the player under the crosshair.
        if (TeldeTorClient.config().hiddenTagOnlyCrosshair
                && CrosshairTarget.current(tickDelta) != player) {
            return;
        }

        // The name is recorded before the decoration lookup, so it is stored even when no
        // decoration is cached yet.
        TierService.rememberName(player.method_5667(), Profiles.name(player.method_7334()));
        class_2561 decoration = TierFormatter.cachedDecoration(player.method_5667(), true);
        if (decoration == null) return;

        // The counter counts only labels that were actually supplied.
        Diagnostics.HIDDEN_LABEL.increment();
        state.field_53337 = TierFormatter.hiddenLabel(player, decoration);

        // Anchor at the name-tag attachment point, raised by the configured offset.
        class_243 anchor = entity.method_56072().method_55675(class_9064.field_47745,
                0, entity.method_61415(tickDelta));
        // A null anchor is stored unchanged; otherwise only Y moves, e.g. an offset of 0.5 raises
        // the point by 0.5.
        if (anchor != null) {
            anchor = anchor.method_1031(0.0, TeldeTorClient.config().hiddenTagOffset, 0.0);
        }
        state.field_53338 = anchor;
    }
}
