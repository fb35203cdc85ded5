/*
 * Registers, at client start, a listener that runs after every screen initialises. For class_442
 * screens only, it appends a button labelled ShareMods that opens MainMenuScreen with that screen
 * passed in.
 */
package me.EldaTec.sharemods.client;

import me.EldaTec.sharemods.client.gui.MainMenuScreen;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_442;

public class SharemodsClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Кнопка "ShareMods" на главном экране игры открывает меню мода
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof class_442 titleScreen) {
                // The numbers come from the size given by the event. For example, an 854 by 480
                // screen gives 327, 240, 200 and 20.
                Screens.getButtons(titleScreen).add(class_4185.method_46430(class_2561.method_43470("ShareMods"),
                        btn -> client.method_1507(new MainMenuScreen(titleScreen))
                ).method_46434(width / 2 - 100, height / 4 + 24 * 5, 200, 20).method_46431());
            }
        });
    }
}
