/*
 * Lets the user change which mod jars belong to an existing shared modpack and upload the new
 * selection. On setup it scans the local mods folder in the background and merges the result with
 * the mods listed in the pack's stored JSON, so pack entries with no local jar show up as entries
 * without a path. Every change to the selection, whether from the list widget, the select-all
 * toggle or the file dialog, passes through updateDependencySelections and then refreshModList,
 * which pushes allMods and the two name sets back to the widget. Saving zips the selected jars to
 * a temp file and uploads it on a worker thread with queue and progress callbacks, and state
 * changes are posted back through the client's execute. isWorking and cancelRequested are shared
 * between the client thread and that worker.
 */
package me.EldaTec.sharemods.client.gui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import me.EldaTec.sharemods.client.HWIDUtils;
import me.EldaTec.sharemods.client.I18n;
import me.EldaTec.sharemods.client.ModpackBuilder;
import me.EldaTec.sharemods.client.NetworkManager;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class EditModpackScreen extends class_437 {
    /**
     * Caps entry count when adding new file names through the dialog, and the number of mods a
     * save may contain.
     */
    private static final int MAX_MODS = 75;

    private final class_437 parent;
    private final NetworkManager.ModpackEntry modpack;
    private final NetworkManager network = new NetworkManager();

    private ModListWidget modList;
    /**
     * allMods is the master list in display order; lookups by file name ignore case, while both
     * sets below compare names exactly.
     */
    private final List<ModpackBuilder.ModInfo> allMods = new ArrayList<>();
    private final Set<String> selectedFileNames = new HashSet<>();
    /**
     * Names of mods selected because a selected mod depends on them; rebuilt from scratch on every
     * dependency pass.
     */
    private final Set<String> lockedFileNames = new HashSet<>();

    private class_4185 saveBtn;
    private class_4185 cancelBtn;
    private class_4185 selectAllBtn;
    private class_4185 selectModBtn;

    private boolean isWorking = false;
    /**
     * Volatile because the back button sets it on the client thread while the upload's cancel
     * check reads it on the worker thread.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Percentage shown on the bar; render clamps anything above 100 to a full bar.
     */
    private int progress = 0;
    private String status = "";
    private String error = null;
    private String successMsg = null;

    public EditModpackScreen(class_437 parent, NetworkManager.ModpackEntry modpack) {
        super(class_2561.method_43470("ShareMods"));
        this.parent = parent;
        this.modpack = modpack;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int cx = this.field_22789 / 2;

        this.selectAllBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.edit.select_all")), btn -> {
            // Passes false when every entry is already selected and true otherwise, so the button
            // works as a toggle.
            boolean allSel = modList.getSelectedMods().size() == allMods.size();
            modList.toggleAll(!allSel);
        }).method_46434(20, 35, 75, 14).method_46431();
        this.method_37063(selectAllBtn);

        this.selectModBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.edit.select_mod")), btn -> {
            openModFileDialog();
        }).method_46434(100, 35, 90, 14).method_46431();
        this.method_37063(selectModBtn);

        // The height leaves room for the header rows and the bottom buttons; the widget gets
        // allMods directly and reports clicks to handleSelectionChanged.
        this.modList = new ModListWidget(this.field_22787, this.field_22789 - 40, this.field_22790 - 105, 50, allMods);
        this.modList.method_46421(20);
        this.modList.setSelectionChangeListener(this::handleSelectionChanged);
        this.method_37063(this.modList);

        this.saveBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.edit.save")), btn -> doSave())
                .method_46434(cx - 105, this.field_22790 - 35, 100, 20).method_46431();
        this.method_37063(saveBtn);

        this.cancelBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.edit.back")), btn -> {
            // A running upload sees the flag through its cancel check; the screen returns to the
            // parent either way.
            if (isWorking) cancelRequested = true;
            this.field_22787.method_1507(parent);
        }).method_46434(cx + 5, this.field_22790 - 35, 100, 20).method_46431();
        this.method_37063(cancelBtn);

        // Called last because its callback ends in refreshModList, which needs modList to exist.
        loadLocalMods();
    }

    private void openModFileDialog() {
        // The native dialog blocks until closed, so it runs on its own thread and applies results
        // through execute.
        new Thread(() -> {
            try {
                String result = TinyFileDialogs.tinyfd_openFileDialog(
                        I18n.t("sharemods.edit.select_mod_dialog"), "", null,
                        "Java Archives (.jar)", true);

                if (result != null && !result.isEmpty()) {
                    // With multiple selection the dialog joins paths with '|', so "a.jar|b.jar"
                    // becomes two paths.
                    String[] files = result.split("\\|");

                    class_310.method_1551().execute(() -> {
                        for (String fPath : files) {
                            File f = new File(fPath);
                            // A bad file sets error and is skipped; later files are still
                            // processed, and error keeps the last message.
                            if (!f.getName().endsWith(".jar")) {
                                error = I18n.t("sharemods.error.unrecognized_mod");
                                continue;
                            }

                            ModpackBuilder.ModInfo m = ModpackBuilder.readModInfo(f.toPath());
                            if (!m.isValid) {
                                error = m.invalidReason;
                                continue;
                            }

                            boolean exists = findModByFileName(m.fileName) != null;
                            // The cap only stops new names: a jar whose name matches an existing
                            // entry, ignoring case, replaces it even at 75 entries. break drops
                            // all remaining files.
                            if (!exists && allMods.size() >= MAX_MODS) {
                                error = I18n.t("sharemods.error.max_mods", MAX_MODS);
                                break;
                            }

                            // upsertMod removes any same-named entry first, so the new jar's
                            // spelling of the name is the one both stored and selected.
                            upsertMod(m.withAddedFile(true));
                            selectedFileNames.add(m.fileName);
                        }
                        // Dependencies are recalculated once, after the whole batch.
                        updateDependencySelections();
                        refreshModList();
                    });
                }
            } catch (Exception e) {
                class_310.method_1551().execute(() -> error = I18n.t("sharemods.error"));
            }
        }).start();
    }

    private void loadLocalMods() {
        CompletableFuture.runAsync(() -> {
            // Scanning the disk and parsing the pack JSON both stay off the client thread.
            Path dir = class_310.method_1551().field_1697.toPath().resolve("mods");
            List<ModpackBuilder.ModInfo> mods = ModpackBuilder.scanMods(dir);
            List<ModpackBuilder.ModInfo> currentPackMods = parseCurrentPackMods();

            class_310.method_1551().execute(() -> {
                // Clearing first means a repeated load rebuilds the lists instead of duplicating
                // entries.
                allMods.clear();
                selectedFileNames.clear();
                lockedFileNames.clear();
                for (ModpackBuilder.ModInfo mod : mods) {
                    // Local jars go in first and start unselected; the pack loop below selects the
                    // ones the pack already contains.
                    upsertMod(mod);
                }
                for (ModpackBuilder.ModInfo mod : currentPackMods) {
                    // The lookup ignores case, so "Foo.jar" on disk covers "foo.jar" from the
                    // pack, and the local spelling is the one selected.
                    ModpackBuilder.ModInfo local = findModByFileName(mod.fileName);
                    selectedFileNames.add(local != null ? local.fileName : mod.fileName);
                    if (local == null) {
                        // These entries have a null path; they stay selected, and doSave refuses
                        // to save while any of them is selected.
                        allMods.add(mod);
                    }
                }
                updateDependencySelections();
                refreshModList();
            });
        });
    }

    private void doSave() {
        // Ignores repeated clicks while an upload is running.
        if (isWorking) return;
        List<ModpackBuilder.ModInfo> selected = modList.getSelectedMods();
        if (selected.isEmpty()) { error = I18n.t("sharemods.edit.select_mods"); return; }
        if (selected.size() > MAX_MODS) { error = I18n.t("sharemods.error.max_mods", MAX_MODS); return; }
        boolean hasVirtualSelected = selected.stream().anyMatch(mod -> mod.path == null);
        if (hasVirtualSelected) { error = I18n.t("sharemods.edit.missing_selected_mod"); return; }

        error = null;
        isWorking = true;
        progress = 0;
        status = I18n.t("sharemods.edit.preparing");
        cancelRequested = false;
        // The back button stays visible so the user can cancel.
        setButtonsVisible(false);

        CompletableFuture.runAsync(() -> {
            Path zip = null;
            try {
                zip = Files.createTempFile("sm_edit_", ".zip");
                ModpackBuilder.createZip(selected, zip);
                String modsInfo = ModpackBuilder.generateModsInfo(selected);
                // Progress reads 20 once the zip is built; the queue callback keeps it at 20 while
                // waiting and sets 25 when starting, then the upload reports its own percent.
                update(20, I18n.t("sharemods.edit.uploading"));
                NetworkManager.EditResult res = network.editModpack(
                        modpack.code(),
                        HWIDUtils.getHWID(),
                        modsInfo,
                        zip,
                        (ahead, ready, active) -> {
                            // Example: ahead=3, ready=false, active=false shows the waiting text
                            // with 3; any other combination shows the starting text.
                            if (ahead > 0 && !ready && !active) {
                                update(20, I18n.t("sharemods.queue.waiting", ahead));
                            } else {
                                update(25, I18n.t("sharemods.queue.starting"));
                            }
                        },
                        () -> cancelRequested || !isWorking,
                        percent -> update(percent, I18n.t("sharemods.edit.uploading") + " " + percent + "%")
                );

                // Turns a null or failed result into an exception so the catch path shows it; a
                // null result gets the generic error text.
                if (res == null || !res.success()) {
                    throw new Exception(res != null ? res.message() : I18n.t("sharemods.error"));
                }

                class_310.method_1551().execute(() -> {
                    this.isWorking = false;
                    this.successMsg = res.message();
                    // The list and save buttons stay hidden; the back button becomes a Done
                    // button, and x = width/2 - 50 centers its 100-pixel width.
                    cancelBtn.field_22764 = true;
                    cancelBtn.method_25355(class_2561.method_43470(I18n.t("sharemods.edit.done")));
                    cancelBtn.method_46421(this.field_22789 / 2 - 50);
                });
            } catch (Exception e) {
                // A cancelled upload leaves screen state untouched, since the back button has
                // already left this screen.
                if ("CANCELLED".equals(e.getMessage())) return;
                class_310.method_1551().execute(() -> {
                    this.isWorking = false;
                    this.error = e.getMessage();
                    setButtonsVisible(true);
                });
            } finally {
                // The temp zip is deleted on success, failure and cancel alike; delete errors are
                // ignored.
                if (zip != null) {
                    try { Files.deleteIfExists(zip); } catch (Exception ignored) {}
                }
            }
        });
    }

    private void setButtonsVisible(boolean visible) {
        modList.field_22764 = visible;
        saveBtn.field_22764 = visible;
        selectAllBtn.field_22764 = visible;
        selectModBtn.field_22764 = visible;
    }

    /**
     * Called from worker threads; the writes happen inside execute, so render reads them on the
     * client thread.
     */
    private void update(int p, String s) {
        class_310.method_1551().execute(() -> {
            this.progress = p;
            this.status = s;
        });
    }

    /**
     * The widget's selection is taken as given, then dependencies are re-applied, so any required
     * mod the widget reports as unselected is added back before the list is refreshed.
     */
    private void handleSelectionChanged() {
        selectedFileNames.clear();
        selectedFileNames.addAll(modList.getSelectedFileNames());
        updateDependencySelections();
        refreshModList();
    }

    private void refreshModList() {
        modList.setMods(allMods, selectedFileNames, lockedFileNames);
    }

    // Mods required by any selected mod are force-selected and locked
    private void updateDependencySelections() {
        // Only locks are cleared: a mod that is no longer required becomes unlocked but stays
        // selected.
        lockedFileNames.clear();

        // Dependencies are matched by modId, one level per pass, and a pass that selects new mods
        // runs again. Example: A needs B, and B needs C. With only A selected, B becomes selected
        // and locked, and the next pass selects and locks C.
        Set<String> requiredIds = new HashSet<>();
        for (ModpackBuilder.ModInfo mod : allMods) {
            if (selectedFileNames.contains(mod.fileName)) {
                requiredIds.addAll(mod.dependencies);
            }
        }

        if (!requiredIds.isEmpty()) {
            boolean added = false;
            for (ModpackBuilder.ModInfo mod : allMods) {
                // Matching is by modId, so every entry sharing a required modId gets selected and
                // locked.
                if (requiredIds.contains(mod.modId)) {
                    added |= selectedFileNames.add(mod.fileName);
                    lockedFileNames.add(mod.fileName);
                }
            }
            // Each recursive pass adds at least one new name to a finite set, so it ends; a cycle
            // such as A needing B and B needing A stops once both are selected.
            if (added) updateDependencySelections();
        }
    }

    private void upsertMod(ModpackBuilder.ModInfo mod) {
        ModpackBuilder.ModInfo existing = findModByFileName(mod.fileName);
        if (existing != null) {
            // The replacement goes to the end of the list, not into the old entry's position.
            allMods.remove(existing);
        }
        allMods.add(mod);
    }

    private ModpackBuilder.ModInfo findModByFileName(String fileName) {
        for (ModpackBuilder.ModInfo mod : allMods) {
            if (mod.fileName.equalsIgnoreCase(fileName)) {
                return mod;
            }
        }
        return null;
    }

    private boolean isFabricApiMod(ModpackBuilder.ModInfo mod) {
        return "fabric-api".equalsIgnoreCase(mod.modId) || mod.fileName.toLowerCase().contains("fabric-api");
    }

    private List<ModpackBuilder.ModInfo> parseCurrentPackMods() {
        List<ModpackBuilder.ModInfo> result = new ArrayList<>();
        String modsInfo = modpack.mods_info();
        // A null or blank mods_info yields an empty list.
        if (modsInfo == null || modsInfo.isBlank()) {
            return result;
        }
        try {
            // Expects an array of objects with string fileName, modId and displayName;
            // dependencies and isClientOnly are optional.
            JsonArray arr = new Gson().fromJson(modsInfo, JsonArray.class);
            for (int i = 0; i < arr.size(); i++) {
                JsonObject obj = arr.get(i).getAsJsonObject();
                String fileName = obj.get("fileName").getAsString();
                String modId = obj.get("modId").getAsString();
                String displayName = obj.get("displayName").getAsString();
                List<String> dependencies = new ArrayList<>();
                if (obj.has("dependencies") && obj.get("dependencies").isJsonArray()) {
                    JsonArray depsArr = obj.get("dependencies").getAsJsonArray();
                    for (int j = 0; j < depsArr.size(); j++) {
                        dependencies.add(depsArr.get(j).getAsString());
                    }
                }
                boolean isClientOnly = obj.has("isClientOnly") && obj.get("isClientOnly").getAsBoolean();

                // A null path marks the entry as having no local jar.
                result.add(new ModpackBuilder.ModInfo(fileName, null, modId, displayName, dependencies, isClientOnly, false, true, null));
            }
        } catch (Exception ignored) {}
        return result;
    }

    private void drawCenteredText(class_332 ctx, String text, int cx, int y, int color) {
        // Example: text 60 pixels wide at cx 200 starts at x 170.
        ctx.method_51433(this.field_22793, text, cx - this.field_22793.method_1727(text) / 2, y, color, true);
    }

    @Override
    public void method_25394(class_332 context, int mx, int my, float delta) {
        int cx = this.field_22789 / 2;

        // The bar is drawn before the superclass render call and its text after it; a white
        // one-pixel frame surrounds a dark track.
        if (isWorking) {
            int bw = 200, bh = 12;
            int bx = cx - bw / 2, by = this.field_22790 / 2 - bh / 2;
            context.method_25294(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFFFFFFFF);
            context.method_25294(bx, by, bx + bw, by + bh, 0xFF222222);
            // Example: progress 45 fills 200 * 0.45 = 90 pixels; progress 150 is clamped and fills
            // all 200.
            int filled = (int)(bw * (Math.min(progress, 100) / 100.0));
            if (filled > 0) {
                context.method_25294(bx, by, bx + filled, by + bh, 0xFFE3B341);
            }
        }

        super.method_25394(context, mx, my, delta);
        drawCenteredText(context, I18n.t("sharemods.edit.title", modpack.name(), modpack.code()), cx, 10, 0xFFFFFFFF);

        if (isWorking) {
            int bw = 200, bh = 12;
            int bx = cx - bw / 2, by = this.field_22790 / 2 - bh / 2;
            drawCenteredText(context, status, cx, by - 16, 0xFFFFFF55);
            // by + bh/2 - 4 places the percentage text inside the bar vertically.
            drawCenteredText(context, progress + "%", cx, by + bh / 2 - 4, 0xFFFFFFFF);
        } else if (successMsg != null) {
            drawCenteredText(context, successMsg, cx, this.field_22790 / 2, 0xFF55FF55);
        } else {
            context.method_51433(this.field_22793, I18n.t("sharemods.edit.hint"), 20, 25, 0xFFAAAAAA, true);

            // Errors only show in the idle state, not while working or after success.
            if (error != null) {
                drawCenteredText(context, I18n.t("sharemods.error") + ": " + error, cx, this.field_22790 - 55, 0xFFFF5555);
            }
        }
    }

    @Override
    public boolean method_25421() { return true; }
}
