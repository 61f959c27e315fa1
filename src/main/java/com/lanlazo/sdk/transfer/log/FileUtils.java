/*
 * Turns Android Uris into files, DocumentFiles or normalized Uris, copies provider content into a
 * local directory, and offers helpers for extensions, recursive delete, Uri type checks and size
 * text. getDocumentFile and parseUri share a routing step. MediaStore image, video and audio Uris
 * are swapped for the file path that NotificationUtils reads from the _data column, and Google
 * Photos provider Uris for the Uri held in their third path segment, and the result is resolved
 * again. uriToFile is the common last step, building a File from a file Uri, a content Uri or a
 * bare path. copyToFile reads the display name and mime type from the provider, picks a free
 * target name and streams the bytes.
 */
package com.lanlazo.sdk.transfer.log;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.lanlazo.sdk.transfer.notification.NotificationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;

public class FileUtils {
    private static final
    Pattern PATTERN_FILENAME = Pattern.compile("^[\\/:*?\"<>|]+$");
    /**
     * Index i names the unit for 1024 to the power i, the index that formatSize computes.
     */
    public static final @NonNls
    String[] UNITS = new String[] {
            "Byte",
            "KB", "MB", "GB", "TB"
    };

    /**
     * Non-content Uris go through uriToFile. MediaStore and Google Photos content Uris are turned
     * into another Uri and passed back into this method. Other content Uris are first tried as a
     * single document and then as a tree. The method returns null when nothing can be built, for
     * example when fromTreeUri rejects a Uri that is not a tree with IllegalArgumentException.
     */
    public static DocumentFile getDocumentFile(Context context, Uri uri) {
        if (FileUtils.isContentUri(uri)) {
            if (FileUtils.isImageUri(uri)) {
                // If the _data lookup gives null, parseUri returns null, and the recursive call
                // ends in the else branch with uriToFile(null), so the result is null.
                return getDocumentFile(context, FileUtils.parseUri(context, NotificationUtils.getDataPathSafe(context, uri)));
            } else if (FileUtils.isVideoUri(uri)) {
                return getDocumentFile(context, FileUtils.parseUri(context, NotificationUtils.getDataPathNullable(context, uri)));
            } else if (FileUtils.isAudioUri(uri)) {
                return getDocumentFile(context, FileUtils.parseUri(context, NotificationUtils.getDataPath(context, uri)));
            } else if (FileUtils.isGooglePhotosUri(uri)) {
                return getDocumentFile(context, getGooglePhotosUri(uri));
            }

            // A document Uri is wrapped as one file; every other content Uri reaching here is read
            // as a tree.
            if (DocumentFile.isDocumentUri(context, uri)) {
                try {
                    return DocumentFile.fromSingleUri(context, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            try {
                return DocumentFile.fromTreeUri(context, uri);
            } catch (IllegalArgumentException e) {
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } else {
            try {
                return FileUtils.uriToFile(uri) != null ? DocumentFile.fromFile(FileUtils.uriToFile(uri)) : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * For file and content schemes only the Uri path is used; any other or missing scheme uses the
     * whole Uri string. That text is first read as a java.net.URI, and File(URI) accepts only an
     * absolute file: URI. A plain path such as /sdcard/a.txt parses but has no scheme, so the
     * constructor throws IllegalArgumentException and the raw string becomes the path. A path with
     * a space, such as /sdcard/my a.txt, fails parsing with URISyntaxException and ends up the
     * same way.
     */
    public static File uriToFile(Uri uri) {
        if (uri == null) return null;

        String filepath;
        if (uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_FILE) || uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT))) {
            if (!TextUtils.isEmpty(uri.getPath()))
                filepath = uri.getPath();
            else filepath = null;
        } else {
            filepath = uri.toString();
        }
        if (TextUtils.isEmpty(filepath)) return null;

        try {
            return new File(new URI(filepath));

        } catch (URISyntaxException e) {
            return new File(filepath);

        } catch (IllegalArgumentException e) {
            return new File(filepath);
        }
    }

    /**
     * Copies the content into targetDir and returns its file URI, or null when it cannot be
     * opened, fails, or is cancelled. The given mimeType is replaced by the provider's mime_type
     * column when one is read and not null.
     */
    public static Uri copyToFile(Context context, Uri uri, String mimeType, File targetDir, @Nullable StringBuilder filename, @Nullable AtomicBoolean cancel) {
        // Both names stay null when the provider returns no row or no display name, which sends
        // the copy to the timestamp name below.
        String name = null;
        String baseName = null;

        Cursor metaCursor = null;
        try {
            // A null projection asks for all columns. Any exception here leaves the cursor null,
            // and the copy goes on with only the given mimeType.
            metaCursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        if (metaCursor != null && metaCursor.moveToFirst()) {
            try {
                name = metaCursor.getString(metaCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                String providerType = metaCursor.getString(metaCursor.getColumnIndex("mime_type"));
                if (providerType != null) mimeType = providerType;
                // A missing column is index -1: a window cursor throws IllegalStateException for
                // it, other cursors an IndexOutOfBoundsException.
            } catch (IllegalStateException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        if (metaCursor != null) {
            metaCursor.close();
        }

        if (!TextUtils.isEmpty(name)) {
            // Keeps only the last path component, so a display name like sub/a.jpg becomes a.jpg
            // inside targetDir.
            name = new File(name).getName();
        }

        if (!TextUtils.isEmpty(name)) {
            try {
                // Without a dot, lastIndexOf gives -1 and substring throws, so the whole name is
                // used as the base: photo.jpg gives photo, and README gives README.
                baseName = name.substring(0, name.lastIndexOf("."));
            } catch (IndexOutOfBoundsException e) {
                baseName = name;
                e.printStackTrace();
            }
        }

        String extension = null;
        if (!TextUtils.isEmpty(name)) extension = FileUtils.getFileExtension(name);
        // With no extension in the name, the mime type decides: QuickTime video gets MOV and
        // text/csv gets csv before the MimeTypeMap lookup. A null result, or a null extension left
        // by a missing name, becomes unknown. An empty extension from a name without a dot, with
        // no mime type, stays empty.
        if (TextUtils.isEmpty(extension)) {
            if (!TextUtils.isEmpty(mimeType)) {
                if (mimeType.equalsIgnoreCase("video/quicktime")) {
                    extension = "MOV";
                } else if (mimeType.equalsIgnoreCase ("text/csv")) {
                    extension = "csv";
                } else extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }

            if (extension == null) extension = "unknown";
        }
        // From here the extension is either empty or starts with a dot, such as .jpg, so it can be
        // appended to any base name.
        if (!TextUtils.isEmpty(extension)) extension = "." + extension;

        File file = null;
        if (!TextUtils.isEmpty(baseName)) {
            // Tries base.ext first, then base(1).ext up to base(255).ext, and keeps the first name
            // that does not exist. filename receives only the unnumbered candidate, appended on
            // the first pass.
            for (int i = 0; i < 256; i++) {
                if (i == 0) {
                    file = new File(targetDir, baseName + extension);
                    if (filename != null) filename.append(file.getName());
                } else {
                    file = new File(targetDir, baseName + "(" + String.valueOf(i) + ")" + extension);
                }

                if (!file.exists()) {
                    break;
                }
                // name is taken; a timestamp name is used below if no free one is found
                file = null;
            }
        }

        // Reached when there is no base name or all 256 candidates exist. The name is the current
        // local time in the yyyyMMdd_HHmmssSSS pattern plus the extension.
        if (file == null) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
            Date currentDate = new Date(calendar.getTimeInMillis());
            file = new File(targetDir, simpledateformat.format(currentDate) + extension);
        }

        InputStream inputStream = null;
        try {
            // If the stream cannot be opened, file is set to null, nothing is written and the
            // method returns null.
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            file = null;
        }

        if (file != null && inputStream != null) {
            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                int len;
                byte[] buf = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
                    outputStream.write(buf, 0, len);
                    // Cancel is checked after each 1 KB chunk is written; the partial copy is
                    // removed, so its name stays free.
                    if (cancel != null && cancel.get()) {
                        file.delete();
                        file = null;
                        break;
                    }
                }
                outputStream.close();

            } catch (Exception e) {
                // Any read or write failure makes the method return null.
                file = null;
                e.printStackTrace();
            } finally {
                // Both streams are closed on every path; closing one twice does nothing.
                try {
                    if (outputStream != null) outputStream.close();
                } catch (IOException ignored) {
                }
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return file != null ? Uri.fromFile(file) : null;
    }

    /**
     * Normalizes a string to a Uri. MediaStore content Uris are replaced by their _data path,
     * which is parsed again. Google Photos Uris are replaced by their embedded Uri, and a bare
     * tree Uri by the document Uri of its root. Other content Uris and file Uris come back as
     * parsed. Anything else, such as a plain path, becomes a file Uri through uriToFile, and empty
     * input gives null.
     */
    public static Uri parseUri(Context context, String uri) {
        if (!TextUtils.isEmpty(uri)) {
            Uri result = Uri.parse(uri);
            if (isContentUri(result)) {
                if (isImageUri(result)) {
                    return parseUri(context, NotificationUtils.getDataPathSafe(context, result));
                } else if (isVideoUri(result)) {
                    return parseUri(context, NotificationUtils.getDataPathNullable(context, result));
                } else if (isAudioUri(result)) {
                    return parseUri(context, NotificationUtils.getDataPath(context, result));
                } else if (isGooglePhotosUri(result)) {
                    return getGooglePhotosUri(result);
                }

                List<String> pathSegments = result.getPathSegments();
                if (pathSegments.size() != 2 || !"tree".equals(pathSegments.get(0))) {
                    return result;
                }
                // Below Lollipop the tree case falls through to uriToFile, which builds a file Uri
                // from the /tree/ID content path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String treeDocId = DocumentsContract.getTreeDocumentId(result);
                    return DocumentsContract.buildDocumentUriUsingTree(result, treeDocId);
                }

            } else if (result == null ? false : "file".equalsIgnoreCase(result.getScheme())) {
                return result;
            }

            File res = uriToFile(result);
            if (res != null) {
                return Uri.fromFile(res);
            }
        }

        return null;
    }

    /**
     * For the Google Photos provider with more than three path segments, the segment at index 2 is
     * parsed as the target Uri; getPathSegments has already decoded it. Any other Uri gives null,
     * matching isGooglePhotosUri.
     */
    public static Uri getGooglePhotosUri(Uri uri) {
        String authority = uri.getAuthority();
        List<String> segs = uri.getPathSegments();
        if (authority != null && segs != null && segs.size() > 3 && authority.equals("com.google.android.apps.photos.contentprovider")) {
            String path = segs.get(2);
            return Uri.parse(path);
        }
        return null;
    }

    /**
     * Deletes children depth first and ignores their results, then deletes the item itself. The
     * return value reflects only that last delete, and it is false when the item did not exist.
     * listFiles gives null for a plain file, so a file is deleted directly.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteRecursive(child);
                    } else {
                        child.delete();
                    }
                }
            }
            return fileOrDirectory.delete();
        }
        return false;
    }

    /**
     * Returns the text after the last dot, or an empty string when there is no dot or nothing
     * follows it: a.tar.gz gives gz, while a. and a give an empty string. Null is never returned.
     */
    @SuppressLint("DefaultLocale")
    public static String getFileExtension(String filepath) {
        String ext = null;
        try {
            if (!TextUtils.isEmpty(filepath) && filepath.lastIndexOf(".") >= 0)
                ext = filepath.substring(filepath.lastIndexOf(".") + 1, filepath.length());
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(ext)) ext = "";
        return ext;
    }

    /**
     * Compares the scheme with content ignoring case; a null Uri or a Uri without a scheme gives
     * false.
     */
    public static boolean isContentUri(Uri uri) {
        if (uri == null) return false;
        return ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * A string prefix match against the external and internal MediaStore collection Uris, so the
     * collection Uri and item Uris under it, such as the collection plus /12, both match.
     * isImageUri and isVideoUri work the same way.
     */
    public static boolean isAudioUri(Uri uri) {
        if (uri == null) return false;
        return uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())
                || uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
    }

    /**
     * Applies the same test as getGooglePhotosUri, so a true result means that method returns a
     * non-null Uri.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        if (uri == null) return false;
        String authority = uri.getAuthority();
        List<String> segs = uri.getPathSegments();
        return authority != null && segs != null && segs.size() > 3 && authority.equals("com.google.android.apps.photos.contentprovider");
    }

    public static boolean isImageUri(Uri uri) {
        if (uri == null) return false;
        return uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
                || uri.toString().startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString());
    }

    public static boolean isVideoUri(Uri uri) {
        if (uri == null) return false;
        return uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())
                || uri.toString().startsWith(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString());
    }

    /**
     * digitGroups is the whole power of 1024 that fits in size, taken from logarithms. 1536 gives
     * about 1.06, so group 1 and 1.50 KB, and 500 gives group 0 and 500.00 Byte. Zero or negative
     * sizes print the raw number, as in 0 Byte. DecimalFormat uses the default locale's
     * separators.
     */
    public static String formatSize(long size)
    {
        int digitGroups = (size > 0) ? (int) (Math.log10(size) / Math.log10(1024)) : 0;
        StringBuilder sb = new StringBuilder();
        sb.append((size <= 0) ? size :(new DecimalFormat("#,##0.00")).format(size / Math.pow(1024, digitGroups)));
               sb.append(" ");
               sb.append(UNITS[digitGroups]);
        return sb.toString();
    }
}
