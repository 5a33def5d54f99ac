// Stands in for Minecraft's DisplayEntity (class_8113) and its text display (class_8123), whose lines are split once and kept.
package net.minecraft;

import java.util.List;

public abstract class class_8113 extends class_1297 {
    public static class class_8123 extends class_8113 {
        private class_8125 field_42442;
        public class_2561 text = class_2561.method_43473();
        public int lineWidth = 200;

        public class_8125 method_48905(class_8127 splitter) {
            if (field_42442 == null) field_42442 = splitter.split(text, lineWidth);
            return field_42442;
        }

        public record class_8125(List<class_2561> lines, int width) {
        }

        @FunctionalInterface
        public interface class_8127 {
            class_8125 split(class_2561 text, int width);
        }
    }
}
