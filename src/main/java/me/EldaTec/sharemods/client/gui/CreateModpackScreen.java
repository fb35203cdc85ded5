/*
 * A screen for building a modpack from jar files and uploading it, which moves through four states
 * (form, working, success, error) and shows or hides its widgets with each state change. On open
 * it scans the mods folder and pings the server at the same time, each on a background task that
 * writes its results back through the client's execute queue. The user's selection is kept as a
 * set of file names, which is widened to include dependencies after each change and then pushed to
 * the list widget. Upload zips the selected files into a temp file, sends it with queue, progress
 * and cancel callbacks, and drops any late result once cancelled.
 */
package me.EldaTec.sharemods.client.gui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import me.EldaTec.sharemods.client.HWIDUtils;
import me.EldaTec.sharemods.client.I18n;
import me.EldaTec.sharemods.client.ModpackBuilder;
import me.EldaTec.sharemods.client.NetworkManager;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Экран создания сборки: выбор модов, настройка, загрузка на сервер.
 *
 * Воркфлоу load() при инициализации экрана:
 *   1. Запускает скан /mods в фоне
 *   2. Параллельно пингует сервер (auth) — статус обновляется по ответу
 *
 * Кнопка "Выбрать мод" открывает только нативный файловый диалог.
 */
public class CreateModpackScreen extends class_437 {
    /**
     * Upper limit, checked twice: against the number of selected mods when upload starts, and
     * against the total list size when a new file is added from the dialog.
     */
    private static final int MAX_MODS = 75;
    private final class_437 parent;
    private NetworkManager.AuthResult auth;
    private final NetworkManager network = new NetworkManager();
    private class_342 nameField;
    private class_342 hoursField;
    private class_342 passField;
    private ModListWidget modList;
    /**
     * Every known mod: the folder scan replaces it wholesale, and dialog picks upsert into it. The
     * same list instance is handed to the list widget.
     */
    private final List<ModpackBuilder.ModInfo> allMods = new ArrayList<>();
    /**
     * File names the user chose, plus any added by dependency resolution; rebuilt from the widget
     * whenever its selection changes.
     */
    private final Set<String>                  selectedFileNames = new HashSet<>();
    /**
     * File names selected only because another selected mod depends on them; cleared and rebuilt
     * on every dependency pass.
     */
    private final Set<String>                  lockedFileNames   = new HashSet<>();
    private class_4185 createBtn, backBtn, copyBtn, selectAllBtn, selectModBtn;
    private enum State { FORM, WORKING, SUCCESS, ERROR }
    /**
     * Volatile because the upload thread reads it through the cancel check passed to upload, while
     * the render thread writes it.
     */
    private volatile State  state = State.FORM;
    /**
     * Status text for the WORKING view; background steps set it via execute so it only changes on
     * the client thread.
     */
    private volatile String workStatus;
    /**
     * The cancel flag of the latest upload; each upload keeps its own, so a cancel stays in force for
     * the upload it was meant for. Volatile because the background upload thread reads it.
     */
    private volatile AtomicBoolean cancelRequested = new AtomicBoolean();
    private String errorMsg = "";
    private String successCode = "";
    private String pingStatus;
    private class_124 pingColor = class_124.field_1080;
    /**
     * Stays false until the auth ping answers or fails; until then the status line gets animated
     * dots.
     */
    private boolean pingDone = false;

    public CreateModpackScreen(class_437 parent, NetworkManager.AuthResult auth) {
        super(class_2561.method_43470("ShareMods"));
        this.parent = parent;
        this.auth = auth;
        this.workStatus = I18n.t("sharemods.create.archiving");
        this.pingStatus = I18n.t("sharemods.create.connecting");
    }

