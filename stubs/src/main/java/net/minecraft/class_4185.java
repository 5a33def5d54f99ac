// Stands in for Minecraft's ButtonWidget (class_4185): a labelled button that runs its press action when clicked.
package net.minecraft;

public class class_4185 extends Widget {
    private final PressAction onPress;

    private class_4185(int x, int y, int width, int height, class_2561 message, PressAction onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder method_46430(class_2561 message, PressAction onPress) {
        return new Builder(message, onPress);
    }

    @Override
    protected String kind() {
        return "button";
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @Override
    public boolean keyPressed(int key) {
        if (key != 257 && key != 32 && key != 335) return false;
        onPress.onPress(this);
        return true;
    }

    @FunctionalInterface
    public interface PressAction {
        void onPress(class_4185 button);
    }

    /**
     * Only bounds can be set; Minecraft's builder also takes a tooltip and a narration supplier.
     */
    public static final class Builder {
        private final class_2561 message;
        private final PressAction onPress;
        private int x, y, width = 150, height = 20;

        private Builder(class_2561 message, PressAction onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
