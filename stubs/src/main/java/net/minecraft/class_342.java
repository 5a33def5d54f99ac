// Stands in for Minecraft's TextFieldWidget (class_342): an editable line of text with a length limit and placeholder.
package net.minecraft;

public class class_342 extends Widget {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }

    @Override
    protected String kind() {
        return "field";
    }

    @Override
    protected String label() {
        String shown = text.isEmpty() && placeholder != null && !focused ? placeholder.getString() : text;
        return focused ? shown + "_" : shown;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
    }

    @Override
    public boolean keyPressed(int key) {
        // Deletes only at the end, as there is no cursor; Minecraft's field edits at its cursor
        // and handles more keys.
        if (key != 259 || text.isEmpty()) return false;
        text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    public boolean charTyped(char c) {
        if (c < ' ' || c == '\u00a7' || c == 127) return false;
        if (text.length() < maxLength) text += c;
        return true;
    }
}
