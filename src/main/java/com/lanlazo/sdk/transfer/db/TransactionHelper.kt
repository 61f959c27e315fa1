/*
 * Runs block inside one transaction on the writable database, which it takes under the same lock
 * as Database's getters. An exception ends the transaction without marking it successful.
 */
package com.lanlazo.sdk.transfer.db

abstract class TransactionHelper {
    open fun runInTransaction(block: () -> Unit) {
        this as Database<*>
        val db = synchronized(this) { helper.writableDatabase }
        try {
            db.beginTransaction()
            block()
            db.setTransactionSuccessful()
            db.endTransaction()
        } catch (e: Exception) {
            db.endTransaction()
        }
    }
}
