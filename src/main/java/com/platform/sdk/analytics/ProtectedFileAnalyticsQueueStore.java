/*
 * Persists the upload queue in a single file, as one protected JSON array of event strings. save
 * trims the list to the newest maxEvents and deletes the file when nothing is left, and load
 * reverses the protection and parsing. Both methods synchronize on the store instance, so they
 * never run at the same time on it.
 */
package com.platform.sdk.analytics;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the event queue in one file, sealed by the protector. At most maxEvents are kept; the
 * oldest go first when more are saved.
 */
public final class ProtectedFileAnalyticsQueueStore implements AnalyticsQueueStore {
    private final File file;
    private final AnalyticsPayloadProtector protector;
    private final int maxEvents;

    public ProtectedFileAnalyticsQueueStore(File file, AnalyticsPayloadProtector protector, int maxEvents) {
        if (maxEvents <= 0) throw new IllegalArgumentException("maxEvents must be positive");
        this.file = file;
        this.protector = protector;
        this.maxEvents = maxEvents;
    }

    /** A missing file, or one the protector cannot open, reads as an empty queue. */
    @Override public synchronized List<String> load() {
        List<String> events = new ArrayList<>();
        if (!file.isFile()) return events;
        try {
            // Array items that are not strings are skipped rather than failing the load.
            Object parsed = AnalyticsJson.parse(protector.unprotect(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
            if (parsed instanceof List<?>) {
                for (Object item : (List<?>) parsed) if (item instanceof String) events.add((String) item);
            }
        } catch (IOException error) {
            // Read errors propagate as UncheckedIOException, while a failure to unprotect or parse
            // is caught below and yields an empty queue.
            throw new UncheckedIOException(error);
        } catch (RuntimeException ignored) {
            events.clear();
        }
        return events;
    }

    @Override public synchronized void save(List<String> events) {
        // Keeps the newest entries: with maxEvents 100 and 130 events, indices 30 to 129 are
        // written and the 30 oldest are lost.
        List<String> kept = events.size() > maxEvents
            ? new ArrayList<>(events.subList(events.size() - maxEvents, events.size()))
            : events;
        try {
            if (kept.isEmpty()) {
                // An empty queue deletes the file, so the next load finds no file and starts
                // empty.
                Files.deleteIfExists(file.toPath());
                return;
            }
            File parent = file.getAbsoluteFile().getParentFile();
            // Creates missing parent directories so that the first save works on a fresh install.
            if (parent != null) Files.createDirectories(parent.toPath());
            Files.writeString(file.toPath(), protector.protect(AnalyticsJson.stringify(kept)), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
