/*
 * Hands the library document load to the life capsule repository and returns its nullable result.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.lifecapsule.LifeCapsuleLibraryDocument

internal suspend fun CoShootRepository.loadLibraryDocument(): LifeCapsuleLibraryDocument? {
    return lifeCapsuleRepository.loadLibraryDocument()
}
