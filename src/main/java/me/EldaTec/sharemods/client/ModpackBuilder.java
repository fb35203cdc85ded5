/*
 * Scans a mods folder for jar files, reads each jar's fabric.mod.json into a ModInfo record, and
 * either packs a chosen list of those records into a zip or describes them as a JSON string.
 * scanMods calls readModInfo for every jar, keeps only valid results and sorts them by display
 * name. createZip and generateModsInfo take that list, or a subset of it, as input. Problems
 * inside a jar are caught and turned into an invalid ModInfo carrying a translated reason, which
 * scanMods then drops.
 */
package me.EldaTec.sharemods.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Модуль создания zip-архивов с модификациями.
 * Сканирует папку mods, упаковывает выбранные моды в zip-файл.
 */
public class ModpackBuilder {

    /**
     * Shared parser, used only to turn fabric.mod.json text into a JsonObject.
     */
    private static final Gson GSON = new Gson();

    /**
     * Информация о моде, прочитанная из fabric.mod.json
     */
    public static class ModInfo {
        /**
         * The jar's own file name; createZip reuses it as the entry name under mods/.
         */
        public final String fileName;
        public final Path path;
        public final String modId;
        public final String displayName;
        public final List<String> dependencies;
        /**
         * True only when the mod's environment field is exactly "client".
         */
        public final boolean isClientOnly;
        /**
         * readModInfo always sets this to false; only withAddedFile produces a true value.
         */
        public final boolean isAddedFile;
        public final boolean isValid;
        /**
         * Null for valid mods; invalid ones carry the translated unrecognized-mod message.
         */
        public final String invalidReason;

        public ModInfo(String fileName, Path path, String modId, String displayName,
                       List<String> dependencies, boolean isClientOnly, boolean isAddedFile,
                       boolean isValid, String invalidReason) {
            this.fileName = fileName;
            this.path = path;
            this.modId = modId;
            this.displayName = displayName;
            // A null list becomes empty, so toString and generateModsInfo can iterate without null
            // checks; a non-null list is stored as given, not copied.
            this.dependencies = dependencies != null ? dependencies : new ArrayList<>();
            this.isClientOnly = isClientOnly;
            this.isAddedFile = isAddedFile;
            this.isValid = isValid;
            this.invalidReason = invalidReason;
        }

        /**
         * Returns a new record that shares the same dependencies list, leaving this instance
         * unchanged.
         */
        public ModInfo withAddedFile(boolean addedFile) {
            return new ModInfo(fileName, path, modId, displayName, dependencies,
                    isClientOnly, addedFile, isValid, invalidReason);
        }

        @Override
        public String toString() {
            // Example: displayName "Sodium" with dependencies [indium, fabric-api] gives "Sodium
            // [indium, fabric-api]"; with no dependencies, just "Sodium".
            String deps = "";
            if (!dependencies.isEmpty()) {
                deps = " [" + String.join(", ", dependencies) + "]";
            }
            return displayName + deps;
        }
    }

