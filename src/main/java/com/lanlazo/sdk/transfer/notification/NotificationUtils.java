/*
 * Provides the notification icon and color, and reads the MediaStore _data column, the file path
 * stored for a media row, in three variants. FileUtils calls them: getDataPathSafe for image Uris,
 * getDataPathNullable for video and getDataPath for audio. Each variant queries one column, reads
 * the first row and closes the cursor in finally. They differ only in which exceptions they
 * swallow and turn into a null result.
 */
package com.lanlazo.sdk.transfer.notification;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.log.DeviceUtils;

import java.util.Arrays;

public class NotificationUtils {

    @DrawableRes
    public static int getDefaultIcon() {
        return R.drawable.ic_notification_default;
    }

    @DrawableRes
    public static int getSmallIcon() {
        // The black icon is used only when Build.MODEL exactly equals one entry of
        // DeviceUtils.MODELS, with case-sensitive matching.
        return Arrays.asList(DeviceUtils.MODELS).contains(Build.MODEL) ? R.drawable.vic_notification_small_black : R.drawable.vic_notification_small;
    }

    @ColorInt
    public static int getColor(Context context) {
        // From Android M, Context.getColor resolves the color with the theme. Earlier versions use
        // the Resources call, and a null Resources falls back to a fixed color literal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(R.color.colorNotification);
        } else {
            return context.getResources() != null ? context.getResources().getColor(R.color.colorNotification) : Color.parseColor("#FF2D55");
        }
    }

    /**
     * Returns null when the query gives no cursor or no rows. Only CursorIndexOutOfBoundsException
     * is caught, so a missing _data column makes getColumnIndexOrThrow throw
     * IllegalArgumentException to the caller.
     */
    public static String getDataPath(Context context, Uri mediaUri) {
        String path = "_data";
        String[] projection = {path};
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(mediaUri, projection, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndexOrThrow(path);
                    return cursor.getString(index);
                }
            }

            return null;
        } catch (CursorIndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return null;
    }

    /**
     * Same flow as getDataPath, but IllegalStateException and IllegalArgumentException, for
     * example from a missing _data column, also end in a null result instead of reaching the
     * caller.
     */
    public static String getDataPathSafe(Context context, Uri mediaUri) {
        String path = "_data";
        String[] projection = {path};
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(mediaUri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(path);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }

            return null;
        } catch (CursorIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return null;
    }

    @Nullable
    public static String getDataPathNullable(Context context, Uri mediaUri) {
        String path = "_data";
        String[] projection = new String[]{path};
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(mediaUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(path);
                return cursor.getString(index);
            }
        } catch (CursorIndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return null;
    }
}
