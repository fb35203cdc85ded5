/*
 * A checklist of mods for building a modpack. setMods fills it with one entry per ModInfo,
 * optionally pre-checking entries and marking others locked by file name, and addCustomMod appends
 * more entries. Each entry draws its own checkbox, tags, name and file name, and flips its checked
 * state on left click, except that a locked entry that is checked stays checked. Clicks and
 * toggleAll run the shared selection listener, while setMods does not. getSelectedFileNames and
 * getSelectedMods read the checked entries back.
 */
package me.EldaTec.sharemods.client.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.EldaTec.sharemods.client.I18n;
import me.EldaTec.sharemods.client.ModpackBuilder;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4280;

import org.jetbrains.annotations.Nullable;

public class ModListWidget extends class_4280<ModListWidget.ModEntry> {
    private List<ModpackBuilder.ModInfo> currentMods = new ArrayList<>();
    private Set<String> lockedFileNames = new HashSet<>();
    private Runnable selectionChangedListener = () -> {};

    public ModListWidget(class_310 client, int width, int height, int y, List<ModpackBuilder.ModInfo> mods) {
        // Rows are 24 pixels high, which makes each entry's checkbox 16 pixels square (24 minus
        // 8).
        super(client, width, height, y, 24);
        setMods(mods);
    }

    public void setMods(List<ModpackBuilder.ModInfo> mods) {
        this.method_25339();
        currentMods = new ArrayList<>(mods);
        // This overload clears any earlier lock set, so every entry starts unchecked and unlocked.
        lockedFileNames = new HashSet<>();
        for (ModpackBuilder.ModInfo mod : mods) {
            this.method_25321(new ModEntry(mod));
        }
    }

    public void setMods(List<ModpackBuilder.ModInfo> mods, Set<String> selectedFileNames) {
        setMods(mods, selectedFileNames, Set.of());
    }

    public void setMods(List<ModpackBuilder.ModInfo> mods, Set<String> selectedFileNames, Set<String> lockedFileNames) {
        this.method_25339();
        currentMods = new ArrayList<>(mods);
        // The lock set is copied, so later changes to the caller's set do not affect it, and null
        // counts as no locks.
        this.lockedFileNames = lockedFileNames != null ? new HashSet<>(lockedFileNames) : new HashSet<>();
        // The set is only read through contains, so an immutable empty set is enough when null is
        // passed.
        Set<String> selected = selectedFileNames != null ? new HashSet<>(selectedFileNames) : Set.of();
        for (ModpackBuilder.ModInfo mod : mods) {
            this.method_25321(new ModEntry(mod, selected.contains(mod.fileName), this.lockedFileNames.contains(mod.fileName)));
        }
    }

    public void toggleAll(boolean select) {
        for (ModEntry entry : method_25396()) {
            // Deselecting all still leaves locked entries checked, because select false with a
            // locked entry gives true.
            entry.isChecked = select || entry.isLocked;
        }
        // The listener runs once, after every entry has been updated, not once per entry.
        selectionChangedListener.run();
    }

    public void addCustomMod(ModpackBuilder.ModInfo mod) {
        currentMods.add(mod);
        // Custom entries are never locked and are not added to lockedFileNames.
        this.method_25321(new ModEntry(mod));
    }

    public void addCustomMod(ModpackBuilder.ModInfo mod, boolean checked) {
        currentMods.add(mod);
        this.method_25321(new ModEntry(mod, checked));
    }

    public void setSelectionChangeListener(Runnable listener) {
        // A null listener becomes a no-op, so callers of run never need a null check.
        selectionChangedListener = listener != null ? listener : () -> {};
    }

    /**
     * Entries sharing a file name collapse into one element here, unlike in getSelectedMods.
     */
    public Set<String> getSelectedFileNames() {
        Set<String> selected = new HashSet<>();
        for (ModEntry entry : method_25396()) {
            if (entry.isChecked) selected.add(entry.modInfo.fileName);
        }
        return selected;
    }

    public List<ModpackBuilder.ModInfo> getSelectedMods() {
        List<ModpackBuilder.ModInfo> selected = new ArrayList<>();
        for (ModEntry entry : method_25396()) {
            if (entry.isChecked) selected.add(entry.modInfo);
        }
        return selected;
    }

