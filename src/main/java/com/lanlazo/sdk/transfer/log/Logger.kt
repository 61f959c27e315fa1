/*
 * Builds tagged log lines and writes them to Android's log, using the Category name as the tag.
 * log checks a per-category enabled flag, prefixes the sender's class name and the calling method
 * found from the current stack trace, formats the text, and picks the priority from the single
 * shared level. logException always writes at error priority under a fixed tag with the exception
 * attached, and logCommand, logProvider and logService forward to log with a fixed category.
 */
package com.lanlazo.sdk.transfer.log

import android.annotation.SuppressLint
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

object Logger {

    enum class Level {
        AsDebug, AsVerbose, AsWarning, AsError, AsInformation
    }

    enum class Category {
        Task, Model, Provider, Service, Executor, Application, Fragment, Search, Command,
        Soundlly, Billing, Ad, Indexer, Policy, Storage
    }

    /**
     * Indexed by Category.ordinal; every entry starts false, and log writes nothing for a category
     * whose entry is false.
     */
    private val enabledCategories = BooleanArray(Category.values().size)

    /**
     * One level for all categories: it picks the priority of every message written, not a
     * threshold that filters them.
     */
    var level = Level.AsError
    var packagePrefix = "com.lanlazo.paprika4."

    private val methodNamesCached = ConcurrentHashMap<String, String>()

    @SuppressLint("LogConditional")
    @JvmStatic
    fun log(sender: Any?, category: Category, format: String, vararg args: Any) {
        if (enabledCategories[category.ordinal]) {
            val st = Thread.currentThread().stackTrace
            // st[2] is taken as a frame in this file, and the first later frame from another file
            // is the caller, so calls routed through logCommand and the other shortcuts still name
            // the outside method; if no such frame exists, the method part is left out.
            val indexCaller = (3 until st.size).firstOrNull { st[it].fileName != st[2].fileName }
            val methodName = indexCaller?.let { st[it].methodName }

            val message = StringBuilder()

            if (sender != null) {
                message.apply {
                    append("[")
                    append(sender.javaClass.name.removePrefix(packagePrefix))
                    if (methodName != null) append(':' + methodName)
                    append("] ")
                }
            }

            // With no args the format is used as is, so a '%' in a plain message is not parsed as
            // a format specifier.
            if (args.isEmpty()) {
                message.append(format)
            } else {
                message.append(String.format(format, *args))
            }

            val text = message.toString()

            when (level) {
                Level.AsInformation -> Log.i(category.name, text)
                Level.AsWarning -> Log.w(category.name, text)
                Level.AsError -> Log.e(category.name, text)
                Level.AsVerbose -> Log.v(category.name, text)
                Level.AsDebug -> Log.d(category.name, text)
            }
        }
    }

    @JvmStatic
    fun logException(sender: Any?, e: Exception) {
        val st = Thread.currentThread().stackTrace
        val indexCaller = (3 until st.size).firstOrNull { st[it].fileName != st[2].fileName }
        val methodName = indexCaller?.let { st[it].methodName }

        val message = StringBuilder()

        if (sender != null) {
            message.apply {
                append("[")
                append(sender.javaClass.simpleName.removePrefix(packagePrefix))
                if (methodName != null) {
                    append(":")
                    append(methodName)
                }
                append("]")
            }
        }

        Log.e("SendAnywhere", message.toString(), e)
    }

    @JvmStatic
    fun logCommand(sender: Any, format: String, vararg args: Any) {
        log(sender, Category.Command, format, *args)
    }

    @JvmStatic
    fun logProvider(sender: Any, format: String, vararg args: Any) {
        log(sender, Category.Provider, format, *args)
    }

    @JvmStatic
    fun logService(sender: Any, format: String, vararg args: Any) {
        log(sender, Category.Service, format, *args)
    }
}
