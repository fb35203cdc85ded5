/*
 * Opens the ShareMods menu through its button on the title screen and checks three things: the
 * four buttons are there, no raw sharemods. translation key shows, and Close goes back to the
 * title screen.
 */
package me.EldaTec.sharemods.client;

import static me.EldaTec.sharemods.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void titleScreenButtonOpensMainMenuAndCloseReturns() throws Exception {
        String menu = run("press ShareMods");
        assertTrue(menu.startsWith("screen MainMenuScreen"), menu);
        for (String label : new String[] {"Create modpack", "Download modpack", "My library", "Close"}) {
            assertTrue(menu.contains("button \"" + label + "\""), menu);
        }
        assertFalse(menu.contains("sharemods."), menu);
        assertTrue(run("press Close").startsWith("screen class_442"));
    }
}
