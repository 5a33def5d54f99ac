package dev.teldetor.mixin;

import dev.teldetor.Diagnostics;
import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.TierService;
import dev.teldetor.compat.Profiles;
import dev.teldetor.render.CrosshairTarget;
import dev.teldetor.render.NearbyPlayers;
import dev.teldetor.render.ServerNametags;
import dev.teldetor.render.TierFormatter;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Supplies a TeldeTor label for players whose name tag vanilla does not draw.
 */
@Mixin(class_897.class)
public abstract class HiddenLabelMixin<T extends class_1297> {

    /** A server-hidden label is never drawn beyond this squared distance (64 blocks). */
    private static final double MAX_DISTANCE_SQ = 64.0 * 64.0;

    @Shadow
    protected abstract boolean method_3921(T entity);

    @Shadow
    protected abstract void method_3926(T entity, class_2561 text, class_4587 matrices, class_4597 buffers,
            int light, float tickDelta);

    /**
     * Runs at TAIL, after vanilla has finished its own label handling for this entity, so the
     * checks below see this frame's result.
     */
    @Inject(method = "method_3936", at = @At("TAIL"))
    private void teldetor$supplyHiddenLabel(T entity, float yaw, float tickDelta, class_4587 matrices,
            class_4597 vertexConsumers, int light, CallbackInfo ci) {
        // Only players, and only with all three settings on; any one off leaves vanilla rendering
        // untouched.
        if (!(entity instanceof class_1657 player) || !TeldeTorClient.config().enabled
                || !TeldeTorClient.config().showInNametags || !TeldeTorClient.config().showTagWhenServerHidesIt) {
            return;
        }
        // Vanilla already draws a label for this player; never double up.
        if (method_3921(entity)) {
            return;
        }
        if (ServerNametags.decorated(player)) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Without a local player there is nothing to measure against. The local player itself is
        // never labelled, matched by method_5667 value rather than by reference.
        if (client.field_1724 == null || player.method_5667().equals(client.field_1724.method_5667())) {
            return;
        }
        // Skip players invisible to the local player and sneaking players.
        if (!player.method_5756(client.field_1724) && !player.method_5715()) {
            // This fixed cap applies before the configured range, so hiddenTagMaxDistance can only
            // narrow it: a setting of 100 still stops at 64 blocks.
            if (player.method_5858(client.field_1724) > MAX_DISTANCE_SQ) {
                return;
            }
            // Only label the nearest few players within the configured range.
            if (!NearbyPlayers.isNearest(player, TeldeTorClient.config().hiddenTagMaxPlayers,
                    TeldeTorClient.config().hiddenTagMaxDistance)) {
                return;
            }
            // Optionally require a deliberate look at this player, so idle scanning stays quiet.
            if (TeldeTorClient.config().hiddenTagOnlyCrosshair
                    && CrosshairTarget.current(tickDelta) != player) {
                return;
            }
        } else {
            return;
        }

        // Use the cache only; never do synchronous network work from a renderer mixin.
        TierService.rememberName(player.method_5667(), Profiles.name(player.method_7334()));
        class_2561 decoration = TierFormatter.cachedDecoration(player.method_5667(), true);
        // Nothing cached means no label this frame.
        if (decoration == null) {
            return;
        }
        Diagnostics.HIDDEN_LABEL.increment();
        // Reuses vanilla's matrices, buffers and light, so the label sits in the same render
        // state.
        method_3926(entity, TierFormatter.hiddenLabel(player, decoration), matrices, vertexConsumers, light, tickDelta);
    }
}
