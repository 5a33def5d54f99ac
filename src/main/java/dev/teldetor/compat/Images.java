package dev.teldetor.compat;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Direct bridges to the native image and dynamic texture API. */
public final class Images {
	private Images() {}

	/**
	 * Coordinates pass through unchanged, with no bounds check at this level.
	 */
	public static int getArgb(class_1011 image, int x, int y) {
		return image.method_61940(x, y);
	}

	public static void setArgb(class_1011 image, int x, int y, int argb) {
		image.method_61941(x, y, argb);
	}

	/** Registers the image as a dynamic texture under {@code id}. */
	public static void register(class_310 client, class_2960 id, class_1011 image, String label) {
		client.method_1531().method_4616(id, new class_1043(() -> label, image));
	}
}
