// Stands in for Minecraft's RenderPipelines (class_10799): the pipeline a GUI texture is drawn with.
package net.minecraft;

public final class class_10799 {
    public static final Pipeline field_56883 = new Pipeline("gui_textured");

    public record Pipeline(String name) {
    }

    private class_10799() {
    }
}
