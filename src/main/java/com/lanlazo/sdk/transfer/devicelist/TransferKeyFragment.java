/*
 * Shows a transfer key with a ten-minute countdown and offers actions around it. The view starts
 * with a progress bar and a hidden container; showKey swaps them once both the key and the views
 * exist, so a key set before onViewCreated appears when that method calls showKey, and a key set
 * later needs its own showKey call. Two runnables on a main-looper handler share startTime: one
 * redraws the remaining time every 500 ms, and the other marks the key expired after 600 seconds.
 * The share-link button stops the current send in the owning activity and enqueues the same files
 * as an upload to the server.
 */
package com.lanlazo.sdk.transfer.devicelist;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanlazo.paprika.transfer.TransferTask;
import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.activity.SendActivity;
import com.lanlazo.sdk.transfer.activity.SendActivityKeyListener;
import com.lanlazo.sdk.transfer.model.TransferState;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.push2.TransferContext;
import com.lanlazo.sdk.transfer.request.UploadRequest;

import java.util.List;

public class TransferKeyFragment extends Fragment {
    /**
     * Marker type with no methods; the share-link click casts it to SendActivityKeyListener to
     * reach the sending activity, so any other implementation fails that cast.
     */
    public interface TransferKeyListener {
    }

    public View container;
    public TextView keyView, featureNameView, timeView;
    public ProgressBar progressBar;
    public String key, featureName;
    public Uri linkUri;

    /**
     * Bound to the main looper, so both runnables touch the views on the UI thread; onDestroy
     * removes them from this handler.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable expireRunnable = new Runnable() {
        @Override
        public void run() {
            // Replaces the countdown with the expired message for this key and stops both
            // runnables, so a tick still queued can't overwrite it.
            timeView.setText(String.format(getResources().getString(R.string.message_key_expired), key));
            handler.removeCallbacks(expireRunnable);
            handler.removeCallbacks(tickRunnable);
        }
    };

    public long startTime;
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Seconds left of the 600-second lifetime, from whole seconds elapsed since startTime;
            // 125,300 ms elapsed gives 600 - 125 = 475, shown as 07:55.
            long remaining = 600 - (System.currentTimeMillis() - startTime) / 1000;
            updateTime(remaining);
            // Re-posts itself every half second until the count reaches zero, which ends the loop
            // even if expireRunnable has not yet run.
            if (remaining > 0) {
                handler.postDelayed(this, 500);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.ts_fragment_transfer_key, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        keyView = v.findViewById(R.id.keyView);
        progressBar = v.findViewById(R.id.waitProgress);
        timeView = v.findViewById(R.id.textKeyTime);
        container = v.findViewById(R.id.container);

        // Loading state until showKey has a key to display.
        progressBar.setVisibility(View.VISIBLE);
        container.setVisibility(View.INVISIBLE);

        featureNameView = v.findViewById(R.id.textFeatureName);
        featureNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens linkUri only when the fragment is attached, a link exists and a feature
                // name is set.
                if (getActivity() != null && linkUri != null && !featureName.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
                    getActivity().startActivity(intent);
                }
            }
        });

        v.findViewById(R.id.shareLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TransferKeyListener keyListener = listener;
                if (keyListener != null) {
                    // Uploads the files to the server to share them as a link
                    SendActivity activity = ((SendActivityKeyListener) keyListener).activity;
                    // stopSending runs before the upload request is built from
                    // activity.files.
                    activity.stopSending();
                    SdkTransferManager manager = TransferContext.instance.transferManager;
                    List files = activity.files;
                    // Created as an inner instance of the activity, so upload progress is reported
                    // to that same activity.
                    SendActivity.SenderObserver transferListener = activity.new SenderObserver();
                    SdkTransferManager.UiMode mode = SdkTransferManager.UiMode.UI_MODE_ACTIVITY;
                    UploadRequest request = new UploadRequest();
                    request.addObserver(transferListener);
                    request.putFiles(files, TransferTask.Mode.UPLOAD);
                    request.setTransferMode(TransferState.UPLOAD_TO_SERVER);
                    // The request goes to the shared transfer manager in activity UI mode,
                    // carrying the files, the upload-to-server state and the observer set above.
                    manager.enqueueTask(request, mode);
                }
            }
        });

        v.findViewById(R.id.sendAnywhere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if (context != null) {
                    try {
                        // Opens the store app's page through a market: URI; if no activity handles
                        // that scheme, the catch retries with the web store address.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app")));
                    } catch (ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
                    }
                }
            }
        });

        // Fills in the key and feature name from any values set before the view existed.
        showKey();
        updateFeatureName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops both runnables so neither writes to the views after the fragment is gone.
        handler.removeCallbacks(expireRunnable);
        handler.removeCallbacks(tickRunnable);
    }

    public final void showKey() {
        // Does nothing until both the key and the views exist; the view check matters when a
        // caller sets the key before onViewCreated.
        if (key != null && keyView != null) {
            // Six-digit keys are shown as two groups of three
            if (key.length() == 6) {
                // For example "123456" becomes "123 456"; keys of any other length are shown
                // unchanged.
                keyView.setText(String.format("%s %s", key.substring(0, 3), key.substring(3, 6)));
            } else {
                keyView.setText(key);
            }
            // The countdown restarts from this moment, so calling showKey again with a new key
            // gives it a full ten minutes.
            startTime = System.currentTimeMillis();
            // A countdown from an earlier call is dropped, so only this one runs.
            handler.removeCallbacks(tickRunnable);
            handler.removeCallbacks(expireRunnable);
            handler.postDelayed(tickRunnable, 500);
            handler.postDelayed(expireRunnable, 600 * 1000);

            // Draws 10:00 at once, since the first tick runs only after 500 ms.
            updateTime(600);

            progressBar.setVisibility(View.INVISIBLE);
            container.setVisibility(View.VISIBLE);
        }
    }

    public final void updateFeatureName() {
        // Also called from onViewCreated, so a name set earlier is shown once the view exists.
        if (featureNameView == null) return;

        if (featureName != null && !featureName.isEmpty()) {
            featureNameView.setText(featureName);
            featureNameView.setVisibility(View.VISIBLE);
        }else {
            featureNameView.setText("");
            featureNameView.setVisibility(View.GONE);
        }
    }

    /**
     * Set by the host; the share-link button does nothing while it is null.
     */
    public TransferKeyListener listener;

    public final void updateTime(long time) {
        // Negative values are clamped so a late tick shows 00:00; 65 becomes 01:05 and 600 becomes
        // 10:00, with minutes and seconds each padded to two digits.
        time = Math.max(time, 0);
        // The time sits in a coloured font tag that Html.fromHtml turns into styled text inside
        // the message_key_time string.
        timeView.setText(Html.fromHtml(String.format(
                getString(R.string.message_key_time),
                String.format("<font color=#FF2D55>%02d:%02d</font>", time / 60, time % 60)
            )));
    }
}
