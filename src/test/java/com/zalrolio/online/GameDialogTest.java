/*
 * Drives the game's dialog overlay through SAMP.showDialog with dialog id 42 in styles 0 to 5,
 * checking both what is drawn and what is sent back. Each answer is read from ShadowSAMP.CALLS as
 * a "sendDialogResponse(button, id, row, text)" string. The button is 1 for the positive button
 * and 0 for the negative, and the row is -1 for styles without a list.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrolio.HostedTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** G2: the game's dialogs, in each style, and the player's answer. */
public class GameDialogTest extends HostedTest {

    private SAMP samp;

    @Before
    public void startGame() {
        samp = Robolectric.buildActivity(SAMP.class).setup().get();
    }

    /**
     * Encodes every string as the UTF-8 bytes showDialog takes, then idles so the dialog is built
     * before the test reads its views.
     */
    private void show(int style, String caption, String info, String button1, String button2) throws Exception {
        samp.showDialog(style, 42, caption.getBytes("UTF-8"), info.getBytes("UTF-8"),
                button1.getBytes("UTF-8"), button2.getBytes("UTF-8"));
        idle(100);
    }

    private View view(int id) {
        return samp.findViewById(id);
    }

    private ViewGroup rows() {
        return (ViewGroup) view(R.id.dialog_list_recycler);
    }

    /**
     * Reads the text of one column of a list row, where field is that column's view id.
     */
    private static String cell(View row, int field) {
        return ((TextView) row.findViewById(field)).getText().toString();
    }

    @Test
    public void messageShowsItsTextWithoutColourTagsAndHidesAnEmptySecondButton() throws Exception {
        // The colour tags are stripped from both the caption and the info text.
        show(0, "{FFFFFF}Aviso", "Bienvenido a {FF0000}Galaxy City", "Aceptar", "");
        assertTrue(view(R.id.dialog).isShown());
        assertEquals("Aviso", text(samp, R.id.dialog_caption));
        CharSequence info = ((TextView) view(R.id.dialog_text)).getText();
        assertEquals("Bienvenido a Galaxy City", info.toString());
        // The {FF0000} tag becomes a fully opaque red span starting at 13, the length of
        // "Bienvenido a ", so the span covers from "Galaxy" on.
        ForegroundColorSpan red = ((Spanned) info).getSpans(0, info.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xFFFF0000, red.getForegroundColor());
        assertEquals(13, ((Spanned) info).getSpanStart(red));
        // Style 0 has no text input, and an empty second-button label hides that button.
        assertEquals(View.GONE, view(R.id.dialog_input).getVisibility());
        assertEquals(View.GONE, view(R.id.button_negative).getVisibility());

        // The positive button answers with button 1, no list row (-1) and empty text, and then
        // closes the dialog.
        view(R.id.button_positive).performClick();
        assertTrue(ShadowSAMP.CALLS.contains("sendDialogResponse(1, 42, -1, )"));
        assertEquals(View.GONE, view(R.id.dialog).getVisibility());
    }

    @Test
    public void typedTextReachesNativeAndPasswordInputHidesIt() throws Exception {
        // Style 1 sends the typed text with the answer.
        show(1, "Cuenta", "Escribe tu edad", "Enviar", "Salir");
        ((EditText) view(R.id.dialog_input)).setText("27");
        view(R.id.button_positive).performClick();
        assertTrue(ShadowSAMP.CALLS.contains("sendDialogResponse(1, 42, -1, 27)"));

        // Style 3 opens with an empty field, not the "27" typed into the style 1 dialog before it,
        // and masks what is typed.
        show(3, "Cuenta", "Contraseña", "Entrar", "Salir");
        EditText input = (EditText) view(R.id.dialog_input);
        assertEquals("", input.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType());
        input.setText("clave");
        // The negative button still carries the typed text, now with button 0.
        view(R.id.button_negative).performClick();
        assertTrue(ShadowSAMP.CALLS.contains("sendDialogResponse(0, 42, -1, clave)"));
    }

    @Test
    public void listSendsTheChosenRow() throws Exception {
        // Style 2 splits the info on newlines into three rows, and the tab stays inside the first
        // column, as "Pan\t5" shows.
        show(2, "Tienda", "Pan\t5\n{00FF00}Agua\nLeche", "Comprar", "Cerrar");
        assertEquals(View.GONE, view(R.id.dialog_text).getVisibility());
        assertEquals(View.GONE, view(R.id.dialog_tablist_row).getVisibility());
        assertEquals(3, rows().getChildCount());
        assertEquals("Pan\t5", cell(rows().getChildAt(0), R.id.item_field1));
        // The first row starts selected.
        assertTrue(rows().getChildAt(0).isSelected());

        // Tapping row 1 moves the selection to it, and the answer carries that row index.
        rows().getChildAt(1).performClick();
        assertTrue(rows().getChildAt(1).isSelected());
        view(R.id.button_positive).performClick();
        assertTrue(ShadowSAMP.CALLS.contains("sendDialogResponse(1, 42, 1, )"));
    }

    @Test
    public void tabListsSplitColumnsAndTheHeaderRowLeavesTheList() throws Exception {
        // Style 4 splits each row on the tab: "Cheetah\t$80000" fills columns 1 and 2, and the
        // unused third column is hidden.
        show(4, "Coches", "Infernus\t$95000\nCheetah\t$80000", "Elegir", "");
        assertEquals(2, rows().getChildCount());
        assertEquals("$80000", cell(rows().getChildAt(1), R.id.item_field2));
        assertEquals(View.GONE, rows().getChildAt(1).findViewById(R.id.item_field3).getVisibility());

        // Style 5 takes the first line as the header row shown above the list, so two lines give
        // one list row, which is answered as row 0.
        show(5, "Coches", "Modelo\tPrecio\nInfernus\t$95000", "Elegir", "");
        assertTrue(view(R.id.dialog_tablist_row).isShown());
        assertEquals("Precio", text(samp, R.id.dialog_field2));
        assertEquals(1, rows().getChildCount());
        assertEquals("Infernus", cell(rows().getChildAt(0), R.id.item_field1));
        view(R.id.button_positive).performClick();
        assertTrue(ShadowSAMP.CALLS.contains("sendDialogResponse(1, 42, 0, )"));
    }

    @Test
    public void pauseHidesTheDialogAndResumeShowsItAgain() throws Exception {
        show(0, "Aviso", "Servidor reiniciando", "Aceptar", "");
        // Pausing hides the open dialog, and resuming brings it back with its text.
        samp.setPauseState(true);
        assertEquals(View.GONE, view(R.id.dialog).getVisibility());
        samp.setPauseState(false);
        assertTrue(view(R.id.dialog).isShown());
        assertEquals("Servidor reiniciando", text(samp, R.id.dialog_text));

        // Once the dialog has been answered, it stays hidden across a pause and resume.
        view(R.id.button_positive).performClick();
        samp.setPauseState(true);
        samp.setPauseState(false);
        assertEquals(View.GONE, view(R.id.dialog).getVisibility());
    }
}
