/*
 * Stores a single key under the literal string "key" instead of an enum entry.
 */
package com.lanlazo.sdk.transfer.request

import com.lanlazo.sdk.transfer.progress.TaskController

class PutKeyStringLambda(private val key: String) : (TaskController.Builder<Any>) -> Unit {
    override fun invoke(builder: TaskController.Builder<Any>) {
        builder.put("key", key)
    }
}
