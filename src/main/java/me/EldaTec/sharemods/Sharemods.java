/*
 * Registers the mod with Fabric; its common-side initializer does nothing.
 */
package me.EldaTec.sharemods;

import net.fabricmc.api.ModInitializer;

public class Sharemods implements ModInitializer {

    @Override
    public void onInitialize() {

    }
}
