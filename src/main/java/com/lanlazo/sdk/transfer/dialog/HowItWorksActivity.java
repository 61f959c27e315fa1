/*
 * Abstract activity that adds a toolbar menu. Its info item shows a dialog with a title and text
 * resource, and the home item finishes the activity. onCreate replaces the default how-it-works
 * resources with the INFORMATION_TITLE and INFORMATION_TEXT extras from the launching intent, and
 * subclasses still supply setUp.
 */
package com.lanlazo.sdk.transfer.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.lanlazo.sdk.transfer.R;

public abstract class HowItWorksActivity extends BaseActivity
{
    public int titleResId = R.string.title_how_it_works;
    public int textResId = R.string.how_it_works;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setUp already ran inside super.onCreate, so it sees the default resource ids, not the
        // ones taken from the extras.
        final Intent intent = getIntent();

        if( intent != null )
        {
            // getIntExtra returns the given default when the extra is absent, so a missing extra
            // keeps the how-it-works text.
            titleResId = intent.getIntExtra("INFORMATION_TITLE", R.string.title_how_it_works);
            textResId = intent.getIntExtra("INFORMATION_TEXT", R.string.how_it_works);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_transfer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.action_info) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titleResId);
            builder.setMessage(textResId);
            // This dialog is built without showDialog, so it is not tracked in dialogs and
            // onDestroy does not dismiss it.
            builder.setPositiveButton(R.string.button_ok, new InfoDismissListener(this));
            builder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
