// Stands in for Minecraft's PlayerInventory (class_1661): 41 slots of stacks.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    private final class_1799[] slots = new class_1799[41];

    public class_1661() {
        Arrays.fill(slots, new class_1799(class_1802.field_8162));
    }

    public int method_5439() {
        return slots.length;
    }

    public class_1799 method_5438(int slot) {
        return slots[slot];
    }

    public void set(int slot, class_1799 stack) {
        slots[slot] = stack;
    }
}
