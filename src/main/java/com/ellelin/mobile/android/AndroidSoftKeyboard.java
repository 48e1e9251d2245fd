/*
 * Shows a one-line text dialog over the activity and reports its text to an InputListener.
 * setVisible posts a task to the UI thread that always dismisses the current dialog first and,
 * when visible is true, builds a new one. Its EditText reports every edit, and the OK button, the
 * keyboard's Done action and a cancel each report the final text. The current dialog is the only
 * state, and only those UI-thread tasks touch it.
 */
package com.ellelin.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ellelin.mobile.utils.input.InputListener;

/**
 * A text input over the game: a dialog with one line of text. Each change and the finished text go
 * to the InputListener; Back or a touch outside finishes it with the text it holds, as OK does.
 * Calls may come from any thread; the dialog is handled on the UI thread.
 */
public class AndroidSoftKeyboard {
    private final Activity activity;
    /**
     * Null when no dialog has been shown or after hide; a dialog closed by OK, Done or cancel
     * stays referenced until the next hide.
     */
    private AlertDialog dialog;

    public AndroidSoftKeyboard(Activity activity) {
        this.activity = activity;
    }

    public void setVisible(final boolean visible, final String title, final InputListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A call with visible true while a dialog is up replaces it; dismiss does not fire
                // the cancel listener, so the replaced dialog's listener gets no onFinished.
                hide();
                if (visible) {
                    show(title, listener);
                }
            }
        });
    }

    private void hide() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void show(String title, final InputListener listener) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        // Together with single-line mode this makes the keyboard show a Done key, which the editor
        // action listener below handles.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the listener gets the whole current text each time,
                // not just the change.
                listener.onTextChanged(s.toString());
            }
        });
        final AlertDialog shown = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onFinished(input.getText().toString());
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onFinished(input.getText().toString());
                    }
                })
                .create();
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                // Unlike the OK button, the Done key does not close the dialog by itself.
                shown.dismiss();
                listener.onFinished(input.getText().toString());
                return true;
            }
        });
        // Asks the window to open the soft keyboard when the dialog gains focus, so typing can
        // start without a tap.
        shown.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        shown.show();
        dialog = shown;
    }
}
