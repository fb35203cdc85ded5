/*
 * Runs the client-side flow that fetches a shared mod pack by code. The player enters a code, then
 * a password if one is needed, picks mods from the pack's list, and the chosen file names are
 * downloaded and extracted into the game's mods folder. One volatile State drives the screen:
 * updateWidgets shows only the current state's widgets, and the render method draws the matching
 * text. Network checks and the download run on CompletableFuture background threads, and each
 * result is handed back through the client's execute queue before state or widgets change. During
 * extraction, askConflictResolution blocks the worker thread until the player chooses how to treat
 * an existing file.
 */
package me.EldaTec.sharemods.client.gui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import me.EldaTec.sharemods.client.HWIDUtils;
import me.EldaTec.sharemods.client.I18n;
import me.EldaTec.sharemods.client.ModpackBuilder;
import me.EldaTec.sharemods.client.ModpackExtractor;
import me.EldaTec.sharemods.client.NetworkManager;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DownloadModpackScreen extends class_437 {

    private final class_437 parent;
    /**
     * Each value selects which widgets updateWidgets shows and which render branch draws.
     * DOWNLOADING also serves as the busy screen while a code or password check is pending.
     */
    private enum State {
        ENTER_CODE, ENTER_PASSWORD, SELECT_MODS,
        VERSION_MISMATCH,
        DOWNLOADING,
        RESOLVING_CONFLICT, SUCCESS, ERROR
    }

    private final NetworkManager network = new NetworkManager();
    /**
     * Raised by the Cancel button while downloading and read on the worker thread by the
     * download's cancel check, hence volatile.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Written on the client thread and, inside askConflictResolution, on the extraction thread. It
     * is volatile so each side sees the other's writes in its wait loop and state guards.
     */
    private volatile State state = State.ENTER_CODE;
    /**
     * The code accepted by doCheckCode, reused by the password check and the download so both send
     * the same code the first check used.
     */
    private String currentCode = "";
    private String megaLink = "";
    private String errorMessage = "";
    private String serverMcVersion = "";
    /**
     * Drawn only in the DOWNLOADING state, followed by animated dots.
     */
    private volatile String statusText;
    /**
     * Shown under the list when Download is pressed with nothing selected, and cleared by the next
     * attempt that has a selection.
     */
    private String selectError = "";

    // ENTER_CODE
    private class_342 codeField;
    private class_4185 checkBtn;
    private class_4185 cancelBtn;
    // ENTER_PASSWORD
    private class_342 passField;
    private class_4185 passBtn;

    // SELECT_MODS
    private ModListWidget modList;
    private class_4185 selectAllBtn;
    private class_4185 downloadBtn;

    // VERSION_MISMATCH
    private class_4185 continueVerBtn;
    private class_4185 cancelVerBtn;

    /**
     * Written by the extraction thread before it switches to RESOLVING_CONFLICT, and read when
     * drawing the conflict panel.
     */
    private volatile String currentConflict = null;
    /**
     * Rebuilt on every doDownload from the mods chosen in SELECT_MODS, and passed to the extractor
     * as the set of file names to write.
     */
    private final Set<String> filesToExtract = new HashSet<>();
    private class_4185 overwriteBtn, keepBtn, copyBtn;
    /**
     * Set by the conflict buttons on the client thread and polled by askConflictResolution. It is
     * reset to null at the start of each conflict so an earlier answer is not reused.
     */
    private volatile ModpackExtractor.Resolution currentResolution = null;

    /**
     * The same list instance is handed to ModListWidget and refilled in place by parseModsInfo.
     */
    private final List<ModpackBuilder.ModInfo> virtualMods = new ArrayList<>();

    public DownloadModpackScreen(class_437 parent) {
        super(class_2561.method_43470("ShareMods"));
        this.parent = parent;
        this.statusText = I18n.t("sharemods.download.getting_link");
    }

    @Override
    protected void method_25426() {
        // Builds the widgets of every state at once and registers each one. Positions come from
        // the screen size: with width 400, cx is 200 and the code field spans x 100 to 300.
        super.method_25426();
        int cx = this.field_22789 / 2;

        // ====== ENTER_CODE ======
        codeField = new class_342(this.field_22793, cx - 100, 70, 200, 20, class_2561.method_43470(""));
        codeField.method_47404(class_2561.method_43470(I18n.t("sharemods.download.code_placeholder")));
        // Forces the code to upper case. The equality check stops the rewrite once the text is
        // already upper case, so "ab1" becomes "AB1" and is then left alone.
        codeField.method_1863(s -> {
            String up = s.toUpperCase(Locale.ROOT);
            if (!s.equals(up)) codeField.method_1852(up);
        });
        this.method_37063(codeField);

        checkBtn = class_4185.method_46430(
                class_2561.method_43470(I18n.t("sharemods.download.check")),
                btn -> doCheckCode()
        ).method_46434(cx - 100, 100, 200, 20).method_46431();
        this.method_37063(checkBtn);

        // ====== ENTER_PASSWORD ======
        passField = new class_342(this.field_22793, cx - 100, 70, 200, 20, class_2561.method_43470(""));
        passField.method_47404(class_2561.method_43470(I18n.t("sharemods.download.password_placeholder")));
        this.method_37063(passField);

        passBtn = class_4185.method_46430(
                class_2561.method_43470(I18n.t("sharemods.download.submit")),
                btn -> doCheckPassword()
        ).method_46434(cx - 100, 100, 200, 20).method_46431();
        this.method_37063(passBtn);

        // ====== SELECT_MODS ======
        selectAllBtn = class_4185.method_46430(
                class_2561.method_43470(I18n.t("sharemods.create.select_all")),
                btn -> {
                    // If every mod is selected the click clears them all, otherwise it selects
                    // them all. With 5 mods and 3 selected, allSel is false, so toggleAll(true)
                    // selects the other two.
                    boolean allSel = modList.getSelectedMods().size() == virtualMods.size();
                    modList.toggleAll(!allSel);
                }
        ).method_46434(cx - 150, 40, 100, 20).method_46431();
        this.method_37063(selectAllBtn);

        // The list starts at y 70 and is 140 pixels shorter than the screen, which leaves room for
        // the Download and Cancel buttons at the bottom.
        modList = new ModListWidget(this.field_22787, this.field_22789 - 40, this.field_22790 - 140, 70, virtualMods);
        modList.method_46421(20);
        this.method_37063(modList);

        downloadBtn = class_4185.method_46430(
                class_2561.method_43470(I18n.t("sharemods.download.download_selected")),
                btn -> doDownload()
        ).method_46434(cx - 100, this.field_22790 - 58, 200, 20).method_46431();
        this.method_37063(downloadBtn);

        // ====== RESOLVING_CONFLICT ======
        overwriteBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.download.overwrite")),
                btn -> resolveConflict(ModpackExtractor.Resolution.OVERWRITE))
                .method_46434(cx - 155, this.field_22790 / 2 + 10, 100, 20).method_46431();
        this.method_37063(overwriteBtn);

        keepBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.download.keep")),
                btn -> resolveConflict(ModpackExtractor.Resolution.KEEP))
                .method_46434(cx - 50, this.field_22790 / 2 + 10, 100, 20).method_46431();
        this.method_37063(keepBtn);

        copyBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.download.copy")),
                btn -> resolveConflict(ModpackExtractor.Resolution.COPY))
                .method_46434(cx + 55, this.field_22790 / 2 + 10, 100, 20).method_46431();
        this.method_37063(copyBtn);

        // ====== VERSION_MISMATCH ======
        continueVerBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.download.continue")),
                btn -> { state = State.SELECT_MODS; updateWidgets(); })
                .method_46434(cx - 105, this.field_22790 / 2 + 25, 100, 20).method_46431();
        this.method_37063(continueVerBtn);

        cancelVerBtn = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.cancel")),
                btn -> field_22787.method_1507(parent))
                .method_46434(cx + 5, this.field_22790 / 2 + 25, 100, 20).method_46431();
        this.method_37063(cancelVerBtn);

        // Cancel button (выше, не перекрывает кнопку Download)
        cancelBtn = class_4185.method_46430(
                class_2561.method_43470(I18n.t("sharemods.cancel")),
                btn -> {
                    // In DOWNLOADING the flag is raised before leaving, so the download's cancel
                    // check can see it. Every branch returns to the parent screen.
                    if (state == State.DOWNLOADING) {
                        cancelRequested = true;
                        field_22787.method_1507(parent);
                    } else if (state == State.SUCCESS || state == State.ERROR) {
                        field_22787.method_1507(parent);
                    } else {
                        field_22787.method_1507(parent);
                    }
                }
        ).method_46434(cx - 50, this.field_22790 - 35, 100, 20).method_46431();
        this.method_37063(cancelBtn);

        // Whenever init runs, this hides everything except the widgets of the state the screen is
        // already in.
        updateWidgets();
    }

    /**
     * Sets each widget's field_22764 flag true only in the state it belongs to. The bottom Cancel
     * button is the exception: it is present everywhere except the two overlay states, which have
     * their own buttons. Call it on the client thread after every state change.
     */
    private void updateWidgets() {
        codeField.field_22764 = (state == State.ENTER_CODE);
        checkBtn.field_22764 = (state == State.ENTER_CODE);
        passField.field_22764 = (state == State.ENTER_PASSWORD);
        passBtn.field_22764 = (state == State.ENTER_PASSWORD);
        modList.field_22764 = (state == State.SELECT_MODS);
        selectAllBtn.field_22764 = (state == State.SELECT_MODS);
        downloadBtn.field_22764 = (state == State.SELECT_MODS);
        overwriteBtn.field_22764 = (state == State.RESOLVING_CONFLICT);
        keepBtn.field_22764 = (state == State.RESOLVING_CONFLICT);
        copyBtn.field_22764 = (state == State.RESOLVING_CONFLICT);
        continueVerBtn.field_22764 = (state == State.VERSION_MISMATCH);
        cancelVerBtn.field_22764 = (state == State.VERSION_MISMATCH);
        cancelBtn.field_22764 = (state != State.RESOLVING_CONFLICT && state != State.VERSION_MISMATCH);

        // The bottom button reads "to menu" only after success. All other states label it Cancel.
        if (state == State.SUCCESS) {
            cancelBtn.method_25355(class_2561.method_43470(I18n.t("sharemods.to_menu")));
        } else if (state == State.DOWNLOADING) {
            cancelBtn.method_25355(class_2561.method_43470(I18n.t("sharemods.cancel")));
        } else {
            cancelBtn.method_25355(class_2561.method_43470(I18n.t("sharemods.cancel")));
        }
    }

    /**
     * Ignores a blank code after trimming and shows DOWNLOADING as a busy screen. The reply is an
     * Object: the string BLOCKED, a CheckDownloadResult, or anything else, which is reported as
     * not found.
     */
    private void doCheckCode() {
        String code = codeField.method_1882().trim();
        if (code.isEmpty()) return;
        currentCode = code;
        errorMessage = "";
        state = State.DOWNLOADING;
        statusText = I18n.t("sharemods.download.checking_code");
        updateWidgets();

        // The network call blocks, so it runs off the client thread. Its result comes back through
        // execute because state and widgets are only changed there.
        CompletableFuture.runAsync(() -> {
            Object res = network.checkDownload(code, HWIDUtils.getHWID(), null);
            class_310.method_1551().execute(() -> {
                if ("BLOCKED".equals(res)) {
                    showError(I18n.t("sharemods.download.too_many_attempts"));
                } else if (res instanceof NetworkManager.CheckDownloadResult check) {
                    // A protected pack moves to password entry. currentCode keeps the code for the
                    // next request.
                    if (check.requires_password()) {
                        state = State.ENTER_PASSWORD;
                    } else {
                        afterCheckSuccess(check);
                    }
                    updateWidgets();
                } else {
                    showError(I18n.t("sharemods.download.not_found"));
                }
            });
        });
    }

    /**
     * Resends the stored code with the typed password and ignores an empty one. The reply is
     * handled as a wrong password, a block, a success or any other failure.
     */
    private void doCheckPassword() {
        String pw = passField.method_1882();
        if (pw.isEmpty()) return;
        state = State.DOWNLOADING;
        statusText = I18n.t("sharemods.download.checking_password");
        updateWidgets();

        CompletableFuture.runAsync(() -> {
            Object res = network.checkDownload(currentCode, HWIDUtils.getHWID(), pw);
            class_310.method_1551().execute(() -> {
                if ("INVALID_PASSWORD".equals(res)) {
                    showError(I18n.t("sharemods.download.wrong_password"));
                    // showError stores the message and sets ERROR. The state is then moved back so
                    // the password can be entered again, under the message.
                    state = State.ENTER_PASSWORD;
                    updateWidgets();
                } else if ("BLOCKED".equals(res)) {
                    // A block goes back to code entry. errorMessage keeps the block text, and the
                    // ENTER_CODE render branch draws it.
                    showError(I18n.t("sharemods.download.blocked"));
                    state = State.ENTER_CODE;
                    updateWidgets();
                } else if (res instanceof NetworkManager.CheckDownloadResult check) {
                    afterCheckSuccess(check);
                    updateWidgets();
                } else {
                    // Any other reply leaves the screen in ERROR, where only Cancel remains.
                    showError(I18n.t("sharemods.error"));
                }
            });
        });
    }

    /**
     * Parses the mod list on both paths, so Continue on the version warning can go straight to
     * SELECT_MODS. A missing server version becomes empty and skips the warning. A non-empty value
     * that differs from the client's goes to VERSION_MISMATCH.
     */
    private void afterCheckSuccess(NetworkManager.CheckDownloadResult check) {
        serverMcVersion = check.minecraft_version() != null ? check.minecraft_version() : "";
        // The client's version string, compared with the server's as plain text.
        String currentMcVersion = class_310.method_1551().method_1515();
        if (!serverMcVersion.isEmpty() && !serverMcVersion.equals(currentMcVersion)) {
            parseModsInfo(check.mods_info());
            state = State.VERSION_MISMATCH;
        } else {
            parseModsInfo(check.mods_info());
            state = State.SELECT_MODS;
        }
    }

    /**
     * Rebuilds virtualMods from a JSON array of objects that each carry fileName, modId and
     * displayName, plus an optional dependencies array and isClientOnly flag. The catch sits
     * outside the loop, so if one entry fails to parse, the entries read before it are kept and
     * the rest are skipped.
     */
    private void parseModsInfo(String jsonArray) {
        virtualMods.clear();
        // The widget is updated even for empty input, so it drops any list shown for an earlier
        // code.
        if (jsonArray == null || jsonArray.isBlank()) { modList.setMods(virtualMods); return; }
        try {
            JsonArray arr = new Gson().fromJson(jsonArray, JsonArray.class);
            for (int i = 0; i < arr.size(); i++) {
                JsonObject obj = arr.get(i).getAsJsonObject();
                String fileName = obj.get("fileName").getAsString();
                String modId = obj.get("modId").getAsString();
                String displayName = obj.get("displayName").getAsString();
                List<String> dependencies = new ArrayList<>();
                if (obj.has("dependencies") && obj.get("dependencies").isJsonArray()) {
                    JsonArray depsArr = obj.get("dependencies").getAsJsonArray();
                    for (int j = 0; j < depsArr.size(); j++) dependencies.add(depsArr.get(j).getAsString());
                }
                // A missing isClientOnly key counts as false.
                boolean isClientOnly = obj.has("isClientOnly") && obj.get("isClientOnly").getAsBoolean();
                virtualMods.add(new ModpackBuilder.ModInfo(fileName, null, modId, displayName, dependencies, isClientOnly, false, true, null));
            }
        } catch (Exception e) {}
        // Runs whether or not parsing finished, so the widget always gets the current contents of
        // the list.
        modList.setMods(virtualMods);
    }

    /**
     * Needs at least one selected mod, otherwise it sets selectError and stays in SELECT_MODS. It
     * copies the selected file names into filesToExtract and clears cancelRequested from any
     * earlier attempt. A worker thread then asks the server for the link and passes it to
     * ModpackExtractor.
     */
    private void doDownload() {
        List<ModpackBuilder.ModInfo> selected = modList.getSelectedMods();
        if (selected.isEmpty()) { selectError = I18n.t("sharemods.download.select_at_least_one"); return; }
        selectError = "";
        filesToExtract.clear();
        for (ModpackBuilder.ModInfo m : selected) filesToExtract.add(m.fileName);
        state = State.DOWNLOADING;
        cancelRequested = false;
        statusText = I18n.t("sharemods.download.getting_link");
        updateWidgets();

        CompletableFuture.runAsync(() -> {
            try {
                // The queue callback shows the waiting count only while ahead is positive and
                // neither ready nor active is set. For example (3, false, false) shows waiting
                // with 3, and anything else shows starting. The last lambda is the cancel check:
                // it is true once Cancel is pressed or the state leaves DOWNLOADING.
                NetworkManager.DownloadResult down = network.download(currentCode, HWIDUtils.getHWID(), passField.method_1882(),
                        (ahead, ready, active) -> class_310.method_1551().execute(() -> {
                            // Drops queue reports that arrive after the flow has left DOWNLOADING.
                            if (state != State.DOWNLOADING) return;
                            if (ahead > 0 && !ready && !active) statusText = I18n.t("sharemods.queue.waiting", ahead);
                            else statusText = I18n.t("sharemods.queue.starting");
                        }),
                        () -> cancelRequested || state != State.DOWNLOADING);

                megaLink = down.mega_link();
                serverMcVersion = down.minecraft_version();

                // A null or blank link ends the attempt with a server error and skips extraction.
                if (megaLink == null || megaLink.isBlank()) {
                    class_310.method_1551().execute(() -> {
                        if (state != State.DOWNLOADING) return;
                        showError(I18n.t("sharemods.download.server_error"));
                    });
                    return;
                }

                // The version was checked after Check, and any warning already answered with
                // Continue, so the download goes on here.

                class_310.method_1551().execute(() -> statusText = I18n.t("sharemods.download.downloading"));

                try {
                    // The mods folder under the client's field_1697 directory.
                    Path modsDir = class_310.method_1551().field_1697.toPath().resolve("mods");
                    // Each conflict calls askConflictResolution on this same worker thread.
                    // Progress replaces "..." in the downloading text, so 40 turns
                    // "Downloading..." into "Downloading 40%...". Text without "..." is left
                    // unchanged.
                    ModpackExtractor.downloadAndExtract(megaLink, modsDir, filesToExtract,
                            this::askConflictResolution,
                            progress -> class_310.method_1551().execute(() -> {
                                statusText = I18n.t("sharemods.download.downloading").replace("...", " " + progress + "%...");
                            })
                    );
                    class_310.method_1551().execute(() -> {
                        // Success, like the error paths, applies only while still DOWNLOADING, so
                        // it does not replace an error that is already shown.
                        if (state != State.DOWNLOADING) return;
                        state = State.SUCCESS; updateWidgets();
                    });
                } catch (Exception e) {
                    class_310.method_1551().execute(() -> {
                        if (state != State.DOWNLOADING) return;
                        showError(e.getMessage() != null ? e.getMessage() : I18n.t("sharemods.error"));
                    });
                }
            } catch (Exception e) {
                class_310.method_1551().execute(() -> {
                    if (state != State.DOWNLOADING) return;
                    if ("CANCELLED".equals(e.getMessage())) return;
                    showError(e.getMessage() != null ? e.getMessage() : I18n.t("sharemods.download.server_error"));
                });
            }
        });
    }

    // Runs on the extraction thread and blocks until the user picks an option, or falls back to KEEP after 5 minutes
    private ModpackExtractor.Resolution askConflictResolution(String fileName) {
        // Cleared first so an answer left over from the previous conflict cannot end this wait at
        // once.
        currentResolution = null;
        // Set directly on this thread so the wait loop below sees it at once, the file name first so
        // no frame draws the panel without it. Widgets are updated later on the client thread.
        currentConflict = fileName;
        state = State.RESOLVING_CONFLICT;
        class_310.method_1551().execute(() -> updateWidgets());
        // 300000 ms is five minutes. The loop checks every 50 ms and also ends if the state leaves
        // RESOLVING_CONFLICT, for example through showError. In that case the answer falls back to
        // KEEP unless one was set.
        long deadline = System.currentTimeMillis() + 300000L;
        while (currentResolution == null && state == State.RESOLVING_CONFLICT) {
            if (System.currentTimeMillis() > deadline) return ModpackExtractor.Resolution.KEEP;
            // An interrupt ends the wait, and the fallback below supplies KEEP when no answer was
            // given.
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        ModpackExtractor.Resolution r = currentResolution != null ? currentResolution : ModpackExtractor.Resolution.KEEP;
        // Set here too, so a task still queued cannot end the wait for the next conflict.
        state = State.DOWNLOADING;
        // Restores the download text and widgets on the client thread, which hides the three
        // conflict buttons.
        class_310.method_1551().execute(() -> { statusText = I18n.t("sharemods.download.continuing"); updateWidgets(); });
        return r;
    }

    /**
     * Only records the choice. askConflictResolution picks it up within 50 ms and switches the
     * state back to DOWNLOADING.
     */
    private void resolveConflict(ModpackExtractor.Resolution res) {
        currentResolution = res;
    }

    /**
     * Changes widgets, so it must run on the client thread. Every caller here calls it from inside
     * an execute task.
     */
    private void showError(String msg) {
        errorMessage = msg; state = State.ERROR; updateWidgets();
    }

    /**
     * Centres the text by subtracting half its width from cx: a 60-pixel string at cx 200 starts
     * at x 170. The last argument draws a shadow.
     */
    private void drawCenteredText(class_332 ctx, String s, int cx, int y, int color) {
        ctx.method_51433(field_22793, s, cx - field_22793.method_1727(s) / 2, y, color, true);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Widgets are drawn first through super, then the title and the current state's text on
        // top.
        super.method_25394(ctx, mouseX, mouseY, delta);
        int cx = this.field_22789 / 2;
        drawCenteredText(ctx, I18n.t("sharemods.download.title"), cx, 15, 0xFFFFFFFF);

        switch (state) {
            case ENTER_CODE -> {
                drawCenteredText(ctx, I18n.t("sharemods.download.enter_code"), cx, 52, 0xFFAAAAAA);
                // A blocked password check comes back here with its message
                if (!errorMessage.isEmpty()) drawCenteredText(ctx, errorMessage, cx, 125, 0xFFFF5555);
            }

            case ENTER_PASSWORD -> {
                drawCenteredText(ctx, I18n.t("sharemods.download.password_protected"), cx, 52, 0xFFFFFF55);
                drawCenteredText(ctx, I18n.t("sharemods.download.enter_password"), cx, 62, 0xFFAAAAAA);
                if (!errorMessage.isEmpty()) drawCenteredText(ctx, errorMessage, cx, 125, 0xFFFF5555);
            }

            case SELECT_MODS -> {
                ctx.method_51433(field_22793, I18n.t("sharemods.download.select_mods"), 20, 25, 0xFFAAAAAA, true);
                if (!selectError.isEmpty())
                    drawCenteredText(ctx, selectError, cx, field_22790 - 75, 0xFFFF5555);
            }

            case VERSION_MISMATCH -> {
                // Dims the whole screen with black at alpha 0xA0 behind the warning text.
                ctx.method_25294(0, 0, field_22789, field_22790, 0xA0000000);
                int cy = field_22790 / 2;
                drawCenteredText(ctx, I18n.t("sharemods.download.version_warning"), cx, cy - 40, 0xFFFF5555);
                drawCenteredText(ctx, I18n.t("sharemods.download.version_pack") + ": " + serverMcVersion, cx, cy - 20, 0xFFFFFFFF);
                drawCenteredText(ctx, I18n.t("sharemods.download.version_your") + ": " +
                        class_310.method_1551().method_1515(), cx, cy - 5, 0xFFFFFFFF);
                drawCenteredText(ctx, I18n.t("sharemods.download.version_question"), cx, cy + 15, 0xFFAAAAAA);
            }

            case DOWNLOADING -> {
                // Cycles from 0 to 3 dots, one step every 300 ms. At 1500 ms the count is (1500 /
                // 300) % 4 = 1.
                String dots = ".".repeat((int)((System.currentTimeMillis() / 300) % 4));
                drawCenteredText(ctx, statusText + dots, cx, field_22790 / 2 - 10, 0xFFFFFF55);
                drawCenteredText(ctx, I18n.t("sharemods.download.please_wait"), cx, field_22790 / 2 + 5, 0xFFAAAAAA);
            }

            case RESOLVING_CONFLICT -> {
                ctx.method_25294(0, 0, field_22789, field_22790, 0xA0000000);
                int cy = field_22790 / 2;
                // The panel is 380 pixels wide and 110 tall, placed around the screen centre and
                // covering the button row at cy + 10.
                int panelLeft   = cx - 190, panelRight  = cx + 190;
                int panelTop    = cy - 65,  panelBottom = cy + 45;
                // Drawing a rectangle one pixel larger beneath the panel leaves a grey one-pixel
                // border.
                ctx.method_25294(panelLeft - 1, panelTop - 1, panelRight + 1, panelBottom + 1, 0xFFB0B0B0);
                ctx.method_25294(panelLeft,     panelTop,     panelRight,   panelBottom,     0xFF202020);
                drawCenteredText(ctx, I18n.t("sharemods.download.conflict_title"), cx, cy - 45, 0xFFFFFF55);
                // askConflictResolution writes the file name before it switches the state, so this
                // branch never sees it null.
                drawCenteredText(ctx, currentConflict, cx, cy - 30, 0xFFFFFFFF);
                drawCenteredText(ctx, I18n.t("sharemods.download.conflict_hint"), cx, cy - 10, 0xFFAAAAAA);
            }

            case SUCCESS -> {
                drawCenteredText(ctx, I18n.t("sharemods.download.success"), cx, field_22790 / 2 - 15, 0xFF55FF55);
                drawCenteredText(ctx, I18n.t("sharemods.download.restart_hint"), cx, field_22790 / 2 + 2, 0xFFAAAAAA);
            }

            case ERROR -> {
                drawCenteredText(ctx, I18n.t("sharemods.error"), cx, field_22790 / 2 - 20, 0xFFFF5555);
                drawCenteredText(ctx, errorMessage, cx, field_22790 / 2, 0xFFFFFFFF);
            }
        }
    }

    @Override
    public boolean method_25421() { return true; }
}
