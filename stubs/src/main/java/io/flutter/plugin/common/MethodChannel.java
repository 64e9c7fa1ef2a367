/*
 * Stand-in for Flutter, the host of the phone (its engine and its Dart app), which is not rebuilt
 * here: only the members SAMP calls, doing what the phone needs of them in a run.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs what Java sends to the phone and keeps the handler that Java sets, so that a run can call
 * it by the channel's name as the phone's Dart code would.
 */
public class MethodChannel {

    private static final Map<String, MethodChannel> CHANNELS = new HashMap<>();
    /** What Java sent, in order, as "channel method arguments". */
    public static final List<String> SENT = new ArrayList<>();

    private final String name;
    private MethodCallHandler handler;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.name = name;
        CHANNELS.put(name, this);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public void invokeMethod(String method, Object arguments) {
        String line = name + " " + method + " " + arguments;
        System.out.println("flutter <- " + line);
        SENT.add(line);
    }

    /** Calls the handler kept for the channel as the phone does; the answer goes to result. */
    public static void callFromDart(String channel, String method, Object arguments, Result result) {
        CHANNELS.get(channel).handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
