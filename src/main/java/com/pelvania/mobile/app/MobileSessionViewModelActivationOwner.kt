/*
 * Keeps a SessionViewModelActivationRegistry inside a ViewModel so it survives configuration
 * changes.
 */
package com.pelvania.mobile.app

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.chat.SessionViewModelActivationRegistry

internal class MobileSessionViewModelActivationOwner : ViewModel() {
    val registry = SessionViewModelActivationRegistry()
}
