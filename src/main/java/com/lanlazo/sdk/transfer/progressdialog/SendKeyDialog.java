/*
 * Sends picked files directly and shows the key the transfer produces. onCreate shows a
 * generating-key layout and hands fileUris to a FileLoader on a background executor, which builds
 * file entries and posts an UploadStarter back to the main thread to start the send. When the task
 * reports a key, keyCallback swaps in a key view with a ten-minute countdown. The cancelled flag
 * is shared between release() and UploadStarter, so a dialog closed during loading starts no
 * transfer.
 */
package com.lanlazo.sdk.transfer.progressdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.lanlazo.paprika.transfer.UploadTask;
import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.dialog.view.TransferKeyView;
import com.lanlazo.sdk.transfer.ExecutorManager;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.push2.TransferContext;
import com.lanlazo.sdk.transfer.progress.TaskController;
import com.lanlazo.sdk.transfer.progress.TransferProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SendKeyDialog extends TransferDialog {
    /**
     * Must be set before the dialog is created; onCreate cancels when it is null or empty, and
     * UploadStarter clears it after loading.
     */
    public Uri[] fileUris;
    public List<UploadTask.FileInfo> fileInfos;
    /**
     * Read on the main thread by UploadStarter after loading; reset in onCreate and set by
     * release().
     */
    public AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Runs on the content-provider executor, so file entries are built off the main thread.
     */
    public class FileLoader implements Runnable {
        public final Parcelable[] uris;
        public final SendKeyDialog owner;

        public FileLoader(Parcelable[] uris) {
            this.owner = SendKeyDialog.this;
            this.uris = uris;
        }

        @Override
        public void run() {
            List<UploadTask.FileInfo> infos = null;

            // A null array leaves infos null; entries that fail isValid are skipped, so the list
            // can also end up empty, and UploadStarter treats both cases as failure.
            if (uris != null) {
                infos = new ArrayList<>(uris.length);
                SdkTransferManager.FileEntry entry;
                for (Parcelable p : uris) {
                    entry = new SdkTransferManager.FileEntry(getContext(), (Uri) p);
                    if (entry.isValid()) {
                        infos.add(entry);
                    }
                }
            }

            // Results go back to the main looper, since UploadStarter shows toasts and starts the
            // transfer from there.
            new Handler(Looper.getMainLooper()).post(new UploadStarter(this, infos));
        }
    }

    public TransferProgress.KeyObserver keyCallback = new TransferProgress.KeyObserver() {
        @Override
        public void onKeyChanged(TransferProgress task, String key) {
            // Six-digit keys are shown as two groups of three
            if (key != null && key.length() == 6) {
                // For example "123456" becomes "123 456"; this spaced form is also what the key
                // view stores.
                key = String.format("%s %s", key.substring(0, 3), key.substring(3, 6));
            }
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TransferKeyView view;
            // A missing inflater or an empty key leaves view null, which cancels the dialog below.
            if (inflater != null && key != null && !key.isEmpty()) {
                view = (TransferKeyView) inflater.inflate(R.layout.ts_dialog_send, null);
                TextView keyView = view.findViewById(R.id.keyView);
                if (keyView != null) {
                    keyView.setText(key);
                }
                view.findViewById(R.id.cancel).setOnClickListener(cancelListener);
                view.key = key;
                view.timeText = view.findViewById(R.id.textKeyTime);
                // The view's own runnables count down from this start time; 600 seconds are drawn
                // at once because the first tick comes 500 ms later.
                view.startTime = System.currentTimeMillis();
                view.handler.postDelayed(view.tickRunnable, 500L);
                // The key expires after ten minutes
                view.handler.postDelayed(view.expireRunnable, 600000L);
                view.showRemaining(600L);
            } else {
                view = null;
            }
            if (view != null) {
                // Replaces the generating-key layout set in onCreate.
                setContentView(view);
            } else {
                cancel();
            }
        }
    };

    public SendKeyDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onTransferChanged(TaskController task) {
        // Registers the key observer on each task the dialog is given, so the key view appears
        // when that task reports its key.
        task.addTaskEventListener(keyCallback);
    }

    @Override
    public boolean showResult(TaskController task) {
        boolean result = super.showResult(task);

        if (!result) {
            if (task.hasError()) {
                int code = task.getLastError();
                String message;
                // 513 selects the wrong-API-key message and 524 the error-by-peer message; any
                // other code is formatted into the generic error text.
                if (code == 513) {
                    message = getContext().getString(R.string.sdk_error_wrong_api_key);
                } else if (code == 524) {
                    message = getContext().getString(R.string.sdk_transfer_error_bypeer);
                } else {
                    message = String.format(getContext().getString(R.string.sdk_transfer_error_with_code), task.getLastError());
                }
                //noinspection WrongConstant
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        // Any unsuccessful result closes the dialog, whether or not the task reported an error.
        if (!result) {
            cancel();
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Placeholder layout until keyCallback installs the key view.
        setContentView(R.layout.ts_dialog_generating_key);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // Copies the current window attributes so only the size changes: full width, with height
        // fitted to the content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled on key release and consumed, so it asks for confirmation instead
                // of closing the dialog directly.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                    confirmCancel();
                    return true;
                }
                return false;
            }
        });

        FileLoader callback = null;
        if (fileUris != null && 0 < fileUris.length) {
            callback = new FileLoader(fileUris);
        }

        // Without files the dialog is cancelled and no loader is submitted.
        if (callback == null) {
            cancel();
        }

        // Cleared before the loader starts so a flag left by an earlier release() doesn't block
        // this load.
        cancelled.set(false);
        if (callback != null) {
            ExecutorManager.instance.executors[ExecutorManager.ExecutorType.ContentProvider.ordinal()].execute(callback);
        }
    }

    @Override
    public void release() {
        // Cancels the transfer once. Clearing the field makes later calls do nothing more than set
        // the flag.
        cancelled.set(true);
        if (transfer != null) {
            TransferContext.instance.transferManager.cancelTransfer(transfer);
            transfer = null;
        }
    }
}
