// Stands in for Minecraft's mouse click record (class_11909): position and button.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int button) {
}
