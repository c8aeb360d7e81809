/*
 * Answers every authorized request by calling unsupportedContract with the name request and
 * ignores both the snapshot and the request.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class UnsupportedRequest : suspend (NativeAuthSessionSnapshot, PelvaniaContractAuthorizedRequest) -> String {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, request: PelvaniaContractAuthorizedRequest): String = unsupportedContract("request")
}