    /**
     * Builds all widgets first, because applyState dereferences every field and would fail on a
     * null one; load runs last so its callbacks find modList already created.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        int cx = field_22789 / 2;

        nameField = new class_342(field_22793, cx - 180, 50, 150, 20, class_2561.method_43470(""));
        nameField.method_47404(class_2561.method_43470("My Modpack"));
        method_37063(nameField);

        hoursField = new class_342(field_22793, cx + 20, 50, 50, 20, class_2561.method_43470(""));
        hoursField.method_1852("24");
        method_37063(hoursField);

        passField = new class_342(field_22793, cx - 180, 88, 150, 20, class_2561.method_43470(""));
        passField.method_47404(class_2561.method_43470("No password"));
        method_37063(passField);

        // Toggle: if every mod is already selected the list is cleared, otherwise all are
        // selected.
        selectAllBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.create.select_all")), btn -> {
            boolean all = modList.getSelectedMods().size() == allMods.size();
            modList.toggleAll(!all);
        }).method_46434(20, 113, 75, 14).method_46431();
        method_37063(selectAllBtn);

        selectModBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.create.select_mod")), btn -> openModFileDialog())
            .method_46434(100, 113, 90, 14).method_46431();
        method_37063(selectModBtn);

        // Sits below the controls at y 128 and leaves 180 pixels of height for the header and the
        // bottom buttons.
        modList = new ModListWidget(field_22787, field_22789 - 40, field_22790 - 180, 128, allMods);
        modList.method_46421(20);
        modList.setSelectionChangeListener(this::handleSelectionChanged);
        method_37063(modList);

        createBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.create.create_btn")), btn -> startUpload())
            .method_46434(cx - 105, field_22790 - 35, 100, 20).method_46431();
        method_37063(createBtn);

        backBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.create.back")), btn -> handleBack())
            .method_46434(cx + 5, field_22790 - 35, 100, 20).method_46431();
        method_37063(backBtn);

        // Hands successCode to field_1774 and relabels this button in green as confirmation; it is
        // visible only in SUCCESS.
        copyBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.create.copy_code")), btn -> {
            this.field_22787.field_1774.method_1455(successCode);
            btn.method_25355(class_2561.method_43470(I18n.t("sharemods.create.copied")).method_27692(class_124.field_1060));
        }).method_46434(cx - 100, field_22790 / 2 + 25, 200, 20).method_46431();
        method_37063(copyBtn);

        applyState();
        load();
    }

    /**
     * In WORKING, Back acts as Cancel: it flips the current upload's flag and returns to the form
     * at once, without waiting for the upload thread. From SUCCESS or ERROR it returns to the
     * form, and from the form it leaves to the parent screen.
     */
    private void handleBack() {
        if (state == State.WORKING) {
            cancelRequested.set(true);
            state = State.FORM;
            errorMsg = "";
            applyState();
        } else if (state == State.SUCCESS || state == State.ERROR) {
            state = State.FORM;
            errorMsg = "";
            successCode = "";
            applyState();
        } else {
            this.field_22787.method_1507(parent);
        }
    }

    /**
     * Form widgets are visible only in FORM, the copy button only in SUCCESS, and Back always;
     * Back's label follows the state so the same button reads Cancel while working.
     */
    private void applyState() {
        boolean form = state == State.FORM;
        nameField.method_1862(form);
        hoursField.method_1862(form);
        passField.method_1862(form);
        modList.field_22764 = form;
        createBtn.field_22764 = form;
        selectAllBtn.field_22764 = form;
        selectModBtn.field_22764 = form;
        copyBtn.field_22764 = state == State.SUCCESS;
        backBtn.field_22764 = true;
        if (state == State.WORKING) backBtn.method_25355(class_2561.method_43470(I18n.t("sharemods.create.cancel")));
        else if (state == State.SUCCESS) backBtn.method_25355(class_2561.method_43470(I18n.t("sharemods.create.to_menu")));
        else backBtn.method_25355(class_2561.method_43470(I18n.t("sharemods.create.back")));
    }

    /**
     * Both tasks capture the client and the HWID up front, then run off the client thread.
     */
    private void load() {
        //  локальный скан модов не требует сервера
        class_310 mc = class_310.method_1551();
        String hwid = HWIDUtils.getHWID();

        CompletableFuture.runAsync(() -> {
            Path dir = mc.field_1697.toPath().resolve("mods");
            List<ModpackBuilder.ModInfo> mods = ModpackBuilder.scanMods(dir);
            // Clears both selection sets along with the list, because file names from any earlier
            // list may no longer exist.
            mc.execute(() -> {
                allMods.clear();
                selectedFileNames.clear();
                lockedFileNames.clear();
                allMods.addAll(mods);
                refreshModList();
            });
        });

        // auth пинг — обновляет статус подключения
        CompletableFuture.runAsync(() -> {
            // Falls back to "unknown" when the session has no UUID, so auth still gets sent.
            String uuid = mc.method_1548().method_44717() != null ? mc.method_1548().method_44717().toString() : "unknown";
            String nick = mc.method_1548().method_1676();
            try {
                NetworkManager.AuthResult res = network.auth(hwid, uuid, nick);
                mc.execute(() -> {
                    pingDone = true;
                    // Only a non-null result with status "ok" replaces the auth passed to the
                    // constructor; any other reply, or an exception, just marks the server
                    // unavailable.
                    if (res != null && "ok".equals(res.status())) {
                        this.auth = res;
                        this.pingStatus = I18n.t("sharemods.create.server_ready") + " | " + nick;
                        this.pingColor = class_124.field_1060;
                    } else {
                        this.pingStatus = I18n.t("sharemods.create.server_unavailable");
                        this.pingColor = class_124.field_1061;
                    }
                });
            } catch (Exception e) {
                mc.execute(() -> {
                    pingDone = true;
                    this.pingStatus = I18n.t("sharemods.create.server_unavailable");
                    this.pingColor = class_124.field_1061;
                });
            }
        });
    }

