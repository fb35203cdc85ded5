/*
 * Downloads a zip over HTTP into a temporary file next to the mods folder, then unpacks the
 * selected entries into mods, reporting progress on one 0–100 scale shared by both stages.
 * downloadAndExtract drives the sequence: downloadFile covers 2–60, extractZip covers 60–100, and
 * the temporary file is deleted afterwards whether or not either step failed. Existing target
 * files are handled through a DuplicateResolver, which can overwrite, keep the old file or write a
 * numbered copy. Entry names lose a leading mods/ prefix, so archives built by ModpackBuilder land
 * directly in the target folder.
 */
package me.EldaTec.sharemods.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Модуль скачивания и распаковки модпаков.
 * Использует java.net.http для скачивания, java.util.zip для распаковки.
 */
public class ModpackExtractor {

    /**
     * OVERWRITE falls through to the normal write, KEEP skips the entry but still counts it as
     * extracted, and COPY writes to a name chosen by buildCopyPath.
     */
    public enum Resolution {
        OVERWRITE,
        KEEP,
        COPY
    }

    /**
     * Called only when the target file already exists and a resolver was supplied; it receives the
     * entry name after the mods/ prefix is removed.
     */
    public interface DuplicateResolver {
        Resolution resolve(String fileName);
    }

    /**
     * Set on the GET request only; the connection and the HEAD probe use their own 30-second
     * limits.
     */
    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(10);

