/*
 * Names the two kinds of work a queued outbox entry can request.
 */
package com.pelvania.mobile.lifecapsule

enum class LifeCapsuleOutboxOperation {
    UPLOAD,
    DELETE,
}
