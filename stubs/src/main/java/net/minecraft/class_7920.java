// Stands in for Minecraft's player model type (class_7920): slim (field_41122) or wide arms.
package net.minecraft;

public enum class_7920 {
    field_41122, WIDE
}