    @Override
    @Nullable
    public class_364 method_25399() {return super.method_25336();}

    public class ModEntry extends class_4280.class_4281<ModEntry> {
        private final ModpackBuilder.ModInfo modInfo;
        private boolean isChecked = false;
        /**
         * A lock is fixed at construction. A locked entry created unchecked can still be checked
         * by a click, and after that it cannot be unchecked.
         */
        private final boolean isLocked;

        private static final int COLOR_CHECKED = 0xFF58A6FF;
        private static final int COLOR_UNCHECKED = 0xFF555555;
        private static final int COLOR_REQUIRED = 0xFF3FB950;
        private static final int COLOR_MOD_NAME = 0xFFE6EDF3;
        private static final int COLOR_FILE_NAME = 0xFF8B949E;
        private static final int COLOR_TAGS = 0xFFE3B341;

        public ModEntry(ModpackBuilder.ModInfo modInfo) {
            this(modInfo, false, false);
        }

        public ModEntry(ModpackBuilder.ModInfo modInfo, boolean checked) {
            this(modInfo, checked, false);
        }

        public ModEntry(ModpackBuilder.ModInfo modInfo, boolean checked, boolean locked) {
            this.modInfo = modInfo;
            this.isChecked = checked;
            this.isLocked = locked;
        }

        @Override
        public class_2561 method_37006() {
            // The text joins the display name with the current selection state, so it changes
            // after each toggle.
            return class_2561.method_43470(modInfo.displayName + (isChecked ? " — selected" : " — not selected"));
        }

        @Override
        public void method_25343(
                class_332 context,
                int index, int y, int x, int entryWidth, int entryHeight,
                int mouseX, int mouseY,
                boolean hovered, float tickDelta
        ) {
            if (hovered) {
                context.method_25294(x, y, x + entryWidth, y + entryHeight, 0x20FFFFFF);
            }

            int checkX = x + 4;
            int checkY = y + 4;
            int checkSize = entryHeight - 8;

            context.method_25294(checkX, checkY, checkX + checkSize, checkY + checkSize, isChecked ? COLOR_CHECKED : COLOR_UNCHECKED);
            if (isChecked) {
                context.method_51433(class_310.method_1551().field_1772, "✓", checkX + 2, checkY + 2, 0xFFFFFFFF, true);
            }

            int textX = checkX + checkSize + 6;

            String tagText = buildTagText();
            if (!tagText.isEmpty()) {
                context.method_51433(class_310.method_1551().field_1772, tagText, textX, y + 4, COLOR_TAGS, true);
                // Tags push the mod name right by their pixel width plus a 4-pixel gap.
                textX += class_310.method_1551().field_1772.method_1727(tagText) + 4;
            }


            context.method_51433(class_310.method_1551().field_1772, truncate(modInfo.displayName, 30), textX, y + 4, isChecked ? COLOR_CHECKED : COLOR_MOD_NAME, true);
            // The file name line starts at the unshifted text x, so it sits under the tags rather
            // than under the name.
            context.method_51433(class_310.method_1551().field_1772, truncate(modInfo.fileName, 40), checkX + checkSize + 6, y + 14, COLOR_FILE_NAME, true);

        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            if (button == 0) {
                // The click is consumed without changing state, and the listener is not run.
                if (isLocked && isChecked) return true;
                isChecked = !isChecked;
                selectionChangedListener.run();
                return true;
            }
            // Only button 0 toggles, and every other button is reported as unhandled.
            return false;
        }

        private String buildTagText() {
            List<String> tags = new ArrayList<>();
            // Tags appear in the order added, dependency, client-only, separated by single spaces,
            // and the text is empty when none apply.
            if (modInfo.isAddedFile) tags.add(I18n.t("sharemods.mods.added_tag"));
            if (isLocked) tags.add(I18n.t("sharemods.mods.dependency_tag"));
            if (modInfo.isClientOnly) tags.add(I18n.t("sharemods.mods.client_tag"));
            return String.join(" ", tags);
        }

        private String truncate(String s, int maxLen) {
            // A 35-character name with maxLen 30 keeps 29 characters plus the ellipsis, 30 in
            // total. A name of exactly 30 characters is returned unchanged.
            return s.length() > maxLen ? s.substring(0, maxLen - 1) + "…" : s;
        }
    }
}
