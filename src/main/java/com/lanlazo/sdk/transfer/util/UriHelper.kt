package com.lanlazo.sdk.transfer.util

import android.content.Context
import android.net.Uri
import com.lanlazo.sdk.transfer.log.FileUtils

object UriHelper {
    /**
     * The file URI behind a file or media URI, or null when the content has no local path.
     */
    @JvmStatic
    fun getLocalFileUri(context: Context, uri: Uri): Uri? =
        FileUtils.parseUri(context, uri.toString())?.takeIf { "file".equals(it.scheme, ignoreCase = true) }
}
