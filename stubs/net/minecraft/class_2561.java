// Stand-in for the game's text (Minecraft): literal and translatable texts, translated from the loaded language file.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2561 {
    /** Key to text, from the loaded language files. */
    public static final Map<String, String> TRANSLATIONS = new HashMap<>();

    private final String key;
    private final Object[] args;
    private final boolean translatable;

    private class_2561(String key, Object[] args, boolean translatable) {
        this.key = key;
        this.args = args;
        this.translatable = translatable;
    }

    public static class_2561 method_43470(String literal) { return new class_2561(literal, new Object[0], false); }
    public static class_2561 method_43471(String key) { return new class_2561(key, new Object[0], true); }
    public static class_2561 method_43469(String key, Object... args) { return new class_2561(key, args, true); }

    /**
     * In this stub the formatting is ignored and the text is returned unchanged, whereas the
     * game's text takes the formatting on as its style; getString gives the same string either
     * way.
     */
    public class_2561 method_27692(class_124 formatting) { return this; }

    public String getString() {
        if (!translatable) return key;
        String format = TRANSLATIONS.get(key);
        if (format == null) return key;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof class_2561 t ? t.getString() : args[i];
        try {
            return String.format(format, shown);
        } catch (RuntimeException e) {
            return format;
        }
    }

    @Override
    public String toString() { return getString(); }
}
