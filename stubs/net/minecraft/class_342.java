// Stand-in for the game's text field (Minecraft): its text, placeholder and changed listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private Consumer<String> changedListener;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_47404(class_2561 placeholder) { method_25355(placeholder); }

    /**
     * Keeps text of any length, where the game's field cuts it to its maximum, 32 characters by
     * default.
     */
    public void method_1852(String text) {
        this.text = text;
        if (changedListener != null) changedListener.accept(text);
    }

    public String method_1882() { return text; }
    public void method_1862(boolean visible) { field_22764 = visible; }
    public void method_1863(Consumer<String> listener) { changedListener = listener; }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) { return method_25405(mouseX, mouseY); }
}
