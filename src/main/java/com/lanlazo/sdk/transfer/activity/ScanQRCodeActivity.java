/*
 * A QR scanning screen built on the zxing capture activity that hands the decoded text back to its
 * caller. onCreate sets the layout, creates the permission helper and asks for permissions if none
 * are granted or pending. onResume and the permission callback then use that shared helper to show
 * or hide a tooltip leading to permission settings. The first non-empty decode is put into the
 * launching intent under RESULT_TEXT and the screen closes.
 */
package com.lanlazo.sdk.transfer.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.core.text.TextUtilsCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.util.BalloonTooltip;
import com.lanlazo.sdk.transfer.util.PermissionHelper;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

import java.util.Locale;

public class ScanQRCodeActivity extends CaptureActivity {
    /**
     * Class.toString() prefixes "class ", so the key is "class
     * com.lanlazo…ScanQRCodeActivity.RESULT.TEXT"; callers must read it through this constant, not
     * a literal.
     */
    public static final String RESULT_TEXT = ScanQRCodeActivity.class + ".RESULT.TEXT";

    private PermissionHelper permissionHelper;
    private BalloonTooltip balloonTooltip;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ts_scan_qrcode);

        // Must be created here, because onResume and onRequestPermissionsResult read this field
        // without a null check.
        permissionHelper = new PermissionHelper(this, 2);

        // Skipping the request while one is pending avoids raising a second system prompt on top
        // of the first.
        if(!permissionHelper.isGranted() && !permissionHelper.isRequestPending()) {
            permissionHelper.requestPermissions(this);
        }
        final View balloon = findViewById(R.id.balloon1);

        // The layout may lack balloon1, so the background is only set when the view exists.
        if(balloon!=null) {
            // Right-to-left locales get the right-side tooltip background; every other locale gets
            // the left one.
            final int resDrawable = (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)
                    ? R.drawable.bg_sdk_tooltip_right : R.drawable.bg_sdk_tooltip_left;
            balloon.setBackgroundResource(resDrawable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the screen closes whenever the helper reports the device as
        // unsupported.
        if(!PermissionHelper.isSupported(this)) {
            finish();
        } else {
            refreshTooltip(permissionHelper);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Closes without calling setResult, so the caller receives RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        // A null or empty decode returns nothing and leaves the activity open.
        if(rawResult != null && !TextUtils.isEmpty(rawResult.getText())) {
            String uriString = rawResult.getText();
            returnResult(uriString);
        }
    }

    private void returnResult(String uri) {
        // handleDecode only passes non-empty text, so on that path the code is always RESULT_OK.
        int resultCode = TextUtils.isEmpty(uri) ? RESULT_CANCELED : RESULT_OK;
        // Reusing the launching intent sends its original extras back along with the result.
        Intent intent = getIntent();
        intent.putExtra(RESULT_TEXT, uri);
        setResult(resultCode, intent);
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial does nothing here; the tooltip is shown by the next onResume.
        if(permissionHelper.isGranted()) {
            refreshTooltip(permissionHelper);
        }
    }

    // Hides the permission tooltip once granted, otherwise shows it if not already visible.
    private void refreshTooltip(PermissionHelper permissionHelper) {
        if(permissionHelper.isGranted()) {
            if(balloonTooltip != null && balloonTooltip.isShown()) {
                balloonTooltip.dismiss();
            }
        } else {
            // Keeps a second tooltip from being stacked over one already showing.
            if(balloonTooltip != null && balloonTooltip.isShown()) return;
            // The tooltip is anchored to the content root, and its action opens permission
            // settings; returning from settings triggers onResume, which checks the permission
            // again.
            balloonTooltip = new BalloonTooltip(findViewById(android.R.id.content), permissionHelper).showWithAction(new BalloonTooltip.TooltipCallback() {
                @Override
                public void onAction() {
                    PermissionHelper.openPermissionSettings(ScanQRCodeActivity.this);
                }
            });
        }
    }
}
