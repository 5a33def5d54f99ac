package dev.teldetor.mixin;

import dev.teldetor.combat.CombatTracker;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link CombatTracker} when the local player hits, or is hit by,
 * another player, based on received damage packets.
 */
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin {

    @Inject(method = "method_49034", at = @At("TAIL"))
    private void teldetor$trackCombat(class_8143 packet, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Both fields are dereferenced below and in resolveCause, so nothing runs until both are
        // set.
        if (client.field_1724 == null || client.field_1687 == null) return;

        class_1657 attacker = resolveCause(packet.comp_1269());
        if (attacker == null) return;

        int localId = client.field_1724.method_5628();
        // Only packets involving the local player count; damage between two other entities matches
        // neither branch.
        if (packet.comp_1267() == localId) {
            // We were hit by a player.
            CombatTracker.engage(attacker, true);
        } else if (attacker.method_5628() == localId) {
            // We hit another entity.
            CombatTracker.engageByEntityId(packet.comp_1267(), false);
        }
    }

    // The cause id is the entity's own id; -1 means the damage had no cause entity.
    private class_1657 resolveCause(int sourceCauseId) {
        if (sourceCauseId < 0) return null;
        class_310 client = class_310.method_1551();
        class_1297 entity = client.field_1687.method_8469(sourceCauseId);
        return entity instanceof class_1657 player ? player : null;
    }
}
