// Stands in for Minecraft's DrawContext (class_332): records each text, texture, item and entity drawn, one line each.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> lines = new ArrayList<>();
    public String tooltip;
    private final int width;
    private final int height;
    private int scissorTop = Integer.MIN_VALUE;
    private int scissorBottom = Integer.MAX_VALUE;

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_51421() {
        return width;
    }

    public int method_51443() {
        return height;
    }

    /** Adds one line, unless it starts outside the scissor band. */
    public void record(int y, String line) {
        if (y >= scissorTop && y < scissorBottom) lines.add(line);
    }

    /**
     * Records the position and string only; font, colour and shadow are ignored.
     */
    public void method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        record(y, "text " + x + "," + y + " \"" + escape(text.getString()) + "\"");
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_51439(font, text, centerX - font.method_27525(text) / 2, y, color, true);
    }

    public void method_25302(class_10799.Pipeline pipeline, class_2960 id, int x, int y, float u, float v, int w, int h,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        record(y, "texture " + x + "," + y + " " + w + "x" + h + " " + id);
    }

    public void method_51427(class_1799 stack, int x, int y) {
        if (!stack.method_7960()) record(y, "item " + x + "," + y + " " + class_7923.field_41178.method_10221(stack.method_7909()));
    }

    /**
     * Empty here, where Minecraft fills the rectangle.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_51738(int x1, int x2, int y, int color) {
    }

    /**
     * Keeps one vertical band, ignoring x, and replaces any earlier one; Minecraft clips both axes
     * and nests regions.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
        scissorTop = y1;
        scissorBottom = y2;
    }

    public void method_44380() {
        scissorTop = Integer.MIN_VALUE;
        scissorBottom = Integer.MAX_VALUE;
    }

    /** Private-use glyphs (kit icons) as \\uXXXX. */
    public static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            out.append(c >= '\uE000' && c <= '\uF8FF' ? String.format("\\u%04X", (int) c) : String.valueOf(c));
        }
        return out.toString();
    }
}
