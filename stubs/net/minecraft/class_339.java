// Stand-in for the game's widget base (Minecraft): bounds, visibility and a label.
package net.minecraft;

public abstract class class_339 implements class_364 {
    public int x, y, width, height;
    public boolean field_22764 = true;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_46421(int x) { this.x = x; }
    public void method_25355(class_2561 message) { this.message = message; }
    public class_2561 method_25369() { return message; }

    /**
     * Draws nothing in this stub, where the game's widget renders itself here when visible.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }
}
