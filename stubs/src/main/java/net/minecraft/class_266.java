// Stands in for Minecraft's ScoreboardObjective (class_266): its display name.
package net.minecraft;

public record class_266(class_2561 method_1114) {
}
