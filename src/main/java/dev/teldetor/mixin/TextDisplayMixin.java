package dev.teldetor.mixin;

import dev.teldetor.render.ServerNametags;
import dev.teldetor.render.TextDisplayLines;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Badges players named inside text {@link class_8113.class_8123 display}
 * entities by decorating the text before it is split into lines, and lets
 * the cached line list be dropped so it is rebuilt.
 */
@Mixin(class_8113.class_8123.class)
public abstract class TextDisplayMixin implements TextDisplayLines {

    @Shadow
    private class_8113.class_8123.class_8125 field_42442;

    @Override
    public void teldetor$dropLines() {
        // Clearing the cached lines makes the next split run again, so the badge follows current
        // tier data.
        field_42442 = null;
    }

    /**
     * Replaces argument 0, the text, of the split call, so the badge is in place before line
     * breaking and wraps with the rest.
     */
    @ModifyArg(
            method = "method_48905",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_8113$class_8123$class_8127;split"
                            + "(Lnet/minecraft/class_2561;I)Lnet/minecraft/class_8113$class_8123$class_8125;"),
            index = 0)
    private class_2561 teldetor$badgeNames(class_2561 text) {
        return ServerNametags.decorateDisplay((class_1297) (Object) this, text);
    }
}
