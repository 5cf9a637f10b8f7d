// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host program, not served
// here). Method calls travel as objects rather than encoded bytes: the Dart side's part is played
// by whoever calls send.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Keeps handler for calls sent to channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Hands call to the handler of channel, or answers notImplemented when there is none. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
