package dev.teldetor.mixin;

import dev.teldetor.compat.Skins;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps in the skin resolved by {@link Skins} for players that have no
 * player-list entry of their own.
 */
@Mixin(class_742.class)
public abstract class AbstractClientPlayerEntityMixin {

    /**
     * Runs at RETURN so the vanilla skin is computed first; cancellable is required for
     * setReturnValue to replace it.
     */
    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void teldetor$useResolvedSkin(CallbackInfoReturnable<class_8685> cir) {
        class_742 self = (class_742) (Object) this;
        UUID uuid = self.method_5667();
        class_8685 resolved = Skins.resolved(uuid);
        // Without a resolved skin the vanilla result is kept unchanged.
        if (resolved == null) return;
        // A player-list entry exists for this UUID; let the vanilla skin win.
        class_310 client = class_310.method_1551();
        class_634 handler = client.method_1562();
        // With no handler the entry check is skipped and the resolved skin is used.
        if (handler != null && handler.method_2871(uuid) != null) return;
        cir.setReturnValue(resolved);
    }
}
