/*
 * Keeps one anonymous identifier in a single file, passing it through the supplied protector on
 * every write and read. save trims the id, protects it, and refuses output that is empty or
 * identical to the input. It creates parent directories before writing. load reverses the process
 * and returns null for a missing file, for unreadable content, or for protector failures. All
 * three operations synchronize on the store instance.
 */
package com.platform.sdk.analytics;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/// Persists anonymous identity only through a caller-supplied protector.
/// Plaintext is never written to the backing file.
public final class ProtectedFileAnonymousIdStore implements AnonymousIdStore {
    private final File file;
    private final AnalyticsPayloadProtector protector;

    public ProtectedFileAnonymousIdStore(File file, AnalyticsPayloadProtector protector) {
        this.file = file;
        this.protector = protector;
    }

    @Override public synchronized String load() {
        if (!file.isFile()) return null;
        try {
            // The whole file is read as UTF-8 text, matching the encoding used by save.
            String protectedValue = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            String value = protector.unprotect(protectedValue);
            // A result equal to the stored text means the protector changed nothing, so the file
            // is treated as if it held no valid protected value.
            if (value == null || value.equals(protectedValue) || value.trim().isEmpty()) {
                return null;
            }
            return value.trim();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @Override public synchronized void save(String anonymousId) {
        if (anonymousId == null || anonymousId.trim().isEmpty()) {
            throw new IllegalArgumentException("anonymousId is required");
        }
        String protectedValue = protector.protect(anonymousId.trim());
        // Compares against the trimmed id, which is the exact text that was handed to protect.
        if (protectedValue == null || protectedValue.isEmpty() || protectedValue.equals(anonymousId.trim())) {
            throw new IllegalStateException("Analytics payload protector must return non-plaintext data");
        }
        try {
            // Resolving against the absolute path gives a bare relative file name a parent
            // directory, the working directory, so createDirectories has something to act on.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) Files.createDirectories(parent.toPath());
            Files.writeString(file.toPath(), protectedValue, StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    @Override public synchronized void clear() {
        try {
            // Clearing a store that was never saved succeeds without error.
            Files.deleteIfExists(file.toPath());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
