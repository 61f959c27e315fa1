/*
 * Base activity for this package. onCreate calls super.onCreate, then initializes TransferContext
 * with the application context, then calls the subclass's setUp, so setUp can already use
 * TransferContext. showDialog records each alert it shows in dialogs and removes it again on
 * dismiss, and onDestroy dismisses any that are still open. It also offers theme attribute lookup
 * and a five-second snackbar helper.
 */
package com.lanlazo.sdk.transfer.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.push2.TransferContext;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A base class for activities that tracks the dialogs it shows and dismisses them on destroy.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferContext.init(getApplicationContext());
        setUp();
    }

    public abstract void setUp();

    /**
     * Returns the resource id the attribute resolves to; if the attribute is missing or resolves
     * to a plain value rather than a resource, the TypedValue keeps resourceId 0 and 0 is
     * returned.
     */
    public int resolveThemeAttribute(int attributeResId) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(attributeResId, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * Created lazily by the first showDialog and null until then. Copy-on-write lets onDestroy
     * iterate while each dismissal's listener removes entries from it.
     */
    public List<AlertDialog> dialogs;

    public void showDialog(String message, final DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_ok, null);

        AlertDialog dialog = builder.create();
        // The wrapper runs the caller's listener first and only then drops the dialog from the
        // tracked list; a null caller listener is skipped.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null)
                    dismissListener.onDismiss(dialog);
                if (null != dialogs) {
                    dialogs.remove(dialog);
                }
            }
        });

        if (dialogs == null)
            dialogs = new CopyOnWriteArrayList<>();
        dialogs.add(dialog);
        dialog.show();
    }

    public void showSnackbar(String text, @Nullable Snackbar.Callback callback) {
        // The duration 5000 is passed as milliseconds. The action's empty handler still matters:
        // tapping it dismisses the snackbar with the action event, which callbacks such as
        // SendSnackbarCallback see.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), text, 5000)
                .setAction(R.string.button_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        if (callback != null) {
            snackbar.addCallback(callback);
        }
        snackbar.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each dismiss fires the listener that removes the dialog from the list, and the loop
        // keeps walking the snapshot it started with.
        if (null != dialogs) {
            for (AlertDialog dialog : dialogs)
                dialog.dismiss();
        }
    }
}
