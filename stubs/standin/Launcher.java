// Stand-in for the Fabric loader and the game's start, not a rebuild of either: it loads the mod from its
// fabric.mod.json, shows the title screen at a fixed scaled size, and plays the commands of standard input.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;
import net.minecraft.class_442;

public final class Launcher {
    public static final int WIDTH = 480, HEIGHT = 270;
    private static final Gson GSON = new Gson();

    public final class_310 client;
    private String clipboard = "";

    public Launcher(File gameDir, String userName, String gameVersion) throws Exception {
        // Only the first fabric.mod.json on the classpath is read, so one mod is loaded, where
        // Fabric's loader reads every mod's metadata.
        JsonObject mod = readJson("fabric.mod.json");
        // Only this mod's en_us.json is loaded, where the game merges the language files of itself
        // and all mods.
        Map<String, String> lang = GSON.fromJson(readJson("assets/" + mod.get("id").getAsString() + "/lang/en_us.json"),
            new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType());
        class_2561.TRANSLATIONS.putAll(lang);
        client = new class_310(gameDir, userName, gameVersion, WIDTH, HEIGHT);
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        // Each entry must be a plain class-name string with a no-argument constructor, and a
        // missing main or client key throws here, where Fabric's loader also accepts objects with
        // an adapter and value, field or method references written with ::, and absent keys.
        for (JsonElement main : entrypoints.getAsJsonArray("main")) ((ModInitializer) create(main)).onInitialize();
        for (JsonElement main : entrypoints.getAsJsonArray("client")) ((ClientModInitializer) create(main)).onInitializeClient();
        client.method_1507(new class_442());
    }

    private static JsonObject readJson(String resource) throws Exception {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("not on the classpath: " + resource);
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    private static Object create(JsonElement className) throws Exception {
        return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
    }

    /** Runs one command, then the game thread's tasks, and returns the printout of the current screen. */
    public String command(String line) throws Exception {
        String[] words = line.trim().split(" ", 3);
        class_437 screen = client.currentScreen;
        switch (words[0]) {
            case "press" -> {
                String label = line.trim().substring("press".length()).trim();
                class_339 button = visibleWidgets().stream()
                    .filter(w -> w instanceof class_4185 && w.method_25369().getString().equals(label)).findFirst().orElse(null);
                if (button == null) return "no visible button: " + label + "\n";
                screen.method_25402(button.x + button.width / 2.0, button.y + button.height / 2.0, 0);
            }
            case "click" -> screen.method_25402(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0);
            case "type" -> {
                class_339 field = visibleWidgets().get(Integer.parseInt(words[1]) - 1);
                if (!(field instanceof class_342 text)) return "not a text field: " + words[1] + "\n";
                text.method_1852(words.length > 2 ? words[2] : "");
            }
            case "scroll" -> {
                String[] xy = line.trim().split(" ");
                screen.method_25401(Double.parseDouble(xy[1]), Double.parseDouble(xy[2]), 0, Double.parseDouble(xy[3]));
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < end) {
                    client.runTasks();
                    Thread.sleep(10);
                }
            }
            case "" -> { }
            default -> { return "unknown command: " + words[0] + "\n"; }
        }
        client.runTasks();
        return print();
    }

    private List<class_339> visibleWidgets() {
        List<class_339> visible = new ArrayList<>();
        for (class_339 w : client.currentScreen.method_25396()) if (w.field_22764) visible.add(w);
        return visible;
    }

    public String print() {
        class_437 screen = client.currentScreen;
        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0);
        StringBuilder out = new StringBuilder("screen " + screen.getClass().getSimpleName() + "\n");
        for (class_332.DrawnText t : context.texts) out.append("  text \"").append(t.text()).append("\" ").append(t.x()).append(',').append(t.y()).append('\n');
        int n = 0;
        for (class_339 w : visibleWidgets()) {
            String kind = w instanceof class_4185 ? "button" : w instanceof class_342 ? "field" : w instanceof class_4280<?> ? "list" : "widget";
            String label = w instanceof class_342 f && !f.method_1882().isEmpty() ? f.method_1882() : w.method_25369().getString();
            out.append("  #").append(++n).append(' ').append(kind).append(" \"").append(label).append("\" ")
               .append(w.x).append(',').append(w.y).append(' ').append(w.width).append('x').append(w.height).append('\n');
        }
        if (!client.field_1774.clipboard.equals(clipboard)) {
            clipboard = client.field_1774.clipboard;
            out.append("clipboard \"").append(clipboard).append("\"\n");
        }
        return out.toString();
    }

    /** Arguments: game directory (./run), user name (Player), game version (1.21.1). */
    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher(new File(args.length > 0 ? args[0] : "run"),
            args.length > 1 ? args[1] : "Player", args.length > 2 ? args[2] : "1.21.1");
        System.out.print(launcher.print());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            System.out.println("> " + line);
            try {
                System.out.print(launcher.command(line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        System.exit(0);
    }
}
