// Stands in for Minecraft's Item (class_1792): a kind of item, named by the items registry.
package net.minecraft;

public class class_1792 {
    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41178.method_10221(this));
    }
}
