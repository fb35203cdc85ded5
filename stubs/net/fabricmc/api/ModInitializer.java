// Stand-in for the Fabric loader's main entrypoint interface, not a rebuild of the loader.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
