/*
 * Shows the game's dialogs over the game from the dialog layout and sends the player's answer to
 * the engine. The styles are the game's: 0 message, 1 input, 2 list, 3 password, 4 tab list
 * (columns split on tabs) and 5 tab list whose first line is the header row. {RRGGBB} tags in the
 * caption and text colour what follows them. A list starts with its first row chosen, and a tap
 * chooses another; either button hides the dialog and answers with the button (1 for the first,
 * 0 for the second), the dialog id, the chosen row (-1 outside lists) and the typed text.
 */
package com.zalrolio.online.ui.dialog;

import android.app.Activity;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolio.online.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogManager {

    private static final int STYLE_INPUT = 1;
    private static final int STYLE_LIST = 2;
    private static final int STYLE_PASSWORD = 3;
    private static final int STYLE_TABLIST = 4;
    private static final int STYLE_TABLIST_HEADERS = 5;
    private static final Pattern COLOR_TAG = Pattern.compile("\\{([0-9a-fA-F]{6})\\}");
    private static final int[] HEADER_FIELDS = {
            R.id.dialog_field1, R.id.dialog_field2, R.id.dialog_field3, R.id.dialog_field4};
    private static final int[] ROW_FIELDS = {
            R.id.item_field1, R.id.item_field2, R.id.item_field3, R.id.item_field4};

    private final Activity activity;
    private final View root;
    private final TextView caption;
    private final TextView text;
    private final EditText input;
    private final LinearLayout header;
    private final LinearLayout list;
    private final Button positive;
    private final Button negative;

    /** Whether a dialog is open, even while a pause hides it. */
    public boolean isShow = false;
    private int dialogId;
    private int chosenRow = -1;

    public DialogManager(Activity activity) {
        this.activity = activity;
        root = activity.getLayoutInflater().inflate(R.layout.dialog, null);
        activity.addContentView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        caption = root.findViewById(R.id.dialog_caption);
        text = root.findViewById(R.id.dialog_text);
        input = root.findViewById(R.id.dialog_input);
        header = root.findViewById(R.id.dialog_tablist_row);
        list = root.findViewById(R.id.dialog_list_recycler);
        positive = root.findViewById(R.id.button_positive);
        negative = root.findViewById(R.id.button_negative);
        positive.setOnClickListener(v -> answer(1));
        negative.setOnClickListener(v -> answer(0));
    }

    public void show(int style, int id, String caption, String info, String button1, String button2) {
        dialogId = id;
        boolean isList = style == STYLE_LIST || style == STYLE_TABLIST || style == STYLE_TABLIST_HEADERS;
        this.caption.setText(colored(caption));
        text.setText(isList ? "" : colored(info));
        text.setVisibility(isList ? View.GONE : View.VISIBLE);
        input.setText("");
        input.setInputType(style == STYLE_PASSWORD
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        input.setVisibility(style == STYLE_INPUT || style == STYLE_PASSWORD ? View.VISIBLE : View.GONE);

        String[] rows = isList ? info.split("\n") : new String[0];
        int first = style == STYLE_TABLIST_HEADERS ? 1 : 0;
        header.setVisibility(first == 1 ? View.VISIBLE : View.GONE);
        if (first == 1 && rows.length > 0) {
            fillColumns(header, HEADER_FIELDS, rows[0], true);
        }
        list.removeAllViews();
        for (int i = first; i < rows.length; i++) {
            View row = activity.getLayoutInflater().inflate(R.layout.dialog_item, list, false);
            fillColumns(row, ROW_FIELDS, rows[i], style != STYLE_LIST);
            int index = i - first;
            row.setOnClickListener(v -> choose(index));
            list.addView(row);
        }
        chosenRow = -1;
        if (list.getChildCount() > 0) {
            choose(0);
        }

        positive.setText(button1);
        negative.setText(button2);
        negative.setVisibility(button2.isEmpty() ? View.GONE : View.VISIBLE);
        isShow = true;
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
    }

    /** Hides the dialog for a pause and keeps it, with isShow, for showWithOldContent. */
    public void hideWithoutReset() {
        root.setVisibility(View.GONE);
    }

    public void showWithOldContent() {
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
    }

    private void choose(int index) {
        chosenRow = index;
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).setSelected(i == index);
        }
    }

    private void answer(int button) {
        isShow = false;
        root.setVisibility(View.GONE);
        String typed = input.getVisibility() == View.VISIBLE ? input.getText().toString() : "";
        try {
            sendDialogResponse(button, dialogId, chosenRow, typed.getBytes());
        } catch (UnsatisfiedLinkError e) {
            Log.e("DialogManager", e.getMessage());
        }
    }

    /** One column a field, or the whole line in the first field when it is not split. */
    private static void fillColumns(View row, int[] fields, String line, boolean split) {
        String[] columns = split ? line.split("\t") : new String[]{line};
        for (int i = 0; i < fields.length; i++) {
            TextView field = row.findViewById(fields[i]);
            field.setText(i < columns.length ? colored(columns[i]) : "");
            field.setVisibility(i < columns.length ? View.VISIBLE : View.GONE);
        }
    }

    /** The text without its {RRGGBB} tags, each tag colouring the text up to the next one. */
    static CharSequence colored(String source) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher tag = COLOR_TAG.matcher(source);
        int from = 0;
        Integer color = null;
        while (tag.find()) {
            appendColored(out, source.substring(from, tag.start()), color);
            color = 0xFF000000 | Integer.parseInt(tag.group(1), 16);
            from = tag.end();
        }
        appendColored(out, source.substring(from), color);
        return out;
    }

    private static void appendColored(SpannableStringBuilder out, String part, Integer color) {
        int start = out.length();
        out.append(part);
        if (color != null && !part.isEmpty()) {
            out.setSpan(new ForegroundColorSpan(color), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private native void sendDialogResponse(int button, int id, int item, byte[] input);
}
