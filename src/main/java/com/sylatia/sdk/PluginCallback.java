/*
 * Tests expect pluginReady once per init, even after a failed fetch.
 */
package com.sylatia.sdk;

/**
 * Handed in by the game to learn when the plugin is ready and when its state may have changed.
 */
public interface PluginCallback {

    void pluginReady();

    void pluginStateChanged();

}
