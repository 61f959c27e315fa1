/*
 * Shows a key-entry panel and starts a receive through the transfer manager when the user submits
 * a non-empty key. onCreate inflates InputKeyView, fills its widget fields and wires the
 * listeners. The receiving flag and the superclass's transfer field decide whether cancel and back
 * may close the dialog. While a request runs, the inputs are locked. showResult unlocks them on
 * error, shows a message chosen by error code and clears the key.
 */
package com.lanlazo.sdk.transfer.progressdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.push2.TransferContext;
import com.lanlazo.sdk.transfer.dialog.view.InputKeyView;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.progressdialog.inputkey.ShowKeyboardRunnable;
import com.lanlazo.sdk.transfer.progressdialog.inputkey.EnterKeyListener;
import com.lanlazo.sdk.transfer.progressdialog.input.KeyInputTextWatcher;
import com.lanlazo.sdk.transfer.progressdialog.inputkey.KeyboardToggleListener;
import com.lanlazo.sdk.transfer.progress.TaskController;
import com.lanlazo.sdk.transfer.progress.TransferProgress;

/**
 * <pre>
 *    Dialog for RECEIVE with input key window.
 * </pre>
 */
public class ReceiveKeyDialog extends TransferDialog {

    public InputKeyView keyView;
    /**
     * Set once a receive request is sent and cleared only by the error path in showResult. While
     * it is true, further receive taps, cancel and back are ignored.
     */
    public boolean receiving = false;

    public ReceiveKeyDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // One listener serves both buttons and tells them apart by view id.
        View.OnClickListener viewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.cancel) {
                    // Cancel closes the dialog only when no transfer exists and no receive is
                    // pending.
                    if (transfer == null && !receiving) {
                        dismiss();
                    }
                } else if (v.getId() == R.id.receive) {
                    if (!receiving) {
                        if (keyView != null) {
                            String key = keyView.getKey();
                            // A trimmed empty key sends nothing.
                            if (!key.isEmpty()) {
                                if (!receiving) {
                                    if (keyView != null) {
                                        // The request runs in dialog UI mode, and its outcome
                                        // comes back through SenderCallback.
                                        TransferContext.instance.transferManager.receive(key, new SenderCallback(), SdkTransferManager.UiMode.UI_MODE_DIALOG);
                                        // Shows progress and locks every input so the key cannot
                                        // change while the request is pending.
                                        keyView.progressBar.setVisibility(View.VISIBLE);
                                        keyView.receiveButton.setEnabled(false);
                                        keyView.keyInput.setEnabled(false);
                                        keyView.cancelButton.setEnabled(false);

                                        receiving = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        // Receive
        InputKeyView view;
        if (inflater == null) {
            view = null;
        } else {
            view = (InputKeyView) inflater.inflate(R.layout.ts_dialog_receive, null);
            view.handler = new Handler(Looper.getMainLooper());
            view.keyInput = view.findViewById(R.id.editKey);
            view.keyboardButton = view.findViewById(R.id.buttonKeyboard);
            // Saves the layout's own input type before it is forced to numeric input below, so the
            // stored value is the original one.
            view.inputType = view.keyInput.getInputType();
            view.keyInput.setOnKeyListener(new EnterKeyListener(view));
            view.keyInput.addTextChangedListener(new KeyInputTextWatcher(view));
            view.keyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            view.keyboardButton.setOnClickListener(new KeyboardToggleListener(view));
            view.receiveButton = view.findViewById(R.id.receive);
            view.receiveButton.setOnClickListener(viewClickListener);
            // Receive starts disabled. showResult re-enables it only when key text is present.
            view.receiveButton.setEnabled(false);
            view.cancelButton = view.findViewById(R.id.cancel);
            view.cancelButton.setOnClickListener(viewClickListener);
            view.progressBar = view.findViewById(R.id.progressBar);
        }
        keyView = view;
        if (keyView == null) {
            cancel();
        }
        setContentView(keyView);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the current window attributes before widening, so the only changes are full width
        // and wrapped height.
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key release is handled. Returning true consumes it even while busy,
                // which stops the dialog's default back handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (transfer == null && !receiving) {
                        dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        // Asks for the soft keyboard to show when the dialog opens, so the user can type the key
        // at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public boolean showResult(TaskController task) {
        boolean closeWindow = super.showResult(task);
        if (!closeWindow) {
            if (keyView != null) {
                if (task.hasError()) {
                    keyView.progressBar.setVisibility(View.INVISIBLE);
                    keyView.receiveButton.setEnabled(!keyView.getKey().isEmpty());
                    keyView.keyInput.setEnabled(true);
                    keyView.cancelButton.setEnabled(true);
                    keyView.keyInput.requestFocus();
                    // Posted to the main looper, so it runs after the focus request has been
                    // handled.
                    keyView.handler.post(new ShowKeyboardRunnable(keyView));
                    receiving = false;

                    String message;

                    // Five error codes each pick their own string resource. Any other code, say
                    // 600, is formatted into the generic message with the code included.
                    switch (task.getLastError()) {
                        case 513:
                            message = getContext().getString(R.string.sdk_error_wrong_api_key);
                        break;
                        case 533:
                            message = getContext().getString(R.string.sdk_invalid_download_path);
                        break;
                        case 534:
                            message = getContext().getString(R.string.sdk_storage_full);
                        break;
                        case 524:
                            message = getContext().getString(R.string.sdk_transfer_error_bypeer);
                        break;
                        case 532:
                            message = getContext().getString(R.string.sdk_message_invalid_key);
                        break;
                        default :
                            message = String.format(getContext().getString(R.string.sdk_transfer_error_with_code), task.getLastError());
                        break;
                    }

                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    // Clears the rejected key after the message is shown, so the user starts over
                    // with an empty field.
                    keyView.setKey("");

                    closeWindow = true;
                }
            }
        }
        if (!closeWindow) {
            cancel();
        }

        return closeWindow;
    }

    @Override
    public void updateProgress(TransferProgress progress) {
        keyView = null;
    }
}