    /**
     * Скачивает файл по прямой ссылке в указанную папку.
     *
     * @param url              прямая ссылка на файл
     * @param destinationDir   папка для сохранения файла
     * @param fileName         имя файла для сохранения
     * @param progressCallback коллбэк прогресса (0-100)
     * @return путь к скачанному файлу
     * @throws IOException при ошибке скачивания
     */
    public static Path downloadFile(String url, Path destinationDir, String fileName,
                                    NetworkManager.ProgressCallback progressCallback) throws IOException {
        // The name is resolved as given, and an existing file at that path is truncated and
        // overwritten.
        Path outputFile = destinationDir.resolve(fileName);

        // Создаём папку, если не существует
        Files.createDirectories(destinationDir);

        HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();

        // Получаем размер файла через HEAD-запрос
        HttpRequest headReq = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .method("HEAD", HttpRequest.BodyPublishers.noBody())
                .build();

        // -1 means the size is unknown. In that case no in-between progress is reported, only 2
        // and then 60.
        long totalBytes = -1;
        try {
            HttpResponse<Void> headResp = client.send(headReq, HttpResponse.BodyHandlers.discarding());
            totalBytes = headResp.headers().firstValueAsLong("content-length").orElse(-1);
        } catch (Exception ignored) {
            // HEAD не удался — продолжаем без размера
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(DOWNLOAD_TIMEOUT)
                .GET()
                .build();

        // Скачиваем
        if (progressCallback != null) {
            // 2 is reported before the GET starts, so the bar moves even when the size is unknown.
            progressCallback.onProgress(2);
        }

        HttpResponse<InputStream> response;
        try {
            // An interruption restores the thread's interrupt flag and then surfaces as an
            // IOException, matching the method's declared exception.
            response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Download interrupted", e);
        }

        // A non-2xx status is checked before the output file is opened, so a failed request does
        // not create the file.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            response.body().close();
            throw new IOException("Download failed: HTTP " + response.statusCode());
        }

        try (InputStream in = response.body();
             OutputStream out = new BufferedOutputStream(Files.newOutputStream(outputFile))) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            long downloaded = 0;

            // Example: with totalBytes 1000 and 500 bytes read, pct is 2 + 500*53/1000 = 2 + 26 =
            // 28. The min caps the value at 55 if the server sends more bytes than the HEAD
            // length.
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                downloaded += bytesRead;

                if (progressCallback != null && totalBytes > 0) {
                    // Прогресс от 2% до 55%
                    int pct = 2 + (int) (downloaded * 53 / totalBytes);
                    progressCallback.onProgress(Math.min(pct, 55));
                }
            }
        }

        if (progressCallback != null) {
            // Jumps straight to 60 once the stream ends; the byte count is not compared with
            // totalBytes.
            progressCallback.onProgress(60);
        }

        return outputFile;
    }

    /**
     * Распаковывает zip-архив в папку mods.
     * Префикс mods/ у записей архива отбрасывается.
     *
     * @param zipFile          путь к zip-файлу
     * @param modsDir          папка mods для извлечения
     * @param progressCallback коллбэк прогресса (0-100)
     * @throws IOException при ошибке распаковки
     */
    public static void extractZip(Path zipFile, Path modsDir,
                                  Set<String> selectedFiles,
                                  DuplicateResolver resolver,
                                  NetworkManager.ProgressCallback progressCallback) throws IOException {
        // Создаём папку mods, если не существует
        Files.createDirectories(modsDir);

        // Считаем файлы для прогресса
        int totalEntries = countZipEntries(zipFile);
        // A count of 0 means either no files or an unreadable archive; both fail here before
        // anything is written.
        if (totalEntries <= 0) {
            throw new IOException("Archive is empty or invalid");
        }
        // extractedEntries drives progress (written plus kept), matchedEntries counts entries that
        // passed the selection filter, and extractedFiles records their stripped names for the
        // final check.
        int extractedEntries = 0;
        int matchedEntries = 0;
        Set<String> extractedFiles = new HashSet<>();

        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zipFile)))) {
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    zis.closeEntry();
                    continue;
                }

                String entryName = entry.getName();

                // Убираем префикс mods/ у записей архива
                if (entryName.startsWith("mods/")) {
                    // "mods/a.jar" becomes "a.jar". Other paths keep their full form, so
                    // "config/x.json" lands in modsDir/config/x.json.
                    entryName = entryName.substring("mods/".length());
                }

                // A null set means extract everything; names are compared after prefix stripping.
                if (selectedFiles != null && !selectedFiles.contains(entryName)) {
                    zis.closeEntry();
                    continue;
                }
                matchedEntries++;

                // Защита от zip-slip: убеждаемся что путь назначения внутри mods/
                Path outputPath = modsDir.resolve(entryName).normalize();
                // normalize folds "..", so an entry like "../x.jar" resolves outside modsDir and
                // aborts the whole extraction. Files already written stay in place.
                if (!outputPath.startsWith(modsDir.normalize())) {
                    throw new IOException("Zip slip detected: " + entryName);
                }

                // Without a resolver, existing files are silently overwritten.
                if (Files.exists(outputPath) && resolver != null) {
                    Resolution res = resolver.resolve(entryName);
                    if (res == Resolution.KEEP) {
                        // Recording a kept file as extracted prevents the missing-mods check from
                        // reporting it.
                        extractedFiles.add(entryName);
                        extractedEntries++;
                        if (progressCallback != null && totalEntries > 0) {
                            int pct = 60 + (int) ((double) extractedEntries / totalEntries * 35.0);
                            progressCallback.onProgress(Math.min(pct, 95));
                        }
                        zis.closeEntry();
                        continue;
                    }
                    if (res == Resolution.COPY) {
                        // The copy goes to a new path, but extractedFiles still records the
                        // original entry name.
                        outputPath = buildCopyPath(modsDir, entryName);
                    }
                }

                // Создаём родительские директории если нужно
                Files.createDirectories(outputPath.getParent());

                // Записываем файл
                try (OutputStream fos = new BufferedOutputStream(Files.newOutputStream(outputPath))) {
                    // transferTo reads only until the end of the current entry.
                    zis.transferTo(fos);
                }

                extractedFiles.add(entryName);
                extractedEntries++;

                // Example: with totalEntries 4, the first file gives 60 + 8.75 = 68 and the fourth
                // gives 95. totalEntries counts every file in the archive, so with a selection the
                // bar can stop below 95 before jumping to 100.
                if (progressCallback != null && totalEntries > 0) {
                    // Прогресс от 60% до 95% (5% резерв на финализацию)
                    int pct = 60 + (int) ((double) extractedEntries / totalEntries * 35.0);
                    progressCallback.onProgress(Math.min(pct, 95));
                }

                zis.closeEntry();
            }
        }

        // An empty selection set filters out every entry and still passes, because this check only
        // runs for non-empty sets.
        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            if (matchedEntries == 0) {
                throw new IOException("Selected mods were not found in archive");
            }
            Set<String> missing = new HashSet<>(selectedFiles);
            missing.removeAll(extractedFiles);
            if (!missing.isEmpty()) {
                throw new IOException("Mods not extracted: " + String.join(", ", missing));
            }
        }

        if (progressCallback != null) {
            // 100 is reported only after a successful run; every failure path throws before
            // reaching it.
            progressCallback.onProgress(100);
        }
    }

    /**
     * Полный цикл: скачать + распаковать модпак.
     *
     * @param megaLink         ссылка для скачивания
     * @param modsDir          папка mods
     * @param progressCallback коллбэк прогресса (0-100)
     * @throws IOException при ошибке
     */
    public static void downloadAndExtract(String megaLink, Path modsDir,
                                           Set<String> selectedFiles,
                                           DuplicateResolver resolver,
                                           NetworkManager.ProgressCallback progressCallback) throws IOException {
        // The temporary folder is a sibling of modsDir, so unpacked content and the downloaded zip
        // never share a directory.
        Path tempDir = modsDir.getParent().resolve(".sharemods_temp");
        Path zipFile = null;

        try {
            // Скачиваем во временный файл с уникальным именем
            String tmpName = "download_" + UUID.randomUUID().toString().replace("-", "") + ".zip";
            // Set before downloading, so a download that fails partway leaves no file behind
            zipFile = tempDir.resolve(tmpName);
            // The returned path is ignored because zipFile already holds the same path.
            downloadFile(megaLink, tempDir, tmpName, progressCallback);

            // Распаковываем
            extractZip(zipFile, modsDir, selectedFiles, resolver, progressCallback);

        } finally {
            // Чистим временный файл
            if (zipFile != null && Files.exists(zipFile)) {
                // Cleanup errors are swallowed so they cannot replace an exception thrown by the
                // download or extraction.
                try {
                    Files.delete(zipFile);
                    // Удаляем папку .sharemods_temp, если она пуста
                    if (Files.isDirectory(tempDir)) {
                        try (var ds = Files.newDirectoryStream(tempDir)) {
                            if (!ds.iterator().hasNext()) {
                                // The folder is removed only when empty, which leaves other
                                // downloads' files untouched.
                                Files.delete(tempDir);
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Подсчитывает количество файлов в zip-архиве
     */
    private static int countZipEntries(Path zipFile) {
        // An IOException midway returns the partial count; extractZip rejects only a count of 0.
        int count = 0;
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) count++;
                zis.closeEntry();
            }
        } catch (IOException ignored) {
        }
        return count;
    }

    private static Path buildCopyPath(Path modsDir, String entryName) {
        // Only the file name is kept, so a copy of "config/x.json" goes to modsDir/x_copy1.json,
        // not into config.
        String fileName = Path.of(entryName).getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String base = dot >= 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot >= 0 ? fileName.substring(dot) : "";

        for (int i = 1; i < 1000; i++) {
            // Example: "sodium.jar" tries sodium_copy1.jar, then sodium_copy2.jar, and so on. A
            // name with no dot, such as "readme", becomes readme_copy1.
            String candidate = base + "_copy" + i + ext;
            Path candidatePath = modsDir.resolve(candidate);
            if (!Files.exists(candidatePath)) {
                return candidatePath;
            }
        }
        // Used after candidates 1 through 999 are all taken; a millisecond timestamp makes a clash
        // unlikely.
        return modsDir.resolve(base + "_copy_" + System.currentTimeMillis() + ext);
    }
}
