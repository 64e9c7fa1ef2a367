/*
 * Stand-in for the game engine's native side of the dialogs: the player's answer is logged with
 * the engine's other calls (ShadowSAMP.CALLS).
 */
package com.zalrolio.online.ui.dialog;

import com.zalrolio.online.ShadowSAMP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DialogManager.class)
public class ShadowDialogManager {

    @Implementation
    protected void sendDialogResponse(int button, int id, int item, byte[] input) {
        ShadowSAMP.log("sendDialogResponse", button, id, item, new String(input));
    }
}
