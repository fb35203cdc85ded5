// Stand-in for the game's GUI element (Minecraft): takes clicks and scrolls.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(double mouseX, double mouseY, int button) { return false; }

    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    default boolean method_25405(double mouseX, double mouseY) { return false; }
}
