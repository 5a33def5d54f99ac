// Stands in for Minecraft's TextContent (class_7417): what a text component holds.
package net.minecraft;

public interface class_7417 {
}
