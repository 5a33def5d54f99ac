package dev.teldetor.mixin;

import dev.teldetor.render.ChatDecorator;

import net.minecraft.class_2561;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Badges online players named in chat messages via {@link ChatDecorator}.
 */
@Mixin(class_338.class)
public abstract class ChatHudMixin {

    /**
     * Replaces the message at HEAD, so the chat HUD stores the badged text; ChatDecorator returns
     * it unchanged when badges or the "Chat" setting are off.
     */
    @ModifyVariable(method = "method_1812(Lnet/minecraft/class_2561;)V", at = @At("HEAD"), argsOnly = true)
    private class_2561 teldetor$decorate(class_2561 message) {
        return ChatDecorator.decorate(message);
    }
}
