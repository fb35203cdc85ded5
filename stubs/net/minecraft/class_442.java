// Stand-in for the game's title screen (Minecraft): an empty screen where mods add their buttons.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Minecraft")); }
}
