// Stand-in for the Fabric loader's client entrypoint interface, not a rebuild of the loader.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