    /**
     * Сканирует папку mods на наличие .jar файлов с fabric.mod.json
     *
     * @param modsDir путь к папке mods
     * @return список найденных модов
     */
    public static List<ModInfo> scanMods(Path modsDir) {
        List<ModInfo> result = new ArrayList<>();

        // A missing path or a plain file yields an empty list rather than an error.
        if (!Files.isDirectory(modsDir)) {
            return result;
        }

        // An IOException while listing stops the scan, but the mods already collected are still
        // sorted case-insensitively and returned.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jarPath : stream) {
                ModInfo info = readModInfo(jarPath);
                // Jars without a usable fabric.mod.json are dropped here, so callers only ever see
                // valid entries.
                if (info.isValid) {
                    result.add(info);
                }
            }
        } catch (IOException e) {
        }

        // Сортируем по названию
        result.sort((a, b) -> a.displayName.compareToIgnoreCase(b.displayName));
        return result;
    }

    /**
     * Читает информацию о моде из fabric.mod.json внутри .jar файла
     */
    public static ModInfo readModInfo(Path jarPath) {
        // These defaults only feed invalidMod. For example, "sodium-0.5.jar" gives the id and name
        // "sodium-0.5"; replace strips every ".jar" occurrence, not just the suffix.
        String fileName = jarPath.getFileName().toString();
        String defaultId = fileName.replace(".jar", "");
        String defaultName = defaultId;
        List<String> dependencies = new ArrayList<>();
        boolean isClientOnly = false;

        // Entries are read in order, and the first one named exactly "fabric.mod.json" at the
        // archive root decides the result; a copy in a subfolder does not match.
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jarPath)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if ("fabric.mod.json".equals(entry.getName())) {
                    // readAllBytes on a ZipInputStream returns only the current entry's bytes.
                    byte[] data = zis.readAllBytes();
                    String json = new String(data, StandardCharsets.UTF_8);
                    JsonObject root = GSON.fromJson(json, JsonObject.class);

                    // Gson returns null for empty JSON text, which counts as unrecognized.
                    if (root == null) {
                        return invalidMod(fileName, jarPath, defaultId, defaultName);
                    }

                    // Читаем id (обязательное поле)
                    String modId = getJsonString(root, "id", null);
                    if (modId == null || modId.isBlank()) {
                        return invalidMod(fileName, jarPath, defaultId, defaultName);
                    }

                    // Читаем name (необязательное)
                    String displayName = getJsonString(root, "name", modId);
                    // A name that is present but blank also falls back to the id.
                    if (displayName == null || displayName.isBlank()) {
                        displayName = modId;
                    }

                    // Проверяем environment
                    String environment = getJsonString(root, "environment", "*");
                    // Values are compared case-sensitively, so "CLIENT" or "both" make the whole
                    // mod invalid.
                    if (!environment.equals("*") && !environment.equals("client") && !environment.equals("server")) {
                        return invalidMod(fileName, jarPath, defaultId, defaultName);
                    }
                    if ("client".equals(environment)) {
                        isClientOnly = true;
                    }

                    // Читаем depends
                    JsonObject dependsObj = root.has("depends") ? root.getAsJsonObject("depends") : null;
                    // If depends is not an object, getAsJsonObject throws; the outer catch then
                    // turns the mod into an invalid entry.
                    if (dependsObj != null) {
                        // Only the keys are kept and version ranges are discarded. For example,
                        // {"fabricloader":">=0.14","fabric-api":"*"} yields [fabric-api].
                        for (String depId : dependsObj.keySet()) {
                            // Исключаем специальные depends как fabricloader, minecraft, java
                            if (!depId.equals("fabricloader") && !depId.equals("minecraft") && !depId.equals("java")) {
                                dependencies.add(depId);
                            }
                        }
                    }

                    return new ModInfo(fileName, jarPath, modId, displayName,
                            dependencies, isClientOnly, false, true, null);
                }
                // Skips the rest of a non-matching entry before moving to the next one.
                zis.closeEntry();
            }
        } catch (Exception e) {
        }

        // Reached when no fabric.mod.json exists or when anything failed, such as a corrupt zip or
        // malformed JSON.
        return invalidMod(fileName, jarPath, defaultId, defaultName);
    }

    /**
     * Создаёт zip-архив с указанными модами в папке mods/ внутри архива
     *
     * @param selectedMods список выбранных модов
     * @param outputZip    путь к выходному zip-файлу
     * @throws IOException при ошибке записи
     */
    public static void createZip(List<ModInfo> selectedMods, Path outputZip) throws IOException {
        // Files.newOutputStream with no options creates the file or truncates an existing one.
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(outputZip)))) {
            zos.setLevel(6);

            for (ModInfo mod : selectedMods) {
                // ZipOutputStream rejects duplicate entry names, so two selected mods with the
                // same fileName make this throw a ZipException.
                ZipEntry zipEntry = new ZipEntry("mods/" + mod.fileName);
                zos.putNextEntry(zipEntry);
                // Jar bytes are copied unchanged into the entry and then compressed at level 6.
                Files.copy(mod.path, zos);
                zos.closeEntry();
            }
        }
    }

    /**
     * Создаёт JSON-строку с информацией о выбранных модах
     */
    public static String generateModsInfo(List<ModInfo> selectedMods) {
        // Produces, for example,
        // [{"fileName":"a.jar","modId":"a","displayName":"A","dependencies":["b"],"isClientOnly":false}].
        // The path, validity and isAddedFile are not included.
        JsonArray arr = new JsonArray();
        for (ModInfo mod : selectedMods) {
            JsonObject obj = new JsonObject();
            obj.addProperty("fileName", mod.fileName);
            obj.addProperty("modId", mod.modId);
            obj.addProperty("displayName", mod.displayName);
            JsonArray deps = new JsonArray();
            for (String d : mod.dependencies) {
                deps.add(d);
            }
            obj.add("dependencies", deps);
            obj.addProperty("isClientOnly", mod.isClientOnly);
            arr.add(obj);
        }
        return arr.toString();
    }

    /**
     * Keeps the file-name-based id and name so the entry can still be shown, with empty
     * dependencies and isValid false.
     */
    private static ModInfo invalidMod(String fileName, Path jarPath, String modId, String displayName) {
        return new ModInfo(fileName, jarPath, modId, displayName,
                new ArrayList<>(), false, false, false,
                I18n.t("sharemods.error.unrecognized_mod"));
    }

    /**
     * Безопасное извлечение строки из JSON-объекта
     */
    private static String getJsonString(JsonObject obj, String key, String defaultVal) {
        // Objects, arrays and JSON null fall back to the default. Numbers and booleans are
        // returned as text, so "id": 5 gives "5".
        if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
            return obj.get(key).getAsString();
        }
        return defaultVal;
    }
}
