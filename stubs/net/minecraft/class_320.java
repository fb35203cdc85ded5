// Stand-in for the game's session (Minecraft), not a rebuild of it.
package net.minecraft;

import java.util.UUID;

public class class_320 {
    private final String userName;
    private final UUID uuid;

    public class_320(String userName, UUID uuid) {
        this.userName = userName;
        this.uuid = uuid;
    }

    public UUID method_44717() { return uuid; }
    public String method_1676() { return userName; }
}
