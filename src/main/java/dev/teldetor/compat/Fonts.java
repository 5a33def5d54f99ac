package dev.teldetor.compat;

import net.minecraft.class_11719;
import net.minecraft.class_2583;
import net.minecraft.class_2960;

/** Direct bridge to the style's font setter, pointed at the mod's kit icon font. */
public final class Fonts {
	/**
	 * Built once when the class loads, so every call to kitFont reuses this one font.
	 */
	private static final class_11719 KIT_FONT =
		new class_11719.class_11721(class_2960.method_60655("teldetor", "kits"));

	private Fonts() {}

	/**
	 * base goes straight to the setter, and its result is returned as is.
	 */
	public static class_2583 kitFont(class_2583 base) { return base.method_27704(KIT_FONT); }
}
