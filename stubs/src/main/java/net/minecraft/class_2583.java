// Stands in for Minecraft's Style (class_2583): colour, flags and font; unset values come from the parent.
package net.minecraft;

/**
 * The colour is a bare RGB integer here, where Minecraft's Style keeps a TextColor, and there is
 * no click or hover event or insertion to inherit.
 */
public record class_2583(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                         Boolean obfuscated, class_11719 font) {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null);

    public class_2583 method_36139(int rgb) {
        return new class_2583(rgb & 0xFFFFFF, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    public class_2583 method_10982(Boolean value) {
        return new class_2583(color, value, italic, underlined, strikethrough, obfuscated, font);
    }

    public class_2583 method_10978(Boolean value) {
        return new class_2583(color, bold, value, underlined, strikethrough, obfuscated, font);
    }

    public class_2583 method_30938(Boolean value) {
        return new class_2583(color, bold, italic, value, strikethrough, obfuscated, font);
    }

    public class_2583 method_36140(Boolean value) {
        return new class_2583(color, bold, italic, underlined, value, obfuscated, font);
    }

    public class_2583 method_36141(Boolean value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, value, font);
    }

    public class_2583 method_27704(class_11719 value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, value);
    }

    public class_2583 withFormatting(class_124 formatting) {
        if (formatting.color != null) return method_36139(formatting.color);
        return switch (formatting.code) {
            case 'l' -> method_10982(true);
            case 'o' -> method_10978(true);
            case 'n' -> method_30938(true);
            case 'm' -> method_36140(true);
            case 'k' -> method_36141(true);
            default -> field_24360;
        };
    }

    public class_2583 withParent(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, font != null ? font : parent.font);
    }
}
