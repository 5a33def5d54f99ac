// Stands in for Minecraft's PlayerListHud (class_355): the text of each tab-list row.
package net.minecraft;

public class class_355 {
    /** The entry's display name, else its profile name. */
    public class_2561 method_1918(class_640 entry) {
        return entry.displayName != null ? entry.displayName : class_2561.method_43470(entry.method_2966().name());
    }
}
