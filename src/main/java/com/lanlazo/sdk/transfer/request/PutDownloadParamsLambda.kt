/*
 * Stores download parameters into a task builder after URL-decoding the key.
 */
package com.lanlazo.sdk.transfer.request

import com.lanlazo.sdk.transfer.progress.TaskController
import java.net.URLDecoder
import java.util.regex.Pattern

class PutDownloadParamsLambda(private val key: String,
                              private val filePattern: Pattern?,
                              private val password: String?) : (TaskController.Builder<Any>) -> Unit {
    override fun invoke(builder: TaskController.Builder<Any>) {
        // Percent escapes and plus signs are decoded, so "a%20b+c" becomes "a b c". A malformed
        // escape such as "%zz" throws, and the raw key is stored instead.
        val decodedKey = try {
            URLDecoder.decode(key)
        } catch (e: Exception) {
            key
        }
        builder.put(DownloadRequest.DownloadParam.Key, decodedKey)
        builder.putOrRemove(DownloadRequest.DownloadParam.FilePattern, filePattern)
        builder.putOrRemove(DownloadRequest.DownloadParam.Password, password)
    }
}
