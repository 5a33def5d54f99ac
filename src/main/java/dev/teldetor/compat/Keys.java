package dev.teldetor.compat;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;

/** Direct bridge to key binding registration under the mod's own category. */
public final class Keys {
	/**
	 * Created once, so every binding made through register shares this one category.
	 */
	private static final class_304.class_11900 CATEGORY =
		class_304.class_11900.method_74698(class_2960.method_60655("teldetor", "main"));

	private Keys() {}

	public static class_304 register(String translationKey, int keyCode) {
		// Returns the binding that Fabric's helper hands back, for the caller to keep.
		return KeyBindingHelper.registerKeyBinding(new class_304(translationKey, keyCode, CATEGORY));
	}
}