    /**
     * Validates in order (something selected, at most MAX_MODS, non-empty name) and switches to
     * ERROR on the first failure without touching the network.
     */
    private void startUpload() {
        if (state == State.WORKING) return;
        // Captured once here, so later changes in the list cannot affect what the background task
        // zips.
        List<ModpackBuilder.ModInfo> selected = modList.getSelectedMods();
        if (selected.isEmpty()) { 
            this.errorMsg = I18n.t("sharemods.create.select_mods_error"); 
            state = State.ERROR; 
            applyState(); 
            return; 
        }

        if (selected.size() > MAX_MODS) {
            this.errorMsg = I18n.t("sharemods.error.max_mods", MAX_MODS);
            state = State.ERROR;
            applyState();
            return;
        }
        String name = nameField.method_1882().trim();
        if (name.isEmpty()) { 
            this.errorMsg = I18n.t("sharemods.create.name_required"); 
            state = State.ERROR; 
            applyState(); 
            return; 
        }
        this.errorMsg = "";
        // A blank password is sent as null rather than an empty string.
        String password = passField.method_1882().trim().isEmpty() ? null : passField.method_1882().trim();
        int parsedHours;
        // Hours fall back to 24 when unparsable and are then clamped to 1..24: "abc" gives 24, "0"
        // gives 1, "48" gives 24.
        try { parsedHours = Integer.parseInt(hoursField.method_1882().trim()); } catch(Exception e){ parsedHours = 24; }
        final int hours = Math.min(Math.max(parsedHours, 1), 24);

        state = State.WORKING;
        // A new flag for this upload, so a cancel from an earlier upload neither stops this one nor
        // is undone by it.
        AtomicBoolean cancelled = cancelRequested = new AtomicBoolean();
        this.workStatus = I18n.t("sharemods.create.archiving");
        applyState();

        // All file and network work runs here; every UI update goes back through execute.
        CompletableFuture.runAsync(() -> {
            Path zip = null;
            try {
                // The temp zip is deleted in the finally block whether the upload succeeds, fails
                // or is cancelled.
                zip = Files.createTempFile("sm_upload_", ".zip");
                class_310.method_1551().execute(() -> this.workStatus = I18n.t("sharemods.create.packing"));
                ModpackBuilder.createZip(selected, zip);
                String modsInfo = ModpackBuilder.generateModsInfo(selected);
                class_310.method_1551().execute(() -> this.workStatus = I18n.t("sharemods.create.uploading"));
                String mcVersion = class_310.method_1551().method_1515();
                // Passes three callbacks: queue position updates, a cancel check that stays true
                // once the flag is set or the screen has left WORKING, and upload progress.
                NetworkManager.UploadResult res = network.upload(
                    HWIDUtils.getHWID(), name, hours, password, modsInfo, mcVersion, zip,
                    (ahead, ready, active) -> {
                        class_310.method_1551().execute(() -> {
                            if (cancelled.get() || state != State.WORKING) return;
                            // Shows the wait count only while the server reports this upload ahead
                            // in line and neither ready nor active; otherwise it reports starting.
                            if (ahead > 0 && !ready && !active) {
                                this.workStatus = I18n.t("sharemods.queue.waiting", ahead);
                            } else {
                                this.workStatus = I18n.t("sharemods.queue.starting");
                            }
                        });
                    },
                    () -> cancelled.get() || state != State.WORKING,
                    percent -> {
                        class_310.method_1551().execute(() -> {
                            if (cancelled.get() || state != State.WORKING) return;
                            // Показываем прогресс только начиная с 50%
                            if (percent >= 50) {
                                this.workStatus = I18n.t("sharemods.create.uploading") + " " + percent + "%";
                            }
                        });
                    });
                // res is dereferenced without a null check, so a null result goes to the catch
                // block and ends in ERROR with that exception's message.
                String code = res.code();
                class_310.method_1551().execute(() -> { 
                    // Drops the code if the user cancelled or left WORKING while the upload ran,
                    // so a late reply cannot pull the screen back into SUCCESS.
                    if (cancelled.get() || state != State.WORKING) return;
                    this.successCode = code; this.state = State.SUCCESS; applyState();
                });
            } catch (Exception ex) {
                // A "CANCELLED" message becomes the localized cancel text; a null message becomes
                // the generic error text.
                String msg = "CANCELLED".equals(ex.getMessage()) ? I18n.t("sharemods.create.cancel") :
                            (ex.getMessage() != null ? ex.getMessage() : I18n.t("sharemods.error"));
                class_310.method_1551().execute(() -> {
                    // A cancelled upload shows no error, since the screen has already returned to
                    // the form.
                    if (cancelled.get()) return;
                    if (state != State.WORKING) return;
                    this.errorMsg = msg; this.state = State.ERROR; applyState();
                });
            } finally { if (zip != null) { try { Files.deleteIfExists(zip); } catch (Exception ignored){} } }
        });
    }

