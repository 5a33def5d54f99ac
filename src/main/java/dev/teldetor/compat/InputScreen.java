/*
 * Base screen that unpacks key, click and scroll events into plain values and offers each to an
 * overridable hook first; the inherited handling runs only when the hook returns false. The hooks
 * default to false, so an unchanged subclass behaves like the parent screen, and it can also turn
 * off the inherited background drawing.
 */
package dev.teldetor.compat;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * A simple full-screen helper that keyboard/mouse input can lean on; the key and mouse
 * events arrive as parameter objects and are unpacked into plain values here.
 */
public abstract class InputScreen extends class_437 {
	protected InputScreen(class_2561 title) { super(title); }

	protected boolean onKeyPress(int keyCode) { return false; }
	protected boolean onClick(double mouseX, double mouseY) { return false; }
	protected boolean onScroll(double mouseX, double mouseY, double vertical) { return false; }
	protected boolean dimBackground() { return true; }

	@Override
	public boolean method_25404(class_11908 input) {
		// The short-circuit means a hook returning true keeps the event from the superclass
		// entirely.
		return onKeyPress(input.comp_4795()) || super.method_25404(input);
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		return onClick(click.comp_4798(), click.comp_4799()) || super.method_25402(click, doubled);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
		// Only the vertical amount reaches the hook; the horizontal amount goes to the superclass
		// alone.
		return onScroll(mouseX, mouseY, vertical) || super.method_25401(mouseX, mouseY, horizontal, vertical);
	}

	@Override
	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
		if (dimBackground()) super.method_25420(context, mouseX, mouseY, delta);
	}
}
