// Stands in for Minecraft's clickable widget: a box with a message, visibility, tooltip and focus.
package net.minecraft;

public abstract class Widget {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean field_22764 = true;
    public boolean focused;
    protected class_2561 message;
    private class_7919 tooltip;

    protected Widget(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 getMessage() {
        return message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void render(class_332 context, int mouseX, int mouseY) {
        if (!field_22764) return;
        // Instead of drawing, this hands the context a line describing the widget and, while
        // hovered, sets the context's tooltip text.
        context.record(y, kind() + " " + x + "," + y + " " + width + "x" + height + " \"" + class_332.escape(label()) + "\"");
        if (tooltip != null && isMouseOver(mouseX, mouseY)) {
            context.tooltip = "tooltip " + mouseX + "," + mouseY + " \"" + tooltip.text().getString() + "\"";
        }
    }

    protected abstract String kind();

    protected String label() {
        return message.getString();
    }

    public abstract void onClick(double mouseX, double mouseY);

    public boolean keyPressed(int key) {
        return false;
    }

    public boolean charTyped(char c) {
        return false;
    }
}
