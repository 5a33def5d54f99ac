// Stands in for Minecraft's TextRenderer (class_327): text widths (6 px a character, bold one more) and trimming.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    public int method_27525(class_2561 text) {
        int[] width = {0};
        text.method_27658((style, run) -> {
            width[0] += method_1727(run) * (Boolean.TRUE.equals(style.bold()) ? 7 : 6) / 6;
            return Optional.empty();
        }, class_2583.field_24360);
        return width[0];
    }

    /** The longest start of {@code text} that fits in {@code width}. */
    public String method_27523(String text, int width) {
        int end = 0;
        while (end < text.length() && method_1727(text.substring(0, text.offsetByCodePoints(end, 1))) <= width) {
            end = text.offsetByCodePoints(end, 1);
        }
        return text.substring(0, end);
    }

    /** Breaks a text into lines at its line breaks, and at the last space that keeps a line within {@code width}. */
    public List<class_2561> wrapLines(class_2561 text, int width) {
        List<class_2561> lines = new ArrayList<>();
        for (String line : text.getString().split("\n", -1)) {
            do {
                String part = method_27523(line, width);
                if (part.isEmpty()) part = line.substring(0, line.offsetByCodePoints(0, 1));
                int space = part.lastIndexOf(' ');
                if (part.length() < line.length() && space > 0) part = line.substring(0, space + 1);
                lines.add(class_2561.method_43470(part.stripTrailing()));
                line = line.substring(part.length());
            } while (!line.isEmpty());
        }
        return lines;
    }
}
