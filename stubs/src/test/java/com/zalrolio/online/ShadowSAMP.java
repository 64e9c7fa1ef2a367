/*
 * Stand-in for the game engine's native side, which the engine provides and is not rebuilt here:
 * each native method of SAMP logs its call with its arguments, so that a run shows what reached
 * the engine. nativeCaptureSecondaryCameraFrame writes a small frame as the engine does.
 */
package com.zalrolio.online;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(SAMP.class)
public class ShadowSAMP extends ShadowActivity {

    /** Every call that reached the engine, in order, as "method(arguments)". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static void log(String method, Object... arguments) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < arguments.length; i++) {
            call.append(i > 0 ? ", " : "").append(arguments[i]);
        }
        CALLS.add(call.append(')').toString());
        System.out.println("native: " + call);
    }

    @Implementation
    protected void initializeSAMP() {
        log("initializeSAMP");
    }

    @Implementation
    protected void onEventBackPressed() {
        log("onEventBackPressed");
    }

    @Implementation
    protected void onInputEnd(byte[] bytes) {
        log("onInputEnd", new String(bytes));
    }

    @Implementation
    protected void nativeSetKeyboardOffset(int offset) {
        log("nativeSetKeyboardOffset", offset);
    }

    @Implementation
    protected void nativeUpdateKeyboardInput(String text) {
        log("nativeUpdateKeyboardInput", text);
    }

    @Implementation
    protected void nativeOnBankInteract() {
        log("nativeOnBankInteract");
    }

    @Implementation
    protected static void nativeGarageCommand(String command) {
        log("nativeGarageCommand", command);
    }

    /** A 4 x 4 frame: the magic "RAW1", width and height (little-endian), then RGBA pixels. */
    @Implementation
    protected static String nativeCaptureSecondaryCameraFrame() {
        log("nativeCaptureSecondaryCameraFrame");
        ByteBuffer frame = ByteBuffer.allocate(12 + 4 * 4 * 4).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(0x31574152).putInt(4).putInt(4);
        for (int pixel = 0; pixel < 16; pixel++) {
            frame.put((byte) 0x4A).put((byte) 0x90).put((byte) 0xE2).put((byte) 0xFF);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "secondary_camera.raw");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(frame.array());
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    @Implementation
    protected static void nativeSetGtaCameraMode(int mode) {
        log("nativeSetGtaCameraMode", mode);
    }

    @Implementation
    protected static void nativeAdjustGtaCamera(float deltaYawDegrees, float deltaPitchDegrees) {
        log("nativeAdjustGtaCamera", deltaYawDegrees, deltaPitchDegrees);
    }

    @Implementation
    protected static void nativeRequestWhatsappContacts() {
        log("nativeRequestWhatsappContacts");
    }

    @Implementation
    protected static void nativeAddWhatsappContact(int id, String name) {
        log("nativeAddWhatsappContact", id, name);
    }

    @Implementation
    protected static void nativeSendWhatsappMessage(int id, String text) {
        log("nativeSendWhatsappMessage", id, text);
    }

    @Implementation
    protected static void nativeRequestBikeRental() {
        log("nativeRequestBikeRental");
    }

    @Implementation
    protected static void nativeRentBike() {
        log("nativeRentBike");
    }

    @Implementation
    protected static void nativeTaxiRequest(float x, float y) {
        log("nativeTaxiRequest", x, y);
    }

    @Implementation
    protected static void nativeTaxiSetDestination(float x, float y) {
        log("nativeTaxiSetDestination", x, y);
    }

    @Implementation
    protected static void nativeTaxiCancel() {
        log("nativeTaxiCancel");
    }

    @Implementation
    protected static void nativeTaxiSync() {
        log("nativeTaxiSync");
    }

    @Implementation
    protected static void nativeGpsRoute(float x, float y) {
        log("nativeGpsRoute", x, y);
    }

    @Implementation
    protected static void nativeGpsRouteEx(float x, float y, float z, String destination) {
        log("nativeGpsRouteEx", x, y, z, destination);
    }

    @Implementation
    protected static void nativeGpsClear() {
        log("nativeGpsClear");
    }

    @Implementation
    protected static void nativeOnPhoneClosed() {
        log("nativeOnPhoneClosed");
    }

    @Implementation
    protected static void nativeOnBankAction(String action, String data, int kiosk) {
        log("nativeOnBankAction", action, data, kiosk);
    }

    @Implementation
    protected static void nativeOnBankClose() {
        log("nativeOnBankClose");
    }
}
