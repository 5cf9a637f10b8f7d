// Stand-in for the Flutter engine's PluginRegistry: hands each plugin a Registrar.
package io.flutter.plugin.common;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    interface Registrar {
        BinaryMessenger messenger();
    }
}
