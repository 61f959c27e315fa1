/*
 * Stores a single key under DeleteKeyCommand's Key parameter in a task builder.
 */
package com.lanlazo.sdk.transfer.request

import com.lanlazo.sdk.transfer.progress.TaskController

class PutKeyLambda(private val key: String) : (TaskController.Builder<Any>) -> Unit {
    override fun invoke(builder: TaskController.Builder<Any>) {
        builder.put(DeleteKeyCommand.DeleteKeyParam.Key, key)
    }
}
