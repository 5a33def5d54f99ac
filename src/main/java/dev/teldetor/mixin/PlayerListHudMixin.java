/*
 * Passes each tab-list entry name through TabDecorator when the mod and its tab-list switch are
 * on. Two counters separate hook calls from badges applied.
 */
package dev.teldetor.mixin;

import dev.teldetor.Diagnostics;
import dev.teldetor.TeldeTorClient;
import dev.teldetor.render.TabDecorator;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds tier badges to tab-list entry names via {@link TabDecorator}.
 */
@Mixin(class_355.class)
public abstract class PlayerListHudMixin {

    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void teldetor$appendTier(class_640 entry, CallbackInfoReturnable<class_2561> cir) {
        if (!TeldeTorClient.config().enabled || !TeldeTorClient.config().showInTabList) return;
        class_2561 name = cir.getReturnValue();
        if (name == null) return;
        Diagnostics.TABLIST_HOOK.increment();
        class_2561 decorated = TabDecorator.decorate(entry, name);
        // Compared by reference: getting back the same object means no badge was added, so the
        // return value and the badge counter stay untouched.
        if (decorated == name) return;
        Diagnostics.TABLIST_BADGE.increment();
        cir.setReturnValue(decorated);
    }
}
