/*
 * Starts SAMP as an activity and checks, through the native calls recorded in ShadowSAMP.CALLS,
 * that start-up reaches initializeSAMP. It also checks how the loading screen and the on-screen
 * keyboard behave. The private methods onGameReady, showKeyboard and hideKeyboard are called by
 * reflection.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalrolio.HostedTest;
import com.zalrolio.online.ui.LoadingScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** G1 the overlay's start over the engine, and G3 its keyboard. */
public class GameTest extends HostedTest {

    @Test
    public void startReachesNativeAndTheLoadingScreenMovesOnOnceTheGameIsReady() throws Exception {
        // Start-up reaches native, and the loading screen shows the resources status while the
        // dialog stays hidden.
        SAMP samp = Robolectric.buildActivity(SAMP.class).setup().get();
        assertTrue(ShadowSAMP.CALLS.contains("initializeSAMP()"));
        assertEquals(LoadingScreen.STATUS_RESOURCES, text(samp, R.id.loadingStatusText));
        assertEquals(View.GONE, samp.findViewById(R.id.dialog).getVisibility());

        idle(1000);
        // The status doesn't move at once on onGameReady: 1000 later it is still the resources
        // status, and only by 2100 after the call has it become the connecting status.
        ReflectionHelpers.callInstanceMethod(samp, "onGameReady");
        idle(1000);
        assertEquals(LoadingScreen.STATUS_RESOURCES, text(samp, R.id.loadingStatusText));
        idle(1100);
        assertEquals(LoadingScreen.STATUS_CONNECTING, text(samp, R.id.loadingStatusText));
    }

    @Test
    public void typingReachesNativeAndDoneEndsTheInput() throws Exception {
        SAMP samp = Robolectric.buildActivity(SAMP.class).setup().get();
        ReflectionHelpers.callInstanceMethod(samp, "showKeyboard");
        idle(100);
        // The keyboard's text field is the private mInputEt inside the private mKeyboard.
        EditText input = ReflectionHelpers.getField(ReflectionHelpers.getField(samp, "mKeyboard"), "mInputEt");
        assertTrue(input.isShown());

        // Every edit is pushed to native as it happens, and Done hands over the final text and
        // clears the field.
        input.setText("/me saluda");
        assertTrue(ShadowSAMP.CALLS.contains("nativeUpdateKeyboardInput(/me saluda)"));
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(ShadowSAMP.CALLS.contains("onInputEnd(/me saluda)"));
        assertEquals("", input.getText().toString());

        // Clearing the record makes the following checks see only the calls made by hiding.
        ShadowSAMP.CALLS.clear();
        ReflectionHelpers.callInstanceMethod(samp, "hideKeyboard");
        idle(1000);
        assertTrue(ShadowSAMP.CALLS.contains("nativeSetKeyboardOffset(0)"));
        // Hidden before the keyboard reported its height, it stays at offset 0.
        assertTrue(ShadowSAMP.CALLS.stream().filter(call -> call.startsWith("nativeSetKeyboardOffset("))
                .allMatch("nativeSetKeyboardOffset(0)"::equals));
        assertTrue(!input.isShown());
    }
}
