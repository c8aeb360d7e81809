package com.platform.sdk.accountbroker.ipc;

public final class R {
    private R() {
        // Not instantiable.
    }
}
