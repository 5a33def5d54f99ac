/*
 * Rewrites the name text returned by method_62426 of class_897. Non-player entities go to
 * ServerNametags.decorate regardless of config. For players, when enabled, it notes the vanilla
 * label, records the name, and appends the cached tier decoration through
 * TierFormatter.decorateWith. Two counters separate hook calls from badges applied.
 */
package dev.teldetor.mixin;

import dev.teldetor.Diagnostics;
import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.TierService;
import dev.teldetor.compat.Profiles;
import dev.teldetor.render.ServerNametags;
import dev.teldetor.render.TierFormatter;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws the tier badge into every player nametag.
 *
 * <p>Non-player entities are routed through {@link ServerNametags}.
 */
@Mixin(class_897.class)
public abstract class EntityRendererMixin {

    @Inject(method = "method_62426", at = @At("RETURN"), cancellable = true)
    private void teldetor$appendTier(class_1297 entity, CallbackInfoReturnable<class_2561> cir) {
        class_2561 name = cir.getReturnValue();
        // With no name there is nothing to decorate, so the null return stands.
        if (name == null) return;
        if (!(entity instanceof class_1657 player)) {
            // A null result keeps the original name.
            class_2561 decorated = ServerNametags.decorate(entity, name);
            if (decorated != null) {
                cir.setReturnValue(decorated);
            }
            return;
        }
        if (!TeldeTorClient.config().enabled || !TeldeTorClient.config().showInNametags) return;

        // This runs before the decoration lookup, so it happens even when no badge is appended.
        ServerNametags.noteVanillaLabel(player);

        Diagnostics.NAMETAG_HOOK.increment();

        // Remember the name so the player can be matched by it elsewhere.
        TierService.rememberName(player.method_5667(), Profiles.name(player.method_7334()));

        class_2561 decoration = TierFormatter.cachedDecoration(player.method_5667(), true);
        if (decoration == null) return;

        Diagnostics.NAMETAG_BADGE.increment();
        cir.setReturnValue(TierFormatter.decorateWith(name, decoration));
    }
}
