/*
 * Holds the target URI and ordered handshake headers of one web-socket connection, fixed once
 * built: the Builder gathers both and build() copies them, so later Builder calls leave a built
 * request unchanged.
 */
package com.platform.sdk.core;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** The target and handshake headers of one web-socket connection. */
public final class PlatformWebSocketRequest {
    private final URI uri;
    private final Map<String, String> headers;

    private PlatformWebSocketRequest(Builder builder) {
        // Calling build() without uri() fails here with a NullPointerException named "uri".
        this.uri = Objects.requireNonNull(builder.uri, "uri");
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
    }

    public URI uri() {
        return uri;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private URI uri;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder uri(URI uri) {
            this.uri = uri;
            return this;
        }

        public Builder header(String name, String value) {
            // A null name or value fails at once; setting the same name twice keeps its first
            // position but takes the last value.
            headers.put(Objects.requireNonNull(name, "name"), Objects.requireNonNull(value, name));
            return this;
        }

        public PlatformWebSocketRequest build() {
            return new PlatformWebSocketRequest(this);
        }
    }
}
