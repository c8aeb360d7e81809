/*
 * Subclasses IOException, so any handler that catches IOException also catches capacity failures.
 */
package com.pelvania.mobile.records

import java.io.IOException

class LocalUploadOutboxCapacityException(message: String) : IOException(message)
