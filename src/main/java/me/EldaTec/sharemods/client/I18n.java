package me.EldaTec.sharemods.client;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class I18n {
    private I18n() {}

    /**
     * Returns translated string for the given translation key, using the active
     * client language. If not found, returns the key itself.
     */
    public static String t(String key) {
        class_2561 c = class_2561.method_43471(key);
        String v = c.getString();
        if (v.equals(key)) return key; // no translation
        return v;
    }

    /**
     * Formats a translatable with args.
     */
    public static String t(String key, Object... args) {
        class_2561 c = class_2561.method_43469(key, args);
        return c.getString();
    }

    /**
     * Simple language detection: returns true if Minecraft language code is ru_ru.
     */
    public static boolean isRussian() {
        try {
            var mc = class_310.method_1551();
            String code = mc.method_1526().method_4669();
            return "ru_ru".equals(code);
        } catch (Exception e) {
            return false;
        }
    }
}
