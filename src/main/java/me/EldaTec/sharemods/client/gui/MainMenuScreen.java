/*
 * Shows a title and a column of four buttons that open the create, download and library screens or
 * return to the parent screen. Each screen it opens receives this screen as its own parent.
 */
package me.EldaTec.sharemods.client.gui;

import me.EldaTec.sharemods.client.I18n;
import me.EldaTec.sharemods.client.NetworkManager;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Main menu screen with the mod's main actions:
 * 1. Create modpack
 * 2. Download modpack
 * 3. My library
 */
public class MainMenuScreen extends class_437 {
    /**
     * Screen restored when the close button is pressed.
     */
    private final class_437 parent;
    
    private static final int BTN_WIDTH = 200;
    private static final int BTN_HEIGHT = 20;
    
    public MainMenuScreen(class_437 parent) {
        super(class_2561.method_43470("ShareMods"));
        this.parent = parent;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int cx = this.field_22789 / 2;
        // The first button sits 50 px above the vertical centre. Buttons step by 24 px (20 high
        // plus a 4-px gap), and the close button drops a further 6 px: at height 240 they start at
        // y 70, 94, 118 and 148.
        int startY = this.field_22790 / 2 - 50;
        
        // Кнопка 1: Создать сборку
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470(I18n.t("sharemods.main.create")),
            btn -> {
                // CreateModpackScreen receives an AuthResult built here from fixed arguments; no
                // network call is made before it opens.
                this.field_22787.method_1507(new CreateModpackScreen(this,
                    new NetworkManager.AuthResult("ok", "USER", false, null, null, 0)));
            }
        ).method_46434(cx - BTN_WIDTH / 2, startY, BTN_WIDTH, BTN_HEIGHT).method_46431());
        
        // Кнопка 2: Скачать сборку
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470(I18n.t("sharemods.main.download")),
            btn -> this.field_22787.method_1507(new DownloadModpackScreen(this))
        ).method_46434(cx - BTN_WIDTH / 2, startY + BTN_HEIGHT + 4, BTN_WIDTH, BTN_HEIGHT).method_46431());
        
        // Кнопка 3: Моя библиотека
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470(I18n.t("sharemods.main.library")),
            btn -> this.field_22787.method_1507(new LibraryScreen(this))
        ).method_46434(cx - BTN_WIDTH / 2, startY + (BTN_HEIGHT + 4) * 2, BTN_WIDTH, BTN_HEIGHT).method_46431());
        
        // Кнопка закрыть
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470(I18n.t("sharemods.main.close")),
            btn -> this.field_22787.method_1507(this.parent)
        ).method_46434(cx - BTN_WIDTH / 2, startY + (BTN_HEIGHT + 4) * 3 + 6, BTN_WIDTH, BTN_HEIGHT).method_46431());
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        
        // Заголовок
        String title = I18n.t("sharemods.title");
        int tw = this.field_22793.method_1727(title);
        // The title is centred 80 px above the middle, 30 px above the first button.
        context.method_51433(this.field_22793, title, (this.field_22789 - tw) / 2, this.field_22790 / 2 - 80, 0xFFFFFFFF, true);
    }
    
    @Override
    public boolean method_25421() {
        // Returns false, while LibraryScreen returns true from the same method.
        return false;
    }
}
