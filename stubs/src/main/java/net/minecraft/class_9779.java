// Stands in for Minecraft's RenderTickCounter (class_9779): the partial tick of a frame.
package net.minecraft;

public record class_9779(float tickDelta) {
}
