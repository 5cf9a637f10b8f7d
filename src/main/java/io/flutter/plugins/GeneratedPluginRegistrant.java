package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;
import veltevia.cmflutterplugin.CmFlutterPlugin;

/**
 * Generated file. Do not edit.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
        CmFlutterPlugin.registerWith(registry.registrarFor("veltevia.cmflutterplugin.CmFlutterPlugin"));
    }
}
