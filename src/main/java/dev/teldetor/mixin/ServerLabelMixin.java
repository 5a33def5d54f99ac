package dev.teldetor.mixin;

import dev.teldetor.render.ServerNametags;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Grafts TeldeTor's badge onto the label vanilla renders for non-player entities, and records
 * which players had their vanilla label drawn.
 */
@Mixin(class_897.class)
public abstract class ServerLabelMixin {

    /**
     * Replaces the method_5476 call inside method_3936, so whatever this returns is the text
     * drawn.
     */
    @Redirect(method = "method_3936", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1297;method_5476()Lnet/minecraft/class_2561;"))
    private class_2561 teldetor$decorateServerLabel(class_1297 entity) {
        class_2561 original = entity.method_5476();
        // Players keep their label; only note that vanilla has drawn it.
        if (entity instanceof class_1657 player) {
            ServerNametags.noteVanillaLabel(player);
            return original;
        }
        class_2561 decorated = ServerNametags.decorate(entity, original);
        // A null from decorate keeps vanilla's text, so the label is never lost.
        return decorated == null ? original : decorated;
    }
}
