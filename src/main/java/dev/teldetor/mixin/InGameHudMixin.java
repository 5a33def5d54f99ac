/*
 * Draws CombatHud on every call of method_1753, after the method's own drawing finishes.
 */
package dev.teldetor.mixin;

import dev.teldetor.combat.CombatHud;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the combat HUD after the rest of the in-game overlay.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {

    @Inject(method = "method_1753", at = @At("TAIL"))
    private void teldetor$renderCombatHud(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        // Only the draw context is forwarded; tickCounter is not used.
        CombatHud.render(context);
    }
}
