package com.platform.sdk.core;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** One HTTP call to a platform host: method, absolute URI, headers, body and a response size cap. */
public final class PlatformRequest {
    /** The cap used when a caller names none. */
    public static final long DEFAULT_MAX_RESPONSE_BODY_BYTES = 1024L * 1024L;

    private final String method;
    private final URI uri;
    private final Map<String, String> headers;
    private final String body;
    private final long maxResponseBodyBytes;

    public PlatformRequest(String method, URI uri, Map<String, String> headers, String body) {
        this(method, uri, headers, body, DEFAULT_MAX_RESPONSE_BODY_BYTES);
    }

    /** Headers are copied in their order; a null body is sent as none. */
    public PlatformRequest(String method, URI uri, Map<String, String> headers, String body, long maxResponseBodyBytes) {
        this.method = Objects.requireNonNull(method, "method");
        this.uri = Objects.requireNonNull(uri, "uri");
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers == null ? Map.of() : headers));
        this.body = body == null ? "" : body;
        if (maxResponseBodyBytes <= 0) throw new IllegalArgumentException("maxResponseBodyBytes must be positive");
        this.maxResponseBodyBytes = maxResponseBodyBytes;
    }

    public String method() {
        return method;
    }

    public URI uri() {
        return uri;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public String body() {
        return body;
    }

    public long maxResponseBodyBytes() {
        return maxResponseBodyBytes;
    }
}
