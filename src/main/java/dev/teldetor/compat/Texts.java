package dev.teldetor.compat;

import net.minecraft.class_7417;
import net.minecraft.class_8828;

/**
 * Accessors over the text-content types.
 */
public final class Texts {
	private Texts() {}

	/** The literal text of plain content, or {@code null} for any other content type. */
	public static String literal(class_7417 content) {
		// Null and every other content type fail the instanceof test and give null.
		return content instanceof class_8828 literal
			? literal.comp_737() : null;
	}
}
