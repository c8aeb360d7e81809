/*
 * An IllegalStateException subtype, carrying only a message, for an unavailable co-shoot scope.
 */
package com.pelvania.mobile.lifecapsule.coshoot

class CoShootScopeUnavailableException(message: String) : IllegalStateException(message)
