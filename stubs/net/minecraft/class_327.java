// Stand-in for the game's text renderer (Minecraft): a fixed width of 6 pixels a character.
package net.minecraft;

public class class_327 {
    public int method_1727(String text) { return text == null ? 0 : text.length() * 6; }
}
