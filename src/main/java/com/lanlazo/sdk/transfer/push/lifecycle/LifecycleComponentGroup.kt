/*
 * Composite component: attaching or detaching it does the same to each added component in
 * insertion order, passing down its own context.
 */
package com.lanlazo.sdk.transfer.push.lifecycle

import java.util.LinkedList

class LifecycleComponentGroup : LifecycleComponent() {
    private val components = LinkedList<LifecycleComponent>()

    fun addComponent(manager: LifecycleComponent) {
        components.add(manager)
    }

    override fun onAttach() {
        for (component in components) {
            component.attach(context)
        }
    }

    override fun onDetach() {
        for (component in components) {
            component.detach()
        }
    }
}
