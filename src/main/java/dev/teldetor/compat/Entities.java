/*
 * Passes its arguments unchanged, in the same order, to the inventory screen's static
 * entity-drawing method, so callers need not reference that screen class.
 */
package dev.teldetor.compat;

import net.minecraft.class_1309;
import net.minecraft.class_332;
import net.minecraft.class_490;

/**
 * Direct bridge to the inventory screen's entity renderer.
 */
public final class Entities {
	private Entities() {}

	public static void draw(class_332 context, int x1, int y1, int x2, int y2, int size,
			float yOffset, float mouseX, float mouseY, class_1309 entity) {
		class_490.method_2486(context, x1, y1, x2, y2, size, yOffset, mouseX, mouseY, entity);
	}
}