    // ——— Выбор файлов через нативный диалог —————————————————————————————————————

    private void openModFileDialog() {
        // Runs the blocking native dialog on its own thread so the client keeps rendering; results
        // are handed back to the client thread.
        new Thread(() -> {
            try {
                // The last argument enables multi-select, and the dialog returns the chosen paths
                // joined by '|', hence the split below.
                String result = TinyFileDialogs.tinyfd_openFileDialog(
                    I18n.t("sharemods.create.select_mod_dialog"), "", null, "Java Archives (.jar)", true
                );
                if (result == null || result.isEmpty()) return;
                class_310.method_1551().execute(() -> handleSelectedFiles(result.split("\\|")));
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * For each picked path: non-jar names set an error and move on to the next file, while an
     * invalid mod or a full list sets an error and returns at once, skipping the remaining files
     * and the final refresh.
     */
    private void handleSelectedFiles(String[] files) {
        for (String fp : files) {
            File f = new File(fp);
            if (!f.getName().endsWith(".jar")) { 
                this.errorMsg = I18n.t("sharemods.error.unrecognized_mod"); 
                state = State.ERROR; 
                applyState(); 
                continue; 
            }
            ModpackBuilder.ModInfo mod = ModpackBuilder.readModInfo(f.toPath());
            if (!mod.isValid) { 
                this.errorMsg = mod.invalidReason;
                state = State.ERROR; 
                applyState();
                return; 
            }
            // Re-adding a file already listed (compared case-insensitively) replaces it and does
            // not count against MAX_MODS; only new names are limited.
            boolean exists = findModByFileName(mod.fileName) != null;
            if (!exists && allMods.size() >= MAX_MODS) {
                this.errorMsg = I18n.t("sharemods.error.max_mods", MAX_MODS);
                state = State.ERROR;
                applyState();
                return;
            }
            // The mod is stored as a dialog-added copy and selected directly, so it shows as
            // chosen even when it was already in the scanned list.
            upsertMod(mod.withAddedFile(true));
            selectedFileNames.add(mod.fileName);
        }
        // A skipped file's message stays in the ERROR state; Back shows the form with the added mods.
        if (state != State.ERROR) { this.errorMsg = ""; this.state = State.FORM; }
        // Dependency resolution runs before the refresh so the widget receives the final selected
        // and locked sets together.
        updateDependencySelections(); refreshModList(); applyState();
    }

    /**
     * The widget's selection is taken as the source of truth, then widened with dependencies and
     * pushed back.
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

    /**
     * Direct dependencies of selected mods are added, and a pass that adds any runs again, so
     * dependencies of those are followed too. Matching is by mod id, while selection is by file name.
     */
    private void updateDependencySelections() {
        // Locks are rebuilt from scratch on each pass, so a dependency no longer needed by any
        // selected mod loses its lock.
        lockedFileNames.clear();
        Set<String> requiredIds = new HashSet<>();
        for (ModpackBuilder.ModInfo mod : allMods) {
            if (selectedFileNames.contains(mod.fileName)) requiredIds.addAll(mod.dependencies);
        }
        // With nothing required there is nothing to lock, which also ends the recursion.
        if (requiredIds.isEmpty()) return;
        boolean added = false;
        for (ModpackBuilder.ModInfo mod : allMods) {
            if (requiredIds.contains(mod.modId)) { added |= selectedFileNames.add(mod.fileName); lockedFileNames.add(mod.fileName); }
        }
        // Stops once a pass adds no new file name, which must happen because the selection cannot
        // grow past allMods. Example: A needs B, B needs C; pass one adds B, pass two adds C, pass
        // three adds nothing and returns.
        if (added) updateDependencySelections();
    }

    /**
     * Removes any entry with the same file name (ignoring case) before appending, so each file
     * name appears once; the replaced mod moves to the end of the list.
     */
    private void upsertMod(ModpackBuilder.ModInfo mod) {
        ModpackBuilder.ModInfo existing = findModByFileName(mod.fileName);
        if (existing != null) allMods.remove(existing);
        allMods.add(mod);
    }

    private ModpackBuilder.ModInfo findModByFileName(String fileName) {
        for (ModpackBuilder.ModInfo mod : allMods) if (mod.fileName.equalsIgnoreCase(fileName)) return mod;
        return null;
    }

    private boolean isFabricApiMod(ModpackBuilder.ModInfo mod) {
        return "fabric-api".equalsIgnoreCase(mod.modId) || mod.fileName.toLowerCase().contains("fabric-api");
    }

    /**
     * Centers by subtracting half the text width from cx; the final true argument is passed the
     * same way for every label on this screen.
     */
    private void drawCenteredText(class_332 ctx, String s, int cx, int y, int color) {
        ctx.method_51433(this.field_22793, s, cx - this.field_22793.method_1727(s)/2, y, color, true);
    }

    /**
     * Widgets are drawn by the super call; this adds the title and the text for the current state.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float pt) {
        super.method_25394(ctx, mx, my, pt);
        int cx = field_22789/2;
        drawCenteredText(ctx, I18n.t("sharemods.create.title"), cx, 10, 0xFFFFFFFF);
        switch (state) {
            case FORM -> {
                // Cycles 0 to 3 dots, advancing every 400 ms: at 1,000 ms it shows 2 dots, at
                // 1,200 ms 3, at 1,600 ms none.
                String dots = pingDone ? "" : ".".repeat((int)((System.currentTimeMillis()/400)%4));
                drawCenteredText(ctx, pingStatus + dots, cx, 22, 0xFFAAAAAA);
                ctx.method_51433(this.field_22793, I18n.t("sharemods.create.name_label"), cx - 180, 38, 0xFFAAAAAA, true);
                ctx.method_51433(this.field_22793, I18n.t("sharemods.create.hours_label"), cx + 20, 38, 0xFFAAAAAA, true);
                ctx.method_51433(this.field_22793, I18n.t("sharemods.create.password_label"), cx - 180, 76, 0xFFAAAAAA, true);
                ctx.method_51433(this.field_22793, I18n.t("sharemods.create.mods_label"), 20, 102, 0xFFAAAAAA, true);
                // A form error is shown just above the bottom buttons; an error that switched the
                // screen to ERROR is drawn by the ERROR branch instead.
                if (!errorMsg.isEmpty()) drawCenteredText(ctx, errorMsg, cx, field_22790-55, 0xFFFF5555);
            }
            case WORKING -> {
                String loading = ".".repeat((int)((System.currentTimeMillis()/300)%4));
                int cy = field_22790/2;
                drawCenteredText(ctx, workStatus + loading, cx, cy-10, 0xFFFFFF55);
                drawCenteredText(ctx, I18n.t("sharemods.create.please_wait"), cx, cy+8, 0xFFAAAAAA);
            }
            case SUCCESS -> {
                int cy = field_22790/2;
                drawCenteredText(ctx, I18n.t("sharemods.create.success"), cx, cy-45, 0xFF55FF55);
                drawCenteredText(ctx, I18n.t("sharemods.create.your_code"), cx, cy-25, 0xFFAAAAAA);
                drawCenteredText(ctx, successCode, cx, cy-8, 0xFF55FFFF);
                drawCenteredText(ctx, I18n.t("sharemods.create.share_hint"), cx, cy+8, 0xFF888888);
            }
            case ERROR -> {
                int cy = field_22790/2;
                drawCenteredText(ctx, I18n.t("sharemods.error"), cx, cy-30, 0xFFFF5555);
                // Splits the message into 50-character pieces on up to five 12-pixel rows; a
                // 120-character message gives 50, 50 and 20 characters, and anything past 250
                // characters is not drawn.
                String msg = errorMsg != null ? errorMsg : I18n.t("sharemods.error");
                int line = 0;
                while (!msg.isEmpty() && line <= 4) {
                    int cut = Math.min(msg.length(), 50);
                    drawCenteredText(ctx, msg.substring(0, cut), cx, cy-14+line*12, 0xFFFFFFFF);
                    msg = msg.substring(cut); line++;
                }
                drawCenteredText(ctx, I18n.t("sharemods.create.retry_hint"), cx, cy+30, 0xFF666666);
            }
        }
    }
    public boolean method_25421() { return true; }
}
