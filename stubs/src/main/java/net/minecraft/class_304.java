// Stands in for Minecraft's KeyBinding (class_304): a named key whose presses queue until read.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_304 {
    private static final Map<String, class_304> BY_TRANSLATION_KEY = new ConcurrentHashMap<>();

    private int timesPressed;

    public class_304(String translationKey, int code, class_11900 category) {
        BY_TRANSLATION_KEY.put(translationKey, this);
    }

    /** Takes one queued press. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Presses the binding with this translation key; false when there is none. */
    public static boolean press(String translationKey) {
        class_304 binding = BY_TRANSLATION_KEY.get(translationKey);
        if (binding == null) return false;
        binding.timesPressed++;
        return true;
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
