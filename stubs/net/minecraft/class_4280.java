// Stand-in for the game's list widget (Minecraft): draws the rows that fit, clicks and scrolls them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_4280<E extends class_4280.class_4281<E>> extends class_339 {
    private static final int ROW_WIDTH = 220;
    private final List<E> rows = new ArrayList<>();
    private final int itemHeight;
    private double scroll;
    private E focused;

    protected class_4280(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43470(""));
        this.itemHeight = itemHeight;
    }

    public void method_25339() {
        rows.clear();
        focused = null;
    }

    public int method_25321(E row) {
        rows.add(row);
        return rows.size() - 1;
    }

    public List<E> method_25396() { return rows; }
    public E method_25336() { return focused; }
    public class_364 method_25399() { return focused; }

    private int rowLeft() { return x + width / 2 - ROW_WIDTH / 2; }
    /**
     * No top padding here, where the game's list starts its rows 4 pixels below its top edge.
     */
    private int rowTop(int index) { return y + index * itemHeight - (int) scroll; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < rows.size(); i++) {
            int top = rowTop(i);
            // Rows cut by the list's edges are skipped here, where the game draws them clipped to
            // the list, so a partly scrolled row still shows there.
            if (top < y || top + itemHeight > y + height) continue;
            boolean hovered = method_25405(mouseX, mouseY) && mouseY >= top && mouseY < top + itemHeight;
            rows.get(i).method_25343(context, i, top, rowLeft(), ROW_WIDTH, itemHeight, mouseX, mouseY, hovered, delta);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25405(mouseX, mouseY) || mouseX < rowLeft() || mouseX >= rowLeft() + ROW_WIDTH) return false;
        int index = (int) Math.floor((mouseY - y + scroll) / itemHeight);
        if (index < 0 || index >= rows.size()) return false;
        focused = rows.get(index);
        return focused.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        double max = Math.max(0, rows.size() * itemHeight - height);
        scroll = Math.max(0, Math.min(max, scroll - vertical * itemHeight / 2.0));
        return true;
    }

    public abstract static class class_4281<E extends class_4281<E>> implements class_364 {
        public abstract class_2561 method_37006();

        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                          int mouseX, int mouseY, boolean hovered, float tickDelta);
    }
}
