// Stands in for Minecraft's font description (class_11719), of which a resource font (class_11721) is one.
package net.minecraft;

public interface class_11719 {
    record class_11721(class_2960 id) implements class_11719 {
    }
}
