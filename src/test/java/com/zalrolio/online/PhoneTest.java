/*
 * Plays the Dart side of the phone's method channel against SAMP. MethodChannel.callFromDart
 * invokes SAMP's handler, and each reply lands in an Answer. What SAMP sends to Dart is read from
 * MethodChannel.SENT as "channel method argument" strings. Native-facing calls open the phone and
 * push events, which are held until Dart calls phoneReady. Native calls made in reply are read
 * from ShadowSAMP.CALLS, and back presses are checked to close the phone before they reach the
 * game.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.util.Base64;
import android.view.View;

import com.zalrolio.HostedTest;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** G6 the Flutter phone, as the phone's Dart side calls it, and G7 back. */
public class PhoneTest extends HostedTest {

    /**
     * Must match the channel name SAMP handles calls on, or no call reaches it.
     */
    private static final String CHANNEL = "com.zalrolio.online/phone";

    private SAMP samp;

    /** The answer the phone gets for one call. */
    private static final class Answer implements MethodChannel.Result {
        Object value;
        String error;
        /**
         * Every callback sets done, so call can wait on it whether the reply is a result or an
         * error.
         */
        boolean done;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            // Only the error code is kept, because the tests compare codes such as INVALID_CMD.
            error = code;
            done = true;
        }

        @Override
        public void notImplemented() {
            // Recorded as an error code so an unknown method can be checked like any other
            // refusal.
            error = "notImplemented";
            done = true;
        }
    }

    private static Answer call(String method, Object arguments) throws Exception {
        Answer answer = new Answer();
        MethodChannel.callFromDart(CHANNEL, method, arguments, answer);
        // The reply may come after callFromDart returns, so this waits until one of the three
        // callbacks has run.
        waitFor(method + "'s answer", () -> answer.done);
        return answer;
    }

    @Before
    public void startGame() {
        // The phone's Dart side starts once a process; each test starts with a new one.
        ReflectionHelpers.setStaticField(SAMP.class, "sPhoneFlutterReady", false);
        // The pending taxi event and the queued phone events are static too, and would otherwise
        // carry over from one test into the next.
        ReflectionHelpers.setStaticField(SAMP.class, "sPendingTaxiEvent", null);
        ((ArrayDeque<?>) ReflectionHelpers.getStaticField(SAMP.class, "sPendingPhoneEvents")).clear();
        samp = Robolectric.buildActivity(SAMP.class).setup().get();
    }

    private View phone() {
        return ReflectionHelpers.getField(samp, "mPhoneContainer");
    }

    @Test
    public void phoneOpensStaysOpenAndGetsEventsQueuedUntilReady() throws Exception {
        // Events sent before phoneReady are held, not sent.
        samp.sendWhatsAppEventFromNative("{\"type\":\"msg\",\"id\":1}");
        samp.sendTaxiEventFromNative("{\"st\":\"wait\"}");
        samp.sendWhatsAppEventFromNative("{\"type\":\"msg\",\"id\":2}");
        samp.showPhoneFromNative();
        // Idling 6000 shows the phone stays open on its own and raises no toast, and opening also
        // sends "/telx 1".
        idle(6000);
        assertTrue(phone().isShown());
        assertTrue(ShadowSAMP.CALLS.contains("nativeGarageCommand(/telx 1)"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(MethodChannel.SENT.isEmpty());

        // On ready, the single held taxi event goes first even though it arrived between the two
        // WhatsApp events. Then the queued events follow in order, and onPhoneOpened comes last.
        call("phoneReady", null);
        assertEquals(Arrays.asList(CHANNEL + " onTaxiEvent {\"st\":\"wait\"}",
                CHANNEL + " onWhatsappEvent {\"type\":\"msg\",\"id\":1}",
                CHANNEL + " onWhatsappEvent {\"type\":\"msg\",\"id\":2}",
                CHANNEL + " onPhoneOpened null"), MethodChannel.SENT);
        // After ready, events go straight out, here as the fifth sent message.
        samp.sendWhatsAppEventFromNative("{\"type\":\"msg\",\"id\":3}");
        assertEquals(CHANNEL + " onWhatsappEvent {\"type\":\"msg\",\"id\":3}", MethodChannel.SENT.get(4));
    }

    @Test
    public void organizationPanelAskedBeforeReadyOpensOnceReady() throws Exception {
        // Asking for the organization panel shows the phone now, but openOrganizationPanel is sent
        // only after phoneReady.
        samp.showOrganizationPanelFromNative();
        idle(100);
        assertTrue(phone().isShown());
        assertTrue(MethodChannel.SENT.isEmpty());

        call("phoneReady", null);
        assertEquals(Arrays.asList(CHANNEL + " openOrganizationPanel null"), MethodChannel.SENT);
    }

    @Test
    public void telCommandsOutsideTelcAreRefused() throws Exception {
        samp.showPhoneFromNative();
        // Only single-line /telc commands are forwarded: another prefix or an embedded newline
        // gives INVALID_CMD.
        assertEquals("INVALID_CMD", call("telCommand", "/garx 1").error);
        assertEquals("INVALID_CMD", call("telCommand", "/telc llamar\n5").error);
        assertEquals(null, call("telCommand", "/telc llamar 5").error);
        assertTrue(ShadowSAMP.CALLS.contains("nativeGarageCommand(/telc llamar 5)"));
        assertFalse(ShadowSAMP.CALLS.contains("nativeGarageCommand(/garx 1)"));
    }

    @Test
    public void cameraFrameComesAsJpegAndSavedPhotosAreListed() throws Exception {
        samp.showPhoneFromNative();
        // The mode goes to native, and the captured frame comes back as Base64 whose first bytes
        // are the JPEG start marker FF D8.
        assertEquals(null, call("setGtaCameraMode", 1).error);
        assertTrue(ShadowSAMP.CALLS.contains("nativeSetGtaCameraMode(1)"));
        byte[] jpeg = Base64.decode((String) call("captureGtaCamera", null).value, Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // The save's reply is the one entry getSavedPhotos then lists, and a string instead of
        // bytes gives INVALID_PHOTO.
        Answer saved = call("saveCapturedPhoto", jpeg);
        assertEquals(null, saved.error);
        assertEquals(Arrays.asList(saved.value), call("getSavedPhotos", null).value);
        assertEquals("INVALID_PHOTO", call("saveCapturedPhoto", "no es una foto").error);
    }

    @Test
    public void phoneRequestsReachTheGame() throws Exception {
        samp.showPhoneFromNative();
        // requestBankData asks native to open the bank, and the next showBank is forwarded to the
        // phone as onBankData.
        call("requestBankData", null);
        samp.showBank("{\"saldo\":5}");
        idle(100);
        assertTrue(MethodChannel.SENT.contains(CHANNEL + " onBankData {\"saldo\":5}"));
        Map<String, Object> action = new HashMap<>();
        action.put("action", "transferir");
        action.put("data", "{}");
        // From the phone, the bank action carries 1 as its last argument.
        call("sendBankAction", action);

        call("requestBikeRental", null);
        samp.showBikeRental("{\"precio\":25}");
        idle(100);
        assertTrue(MethodChannel.SENT.contains(CHANNEL + " onBikeRentalOpened {\"precio\":25}"));
        call("rentBike", null);

        Map<String, Object> message = new HashMap<>();
        message.put("id", 7);
        message.put("text", "hola");
        call("sendWhatsappMessage", message);
        // Message id 0 is refused with INVALID_ID.
        message.put("id", 0);
        assertEquals("INVALID_ID", call("sendWhatsappMessage", message).error);
        Map<String, Object> point = new HashMap<>();
        point.put("x", 1.5);
        point.put("y", -2.0);
        call("requestTaxi", point);
        call("cancelTaxi", null);
        // filesDir answers with the app's "flutter" directory, and playSound with no asset still
        // succeeds.
        assertEquals(samp.getDir("flutter", 0).getAbsolutePath(), call("filesDir", null).value);
        assertEquals(null, call("playSound", new HashMap<>()).error);
        assertEquals("notImplemented", call("unknownMethod", null).error);

        List<String> calls = ShadowSAMP.CALLS;
        assertTrue(calls.containsAll(Arrays.asList("nativeOnBankInteract()",
                "nativeOnBankAction(transferir, {}, 1)", "nativeRequestBikeRental()", "nativeRentBike()",
                "nativeSendWhatsappMessage(7, hola)", "nativeTaxiRequest(1.5, -2.0)", "nativeTaxiCancel()")));
    }

    @Test
    public void ringtoneLoopsUntilStopped() throws Exception {
        samp.showPhoneFromNative();
        Map<String, Object> sound = new HashMap<>();
        sound.put("asset", "sounds/tono_llamada.wav");
        sound.put("loop", true);
        // A looping sound is kept in mPhoneLoop so that stopSound can find it.
        call("playSound", sound);
        MediaPlayer ring = ReflectionHelpers.getField(samp, "mPhoneLoop");
        assertTrue(ring.isPlaying());
        assertTrue(ring.isLooping());

        // stopSound releases the player, which reaches END, and clears the field.
        call("stopSound", null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        assertNull(ReflectionHelpers.getField(samp, "mPhoneLoop"));
    }

    @Test
    public void backClosesThePhoneAndThenReachesTheGame() throws Exception {
        samp.showPhoneFromNative();
        idle(100);
        // With the phone open, the first back press only closes it and tells native, without the
        // game's back event. The second back press reaches the game.
        samp.onBackPressed();
        idle(100);
        assertFalse(phone().isShown());
        assertTrue(ShadowSAMP.CALLS.contains("nativeOnPhoneClosed()"));
        assertFalse(ShadowSAMP.CALLS.contains("onEventBackPressed()"));

        samp.onBackPressed();
        assertTrue(ShadowSAMP.CALLS.contains("onEventBackPressed()"));
    }
}
