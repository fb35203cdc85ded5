// Stand-in for the game client (Minecraft), not a rebuild of it: only what the mod calls.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 {
    private static class_310 instance;

    public final File field_1697;
    public final class_309 field_1774 = new class_309();
    public final class_327 field_1772 = new class_327();
    public class_437 currentScreen;
    private final class_320 session;
    private final String gameVersion;
    private final int scaledWidth, scaledHeight;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(File gameDir, String userName, String gameVersion, int scaledWidth, int scaledHeight) {
        this.field_1697 = gameDir;
        this.session = new class_320(userName, UUID.nameUUIDFromBytes(("OfflinePlayer:" + userName).getBytes()));
        this.gameVersion = gameVersion;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /**
     * Unlike the game's client, this needs a non-null screen, skips removed() on the old one and
     * fires no Fabric BEFORE_INIT event.
     */
    public void method_1507(class_437 screen) {
        currentScreen = screen;
        screen.init(this, scaledWidth, scaledHeight);
        ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, scaledWidth, scaledHeight);
    }

    /** Queues a task for the game thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks on the calling (game) thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public class_320 method_1548() { return session; }
    public String method_1515() { return gameVersion; }
    /**
     * A new instance each call, where the game's client keeps one.
     */
    public class_1076 method_1526() { return new class_1076(); }
}
