/*
 * Lets one owner at a time register a consumer for back-progress states. Another owner is refused
 * until that owner unbinds, and dispatch forwards each state to whichever consumer is bound at
 * that moment.
 */
package com.pelvania.mobile.app

class MobileShellBackProgressBridge {
  private var boundOwner: Any? = null
  private var consumer: ((MobileShellBackProgressState) -> Boolean)? = null

  @Synchronized
  internal fun bind(owner: Any, consumer: (MobileShellBackProgressState) -> Unit): Boolean =
    bindInternal(owner) { state -> consumer(state); false }

  @Synchronized
  internal fun bindWithResult(
    owner: Any,
    consumer: (MobileShellBackProgressState) -> Boolean,
  ): Boolean = bindInternal(owner, consumer)

  private fun bindInternal(owner: Any, consumer: (MobileShellBackProgressState) -> Boolean): Boolean {
    // Rebinding by the same owner replaces its consumer and returns true; a different owner gets
    // false.
    if (boundOwner != null && boundOwner !== owner) return false
    boundOwner = owner
    this.consumer = consumer
    return true
  }

  @Synchronized
  internal fun unbind(owner: Any) {
    if (boundOwner === owner) {
      boundOwner = null
      consumer = null
    }
  }

  internal fun dispatch(state: MobileShellBackProgressState): Boolean {
    // The consumer is read under the lock but invoked outside it; with nothing bound, dispatch
    // returns false.
    val currentConsumer = synchronized(this) { consumer }
    return currentConsumer?.invoke(state) == true
  }
}
