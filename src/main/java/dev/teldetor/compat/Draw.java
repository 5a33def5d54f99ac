package dev.teldetor.compat;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/** Direct bridge to the draw context's textured blit. */
public final class Draw {
	private Draw() {}

	/**
	 * Draws the region (u, v, regionWidth, regionHeight) of a textureWidth x textureHeight texture
	 * stretched over width x height pixels at (x, y).
	 */
	public static void texture(class_332 context, class_2960 id, int x, int y, int u, int v, int width, int height,
			int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
		context.method_25302(class_10799.field_56883, id, x, y, u, v, width, height,
			regionWidth, regionHeight, textureWidth, textureHeight);
	}
}
