// Stands in for Minecraft's SkinTextures (class_8685): the skin texture and arm model.
package net.minecraft;

public record class_8685(Texture comp_1626, class_7920 comp_1629) {
    public record Texture(class_2960 comp_3627) {
    }
}
