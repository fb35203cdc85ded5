/*
 * Lists the modpacks tied to this machine's HWID, fetched with NetworkManager.getLibrary, and lets
 * the user act on one entry at a time. Clicking a row sets selected and shows a bottom panel of
 * action buttons. Extend, delete, reset and password run their network call inside
 * CompletableFuture.runAsync and hand the result to class_310.method_1551().execute, where the
 * screen's fields are updated. On success these clear the selection, hide the panel and reload the
 * list. The draw, click and scroll handlers each recompute the same row layout from LIST_TOP,
 * scrollOffset, ENTRY_H and a 3-pixel gap, so a change to one must be made in all three.
 */
package me.EldaTec.sharemods.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.EldaTec.sharemods.client.HWIDUtils;
import me.EldaTec.sharemods.client.I18n;
import me.EldaTec.sharemods.client.NetworkManager;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class LibraryScreen extends class_437 {

    private final class_437 parent;
    private final NetworkManager network = new NetworkManager();
    /**
     * Read once when the screen is built, then sent with the library request and with every action
     * request.
     */
    private final String hwid = HWIDUtils.getHWID();

    /**
     * Cleared when a load starts and replaced only when a load succeeds, so it stays empty while
     * loading and after a failed load.
     */
    private List<NetworkManager.ModpackEntry> modpacks = new ArrayList<>();
    /**
     * Together with hasError this picks which of the loading, error, empty or list views the draw
     * method shows.
     */
    private boolean isLoading = true;
    private boolean hasError = false;
    /**
     * Status line under the list; an empty string means nothing is drawn.
     */
    private String bottomMsg = "";
    /**
     * Entry the panel acts on. Rows are matched against it by code(), not by identity.
     */
    private NetworkManager.ModpackEntry selected = null;

    // Bottom panel buttons
    private class_4185 actExtend, actDelete, actEdit, actCopy, actReset, actPassword, actClose;

    /**
     * Pixels the list is scrolled up. Only the wheel handler changes it, clamping it to between 0
     * and the content overflow.
     */
    private int scrollOffset = 0;
    /**
     * Rows step by ENTRY_H + 3 = 47 px in the draw, click and scroll code.
     */
    private static final int ENTRY_H  = 44;
    private static final int LIST_TOP = 36;
    private static final int PAD      = 8;
    /**
     * Height of the bottom action panel. The list ends PANEL_H + 2 px above the screen bottom
     * while a row is selected.
     */
    private static final int PANEL_H  = 50;

    public LibraryScreen(class_437 parent) {
        super(class_2561.method_43470("ShareMods"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        method_37063(class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.library.back")), btn -> field_22787.method_1507(parent))
            .method_46434(PAD, 6, 65, 18).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.library.refresh")), btn -> { selected = null; hidePanel(); loadLibrary(); })
            .method_46434(field_22789 - 74, 6, 66, 18).method_46431());

        // The button row sits 8 px below the panel top, leaving room for the actions_prefix line
        // drawn at panel top + 2.
        int py = field_22790 - PANEL_H + 8;
        int bw = 56, gap = 3;
        // The six action buttons form one centred row: 6 * 56 + 5 * 3 = 351 px, so on a
        // 427-px-wide screen startX = (427 - 351) / 2 = 38. The close button is placed separately
        // at the right edge.
        int totalW = bw * 6 + gap * 5;
        int startX = (field_22789 - totalW) / 2;

        actExtend = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.library.extend")).method_27692(class_124.field_1060), btn -> doExtend())
            .method_46434(startX, py, bw, 18).method_46431();
        method_37063(actExtend);

        actCopy = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.library.copy_btn")).method_27692(class_124.field_1068), btn -> doCopy())
            .method_46434(startX + bw + gap, py, bw, 18).method_46431();
        method_37063(actCopy);

        actEdit = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.library.edit")).method_27692(class_124.field_1065), btn -> doEdit())
            .method_46434(startX + (bw + gap) * 2, py, bw, 18).method_46431();
        method_37063(actEdit);

        actDelete = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.library.delete")).method_27692(class_124.field_1061), btn -> doDelete())
            .method_46434(startX + (bw + gap) * 3, py, bw, 18).method_46431();
        method_37063(actDelete);

        actReset = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.library.reset_dl")).method_27692(class_124.field_1075), btn -> doResetDownloads())
            .method_46434(startX + (bw + gap) * 4, py, bw, 18).method_46431();
        method_37063(actReset);

        actPassword = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.library.password")).method_27692(class_124.field_1054), btn -> doChangePassword())
            .method_46434(startX + (bw + gap) * 5, py, bw, 18).method_46431();
        method_37063(actPassword);

        actClose = class_4185.method_46430(class_2561.method_43470(I18n.t("sharemods.library.close_panel")).method_27692(class_124.field_1063), btn -> { selected = null; hidePanel(); })
            .method_46434(field_22789 - PAD - 18, py, 18, 18).method_46431();
        method_37063(actClose);

        // Must come after every action button is assigned, since hidePanel dereferences all of
        // them. Each run of method_25426 starts with no selection, the panel hidden, and fetches the
        // list again.
        selected = null;
        hidePanel();
        loadLibrary();
    }

    /**
     * Clears the visibility flag on all seven panel buttons. Callers pair it with selected = null,
     * because the panel background is drawn only while a selection exists.
     */
    private void hidePanel() {
        actExtend.field_22764   = false;
        actDelete.field_22764   = false;
        actEdit.field_22764     = false;
        actCopy.field_22764     = false;
        actReset.field_22764    = false;
        actPassword.field_22764 = false;
        actClose.field_22764    = false;
    }

    private void showPanel() {
        actExtend.field_22764   = true;
        actDelete.field_22764   = true;
        actEdit.field_22764     = true;
        actCopy.field_22764     = true;
        actReset.field_22764    = true;
        actClose.field_22764    = true;
        // The password button appears only for entries that have a password, since its action can
        // only remove one.
        actPassword.field_22764 = (selected != null && selected.has_password());
    }

    // ── Data ──────────────────────────────────────────────────────────────────

    private void loadLibrary() {
        // State is reset on the calling thread first, so the next frame already shows the loading
        // view. The network fetch then runs on a worker thread.
        isLoading = true;
        hasError = false;
        modpacks.clear();
        bottomMsg = I18n.t("sharemods.library.loading");

        CompletableFuture.runAsync(() -> {
            try {
                NetworkManager.ModpackEntry[] entries = network.getLibrary(hwid);
                // Results are applied inside execute, so the screen's fields are changed only by
                // that executor and never by the worker thread. A null array is treated as a
                // failed load.
                class_310.method_1551().execute(() -> {
                    isLoading = false;
                    if (entries != null) {
                        // Copied into an ArrayList because Arrays.asList is fixed-size, and the
                        // clear() at the start of the next load would throw on it.
                        modpacks = new ArrayList<>(Arrays.asList(entries));
                        hasError = false;
                        bottomMsg = modpacks.isEmpty()
                            ? I18n.t("sharemods.library.no_modpacks")
                            : I18n.t("sharemods.library.count", modpacks.size());
                    } else {
                        hasError = true;
                        bottomMsg = I18n.t("sharemods.library.load_failed") + " — " + I18n.t("sharemods.library.check_connection");
                    }
                });
            } catch (Exception e) {
                // An exception from getLibrary also ends loading. It shows the exception message,
                // or "unknown" when the message is null.
                class_310.method_1551().execute(() -> {
                    isLoading = false;
                    hasError = true;
                    bottomMsg = I18n.t("sharemods.error") + ": " + (e.getMessage() != null ? e.getMessage() : "unknown");
                });
            }
        });
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void doExtend() {
        // Each action returns at once without a selection.
        if (selected == null) return;
        bottomMsg = I18n.t("sharemods.library.extending");
        // The code is captured before going async because clicks can clear or change selected
        // before the worker finishes.
        String code = selected.code();
        CompletableFuture.runAsync(() -> {
            NetworkManager.ExtendResult res = network.extend(code, hwid);
            class_310.method_1551().execute(() -> {
                // On success loadLibrary runs right after the status is set and overwrites it with
                // its own loading text. On failure the server's message is shown, or the generic
                // error text when no result came back.
                if (res != null && res.success()) { bottomMsg = "+5h OK!"; selected = null; hidePanel(); loadLibrary(); }
                else bottomMsg = res != null ? res.message() : I18n.t("sharemods.error");
            });
        });
    }

    private void doCopy() {
        if (selected == null) return;
        // Only this action and edit make no network call; copy clears the selection at once.
        field_22787.field_1774.method_1455(selected.code());
        bottomMsg = I18n.t("sharemods.library.code_copied", selected.code());
        selected = null; hidePanel();
    }

    private void doEdit() {
        if (selected == null) return;
        // This screen is passed as the parent to return to; its init clears the selection then.
        field_22787.method_1507(new EditModpackScreen(this, selected));
    }

    private void doDelete() {
        if (selected == null) return;
        // Held in a local because the confirm callback runs later, after selected has possibly
        // changed, and the callback itself nulls selected.
        NetworkManager.ModpackEntry toDelete = selected;
        // The callback receives the user's yes/no answer. Either way it clears the selection and
        // switches back to this screen, while a yes answer also starts the delete in the
        // background.
        class_310.method_1551().method_1507(new class_410(yes -> {
            if (yes) {
                CompletableFuture.runAsync(() -> {
                    network.delete(toDelete.code(), hwid);
                    // Sets the deleted status and reloads once delete returns; its return value is
                    // not inspected.
                    class_310.method_1551().execute(() -> { bottomMsg = I18n.t("sharemods.library.deleted"); loadLibrary(); });
                });
            }
            selected = null; hidePanel();
            class_310.method_1551().method_1507(this);
        }, class_2561.method_43470(I18n.t("sharemods.library.confirm_delete")), class_2561.method_43470(I18n.t("sharemods.library.confirm_delete_msg", toDelete.name(), toDelete.code()))));
    }

    private void doResetDownloads() {
        if (selected == null) return;
        // Placeholder progress text while the reset request is in flight.
        bottomMsg = "...";
        String code = selected.code();
        CompletableFuture.runAsync(() -> {
            NetworkManager.ResetResult res = network.resetDownloads(code, hwid);
            class_310.method_1551().execute(() -> {
                if (res != null && res.success()) { bottomMsg = I18n.t("sharemods.library.reset_done"); selected = null; hidePanel(); loadLibrary(); }
                else bottomMsg = res != null ? res.message() : I18n.t("sharemods.error");
            });
        });
    }

    private void doChangePassword() {
        if (selected == null) return;
        // Captured for the same reason as toDelete: the callback runs after the dialog closes and
        // clears selected.
        NetworkManager.ModpackEntry target = selected;
        class_310.method_1551().method_1507(new class_410(yes -> {
            if (yes) {
                CompletableFuture.runAsync(() -> {
                    // Passing null as the new password is what removes it, matching the
                    // password_removed status.
                    boolean ok = network.changePassword(target.code(), hwid, null);
                    class_310.method_1551().execute(() -> {
                        bottomMsg = ok ? I18n.t("sharemods.library.password_removed") : I18n.t("sharemods.error");
                        selected = null; hidePanel(); loadLibrary();
                    });
                });
            }
            // Runs as soon as the user answers, before any password request has finished.
            selected = null; hidePanel();
            class_310.method_1551().method_1507(this);
        }, class_2561.method_43470(I18n.t("sharemods.library.password_title")), class_2561.method_43470(I18n.t("sharemods.library.password_confirm_msg", target.name(), target.code()))));
    }

    // ── Render ────────────────────────────────────────────────────────────────

    private String fmtTime(String iso) {
        // Turns "YYYY-MM-DDThh:mm…" into "DD.MM.YY hh:mm" by splitting the first 10 characters on
        // '-' and taking characters 11–16 as the time. A null input gives "—", and strings shorter
        // than 16 characters are returned unchanged.
        if (iso == null || iso.length() < 16) return iso != null ? iso : "—";
        try {
            String[] dp = iso.substring(0, 10).split("-");
            // Any failure, for example a date part with fewer than three dash-separated fields,
            // falls back to the raw string.
            return dp[2] + "." + dp[1] + "." + dp[0].substring(2) + " " + iso.substring(11, 16);
        } catch (Exception e) { return iso; }
    }

    private void drawCenteredText(class_332 ctx, String s, int cx, int y, int color) {
        // Centres by subtracting half the text width from cx; the width is divided as an integer,
        // so odd widths shift left by half a pixel.
        ctx.method_51433(field_22793, s, cx - field_22793.method_1727(s) / 2, y, color, true);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float d) {
        int cx = field_22789 / 2;

        // First pass: row backgrounds and the panel background go in before super.method_25394, so
        // buttons and text drawn later sit on top.
        if (!isLoading && !hasError && !modpacks.isEmpty()) {
            // The list area ends above the panel when a row is selected; otherwise it ends 20 px
            // from the bottom, leaving room for the status line.
            int listBottom = selected != null ? field_22790 - PANEL_H - 2 : field_22790 - 20;
            int y = LIST_TOP - scrollOffset;
            for (NetworkManager.ModpackEntry mp : modpacks) {
                // A row is drawn whole if any part of it overlaps the list area. With scrollOffset
                // 20 the first row starts at y = 16 and still passes, since 16 + 44 > 36.
                if (y + ENTRY_H > LIST_TOP && y < listBottom) {
                    boolean sel = selected != null && selected.code().equals(mp.code());
                    // Hover highlighting is skipped on the selected row, so its selected tint
                    // always wins.
                    boolean hov = !sel && mx >= PAD && mx <= field_22789 - PAD && my >= y && my <= y + ENTRY_H;
                    ctx.method_25294(PAD, y, field_22789 - PAD, y + ENTRY_H, sel ? 0x50AADDFF : hov ? 0x38FFFFFF : 0x25FFFFFF);
                    ctx.method_25294(PAD, y, field_22789 - PAD, y + 1, sel ? 0xFF6699CC : 0x40FFFFFF);
                }
                y += ENTRY_H + 3;
            }
        }

        // An opaque panel is painted over the lower screen only while something is selected, with
        // a 1-px grey line on top.
        if (selected != null) {
            int py = field_22790 - PANEL_H;
            ctx.method_25294(0, py, field_22789, field_22790, 0xFF1A1A1A);
            ctx.method_25294(0, py, field_22789, py + 1, 0xFF555555);
        }

        super.method_25394(ctx, mx, my, d);

        drawCenteredText(ctx, I18n.t("sharemods.library.title"), cx, 10, 0xFFFFFFFF);

        if (isLoading) {
            // Cycles through 0–3 dots, changing every 400 ms. At 1000 ms, 1000 / 400 = 2 and 2 % 4
            // = 2 gives "..".
            String dots = ".".repeat((int)((System.currentTimeMillis() / 400) % 4));
            drawCenteredText(ctx, I18n.t("sharemods.library.loading") + dots, cx, field_22790 / 2, 0xFFFFFFFF);
        } else if (hasError) {
            drawCenteredText(ctx, I18n.t("sharemods.library.load_failed"), cx, field_22790 / 2 - 14, 0xFFFF5555);
            drawCenteredText(ctx, I18n.t("sharemods.library.check_connection"), cx, field_22790 / 2, 0xFFAAAAAA);
            drawCenteredText(ctx, I18n.t("sharemods.library.click_refresh"), cx, field_22790 / 2 + 14, 0xFFAAAAAA);
        } else if (modpacks.isEmpty()) {
            drawCenteredText(ctx, I18n.t("sharemods.library.empty"), cx, field_22790 / 2 - 14, 0xFFFFFFFF);
            drawCenteredText(ctx, I18n.t("sharemods.library.create_hint"), cx, field_22790 / 2, 0xFF888888);
        } else {
            // Second pass uses the same bounds test as the background pass, so text lands on the
            // rows that got a background.
            int listBottom = selected != null ? field_22790 - PANEL_H - 2 : field_22790 - 20;
            int y = LIST_TOP - scrollOffset;
            for (NetworkManager.ModpackEntry mp : modpacks) {
                if (y + ENTRY_H > LIST_TOP && y < listBottom) {
                    drawEntryText(ctx, mp, PAD, y, field_22789 - PAD * 2);
                }
                y += ENTRY_H + 3;
            }
        }

        if (selected != null) {
            int py = field_22790 - PANEL_H;
            drawCenteredText(ctx, I18n.t("sharemods.library.actions_prefix", selected.name(), selected.code()), cx, py + 2, 0xFFFFFFFF);
        }

        if (!bottomMsg.isEmpty()) {
            // The status line moves to just above the panel while a row is selected, and otherwise
            // sits 10 px from the bottom.
            int by = selected != null ? field_22790 - PANEL_H - 12 : field_22790 - 10;
            drawCenteredText(ctx, bottomMsg, cx, by, 0xFFFFFFFF);
        }
    }

    /**
     * The name, expiry and download count are stacked on the left at offsets 5, 17 and 29. The
     * code and a hint sit in a 70-px column at the right: with w = width - 16 it starts at x + w -
     * 76.
     */
    private void drawEntryText(class_332 ctx, NetworkManager.ModpackEntry mp, int x, int y, int w) {
        boolean sel = selected != null && selected.code().equals(mp.code());
        int codeW = 70;
        ctx.method_51433(field_22793, mp.name(), x + 6, y + 5, 0xFFFFFFFF, true);
        ctx.method_51433(field_22793, I18n.t("sharemods.library.expires", fmtTime(mp.expiration_time())), x + 6, y + 17, 0xFFAAAAAA, true);
        ctx.method_51433(field_22793, I18n.t("sharemods.library.downloads", mp.current_downloads()), x + 6, y + 29, 0xFFAAAAAA, true);
        ctx.method_51433(field_22793, I18n.t("sharemods.library.code", mp.code()), x + w - codeW - 6, y + 5, 0xFF55FFFF, true);
        if (sel) {
            ctx.method_51433(field_22793, I18n.t("sharemods.library.actions_below"), x + w - codeW - 6, y + 17, 0xFF888888, true);
        } else {
            ctx.method_51433(field_22793, I18n.t("sharemods.library.click_me"), x + w - codeW - 6, y + 17, 0xFF666666, true);
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // Only button 0 is handled, and only when a list exists; after a failed load modpacks is
        // empty, so the error view ignores row clicks.
        if (btn == 0 && !isLoading && !modpacks.isEmpty()) {
            int listBottom = selected != null ? field_22790 - PANEL_H - 2 : field_22790 - 20;
            int y = LIST_TOP - scrollOffset;
            for (NetworkManager.ModpackEntry mp : modpacks) {
                // The hit box is clipped to the visible list area, so a row scrolled half under
                // LIST_TOP reacts only on its visible part: a row at y = 16 responds for y 36 to
                // 60.
                int entryTop = Math.max(y, LIST_TOP);
                int entryBottom = Math.min(y + ENTRY_H, listBottom);
                if (entryBottom > entryTop && my >= entryTop && my <= entryBottom
                        && mx >= PAD && mx <= field_22789 - PAD) {
                    // Clicking the selected row again deselects it.
                    if (selected != null && selected.code().equals(mp.code())) {
                        selected = null;
                        hidePanel();
                    } else {
                        selected = mp;
                        showPanel();
                        // A new selection clears the status text so it does not cover the panel.
                        bottomMsg = "";
                    }
                    return true;
                }
                y += ENTRY_H + 3;
            }
            // A click inside the list area that hits no row clears the selection, including clicks
            // in the 3-px gaps between rows. Clicks outside the area fall through to super, where
            // the buttons are handled.
            if (selected != null && my < listBottom && my >= LIST_TOP) {
                selected = null; hidePanel(); return true;
            }
        }
        return super.method_25402(mx, my, btn);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // Visible list height uses the same bottom as the other handlers, so the scroll range
        // shrinks while the panel is shown.
        int listH = (selected != null ? field_22790 - PANEL_H - 2 : field_22790 - 20) - LIST_TOP;
        int contentH = modpacks.size() * (ENTRY_H + 3);
        int maxScroll = Math.max(0, contentH - listH);
        // Each wheel step of v = 1 moves 15 px. With 10 rows (470 px) and 184 px visible,
        // maxScroll is 286 and the offset stays within 0 to 286.
        scrollOffset = Math.max(0, Math.min(scrollOffset - (int)(v * 15), maxScroll));
        return true;
    }

    @Override public boolean method_25421() { return true; }
}
