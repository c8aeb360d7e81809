package com.pelvania.mobile.plan

/**
 * Pushing the route already on top leaves the stack as it is.
 */
fun pelvaniaContractPushRoute(
    routes: List<PelvaniaContractRoute>,
    route: PelvaniaContractRoute,
): List<PelvaniaContractRoute> = if (routes.lastOrNull() == route) routes else routes + route

/**
 * The base route is never popped.
 */
fun pelvaniaContractPopRoute(routes: List<PelvaniaContractRoute>): List<PelvaniaContractRoute> =
    if (routes.size <= 1) routes else routes.dropLast(1)
