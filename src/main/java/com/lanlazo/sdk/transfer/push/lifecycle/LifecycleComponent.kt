/*
 * Base class that stores the Context on attach before it calls onAttach, so overrides can read
 * context; detach only calls onDetach.
 */
package com.lanlazo.sdk.transfer.push.lifecycle

import android.content.Context

open class LifecycleComponent {
    lateinit var context: Context
        private set

    open fun onAttach() {

    }

    open fun onDetach() {

    }

    fun attach(context: Context) {
        this.context = context

        onAttach()
    }

    fun detach() {
        onDetach()
    }
}
