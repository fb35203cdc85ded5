package me.EldaTec.sharemods.client;

import net.fabricmc.api.ClientModInitializer;

public class SharemodsClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
    }
}
