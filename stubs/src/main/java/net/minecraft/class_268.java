// Stands in for Minecraft's Team (class_268): the prefix and suffix it puts around names.
package net.minecraft;

public record class_268(class_2561 method_1144, class_2561 method_1136) {
}
