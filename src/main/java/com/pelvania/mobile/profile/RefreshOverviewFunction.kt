package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommerceOverview
import com.pelvania.mobile.commerce.PelvaniaCommerceRepository

/**
 * Adapts the repository to a suspend function type, so callers need no repository reference.
 */
internal class RefreshOverviewFunction(
    private val repository: PelvaniaCommerceRepository,
) : suspend () -> PelvaniaCommerceOverview {
    // Relies on the default value of refreshOverview's only parameter.
    override suspend fun invoke(): PelvaniaCommerceOverview {
        return repository.refreshOverview()
    }
}
