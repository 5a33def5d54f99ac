/*
 * Hooks the return of the player display-name method and, when the tier feature and name tags are
 * enabled, swaps the returned text for one decorated with the cached tier badge; otherwise the
 * original name passes through.
 */
package dev.teldetor.mixin;

import dev.teldetor.Diagnostics;
import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.TierService;
import dev.teldetor.compat.Profiles;
import dev.teldetor.render.TierFormatter;

import net.minecraft.class_2561;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the TeldeTor tier badge to player display names.
 */
@Mixin(class_742.class)
public abstract class PlayerDisplayNameMixin {

    @Inject(method = "method_5476", at = @At("RETURN"), cancellable = true)
    private void teldetor$appendTier(CallbackInfoReturnable<class_2561> cir) {
        if (!TeldeTorClient.config().enabled || !TeldeTorClient.config().showInNametags) {
            return;
        }
        // A null name is left as returned, since there is nothing to decorate.
        class_2561 name = cir.getReturnValue();
        if (name == null) {
            return;
        }
        // The double cast is how the mixin reaches the player instance it is merged into.
        class_742 self = (class_742) (Object) this;
        Diagnostics.NAMETAG_HOOK.increment();
        TierService.rememberName(self.method_5667(), Profiles.name(self.method_7334()));
        class_2561 decoration = TierFormatter.cachedDecoration(self.method_5667(), true);
        // Without a cached decoration the vanilla name stays unchanged.
        if (decoration == null) {
            return;
        }
        // NAMETAG_HOOK counts every decoration attempt; this counter only counts names that
        // actually received a badge.
        Diagnostics.NAMETAG_BADGE.increment();
        cir.setReturnValue(TierFormatter.decorateWith(name, decoration));
    }
}
