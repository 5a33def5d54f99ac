// Stands in for Minecraft's Formatting (class_124): a formatting code, a colour or a style flag.
package net.minecraft;

public enum class_124 {
    field_1056('o', null);

    public final char code;
    public final Integer color;

    class_124(char code, Integer color) {
        this.code = code;
        this.color = color;
    }
}
