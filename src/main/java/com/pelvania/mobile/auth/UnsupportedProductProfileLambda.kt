/*
 * A product-profile function that ignores the snapshot and calls unsupported with
 * "getPelvaniaProductProfile"; because its declared return type is Nothing, it never returns
 * normally.
 */
package com.pelvania.mobile.auth

private class UnsupportedProductProfileLambda :
    suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    override suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot): Nothing =
        unsupported("getPelvaniaProductProfile")
}
