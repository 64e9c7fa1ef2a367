/*
 * Captures text through a hidden 1x1 EditText so the soft keyboard can be raised and read while
 * nothing of the field shows on screen. ShowInputLayout makes the layout visible, focuses the
 * field and forces the IME after 200 ms. Every edit is forwarded to the owning activity as a SAMP,
 * and a Done or Next action hands the line to the activity as an InputListener and to a
 * newest-first history. The IME height is reported through setKeyboardOffsetNative, which also
 * records it in m_keyboardOffset. HideInputLayout keeps unsent text for the next show, hides the
 * IME and reports a zero offset.
 */
package com.zalrolio.online.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrolio.online.SAMP;

import java.util.ArrayList;

public class CustomKeyboard {
    /**
     * The owner activity; OnInputEnd casts it to InputListener without a catch, so it must
     * implement that interface.
     */
    private Activity mContext = null;
    private LinearLayout mInputLayout = null;
    private EditText mInputEt = null;
    private boolean mIsShowing = false;
    /**
     * Text left unsent at the last hide, restored by the next ShowInputLayout; the constructor's
     * own HideInputLayout call sets it to the empty text.
     */
    private String mSavedInput = null;

    public interface InputListener {
        void OnInputEnd(String text);
    }

    // ===================== Keyboard Inputs =====================
    public CustomKeyboard(Activity owner) {
        mContext = owner;
        mInputHistory = new ArrayList<>();

        // --- Input EditText (invisible but interactive) ---
        mInputEt = new EditText(mContext);
        // Transparent colours, 1sp text and zero alpha keep the field in the hierarchy, able to
        // hold focus and take IME input, while drawing nothing.
        mInputEt.setBackgroundColor(Color.TRANSPARENT);
        mInputEt.setTextColor(Color.TRANSPARENT);
        mInputEt.setTextSize(1f);
        mInputEt.setSingleLine(true);          
        mInputEt.setCursorVisible(false);
        // NO_EXTRACT_UI stops the fullscreen extract editor in landscape; ACTION_DONE makes the
        // enter key report Done, which the editor listener treats as submit.
        mInputEt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        mInputEt.setHint("");
        mInputEt.setAlpha(0.0f);

        // --- Layout ---
        mInputLayout = new LinearLayout(mContext);
        mInputLayout.setOrientation(LinearLayout.HORIZONTAL);
        mInputLayout.setBackgroundColor(Color.TRANSPARENT);
        mInputLayout.setVisibility(View.GONE);

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(1, 1);
        mInputLayout.addView(mInputEt, inputParams);

        FrameLayout.LayoutParams keyboardParams = new FrameLayout.LayoutParams(1, 1);
        keyboardParams.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.START;
        // Added over the activity's content; bottom-start gravity is what lets onHeightChanged
        // lift it with a bottom margin.
        mContext.addContentView(mInputLayout, keyboardParams);

        // ===================== Inset Listener (Open/Close) =====================
        ViewCompat.setOnApplyWindowInsetsListener(mInputEt, (v, insets) -> {
            int imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            
            // Any positive bottom inset counts as open, e.g. 800 px reports 800; a zero inset
            // reports 0.
            if (imeHeight > 0) {
                // Keyboard is open
                setKeyboardOffsetNative(imeHeight);
            } else {
                // Keyboard was closed
                setKeyboardOffsetNative(0); 
            }
            // Insets are returned unconsumed so other listeners still receive them.
            return insets;
        });
        
        // --- TextWatcher & Listener ---
        mInputEt.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(android.text.Editable s) {
                // Sends the whole current text on every change, including the setText("") calls;
                // failures such as a non-SAMP owner are swallowed.
                try { ((SAMP) mContext).updateKeyboardInput(s.toString()); } catch (Exception ignored) {}
            }
        });

        mInputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    android.text.Editable text = mInputEt.getText();
                    if (text != null) {
                        String input = text.toString();
                        // Clearing before OnInputEnd fires the watcher with "", so the native side
                        // sees an empty line once the text is submitted.
                        mInputEt.setText("");
                        OnInputEnd(input);
                    }
                }
                // Returning false leaves the framework's default action handling in place.
                return false;
            }
        });

        // Starts hidden, which also stores the empty text as mSavedInput and reports offset 0.
        HideInputLayout();
    }

    public void onHeightChanged(int height) {
        // The cast holds because the params were set as FrameLayout.LayoutParams when the layout
        // was added.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mInputLayout.getLayoutParams();
        p.setMargins(0, 0, 0, height);
        mInputLayout.setLayoutParams(p);
    }

    
    // ===================== Keyboard Actions =====================

    public void ShowInputLayout() {
        mIsShowing = true;
        mInputLayout.setVisibility(View.VISIBLE);
        // Clears any stale text before the saved text is restored below; the watcher reports ""
        // first.
        mInputEt.setText("");
        mInputEt.requestFocus();
        mInputEt.setFocusable(true);
        mInputEt.setFocusableInTouchMode(true);
        mInputEt.requestFocusFromTouch();

        // The IME is requested 200 ms later, after the focus requests above. If no inset has set
        // an offset 500 ms after that, 38% of screen height is used, e.g. 2400 px gives 912. A
        // hide in between cancels both.
        mInputEt.postDelayed(() -> {
            if (!mIsShowing) return;
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(mInputEt, InputMethodManager.SHOW_FORCED);
            mInputEt.postDelayed(() -> {
                if (mIsShowing && m_keyboardOffset == 0) {
                    int deviceHeight = mContext.getResources().getDisplayMetrics().heightPixels;
                    setKeyboardOffsetNative((int)(deviceHeight * 0.38f));
                }
            }, 500);
        }, 200);

        mCurrentHistoryMessage = 0;
        if (mSavedInput != null) {
            mInputEt.setText(mSavedInput);
            // Puts the cursor after the restored text.
            mInputEt.setSelection(mInputEt.getText().length());
        }
    }

    public void HideInputLayout() {
        mCurrentHistoryMessage = 0;
        m_keyboardOffset = 0;
        // Submitted lines were already cleared at the Done action, so only unsent text survives
        // here.
        if (mInputEt.getEditableText() != null)
            mSavedInput = mInputEt.getEditableText().toString();

        // The IME is hidden only when some view has focus, using that view's window token.
        if (mContext.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)
                    mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), 0);
        }

        mInputLayout.setVisibility(View.GONE);
        setKeyboardOffsetNative(0);

        try { ((SAMP) mContext).updateKeyboardInput(""); } catch (Exception ignored) {}
        mIsShowing = false;
    }

    /**
     * Last offset sent to SAMP; ShowInputLayout's fallback reads it to see whether an inset
     * already arrived.
     */
    private int m_keyboardOffset = 0;

    private void setKeyboardOffsetNative(int offset) {
        m_keyboardOffset = offset;
        try {
            ((SAMP) mContext).setKeyboardOffset(offset);
        } catch (Exception ignored) {}
    }

    private void OnInputEnd(String text) {
        // When full at 20 entries, the oldest entry at the end is dropped, then the newest goes to
        // index 0. For example, 20 entries become 19, then 20 again.
        if (mInputHistory.size() >= mMaxHistory)
            mInputHistory.remove(mInputHistory.size() - 1);
        mInputHistory.add(0, text);
        ((InputListener) mContext).OnInputEnd(text);
    }

    public boolean IsShowing() {
        return mIsShowing;
    }

    // ===================== History =====================
    private final int mMaxHistory = 20;
    private ArrayList<String> mInputHistory = null;
    private int mCurrentHistoryMessage = 0;

}
