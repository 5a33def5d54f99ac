// Stands in for Minecraft's Screen (class_437): widgets, focus, input routing, render and close.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    public class_310 field_22787;
    public class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<Widget> children = new ArrayList<>();
    private Widget focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Sets the client and size, drops the widgets, then builds them again. */
    public void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        focused = null;
        method_25426();
    }

    public List<Widget> children() {
        return children;
    }

    protected void method_25426() {
    }

    protected <T extends Widget> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_48265(Widget widget) {
        focus(widget);
    }

    private void focus(Widget widget) {
        if (focused != null) focused.focused = false;
        focused = widget;
        if (widget != null) widget.focused = true;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (Widget widget : children) widget.render(context, mouseX, mouseY);
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    public boolean method_25404(class_11908 input) {
        // Always closes on this key and never asks method_25421, which Minecraft's Screen checks
        // first; there is no tab or arrow focus navigation either.
        if (input.comp_4795() == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.keyPressed(input.comp_4795());
    }

    public boolean charTyped(char c) {
        return focused != null && focused.charTyped(c);
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (Widget widget : children) {
            if (widget.isMouseOver(click.comp_4798(), click.comp_4799())) {
                focus(widget);
                widget.onClick(click.comp_4798(), click.comp_4799());
                return true;
            }
        }
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Always false, where Minecraft passes the scroll to the hovered child.
        return false;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }
}
