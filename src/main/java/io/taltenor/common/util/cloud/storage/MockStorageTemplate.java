/*
 * Holds storage objects in memory as strings keyed by object name. Every put variant turns its
 * input into a String and ends in the String overload, and content type and length are never used.
 * Reads wrap the stored string as a UTF-8 byte stream. getAsObject passes that stream to a
 * converter, and getAsString reads it back line by line.
 */
package io.taltenor.common.util.cloud.storage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;

@Slf4j
public class MockStorageTemplate implements StorageTemplate {
    private final Map<String, String> objectMap = new HashMap<>();

    @Override
    public List<StorageObject> listObjects(String prefix) {
        // Matching is a plain prefix match, so an empty prefix lists every object. Only the name
        // is set on each result, and the order follows HashMap iteration.
        return objectMap.keySet()
                .stream()
                .filter(key -> key.startsWith(prefix))
                .map(key -> StorageObject.builder().name(key).build())
                .collect(Collectors.toList());
    }

    @Override
    public Optional<StorageObject> getObjectDescription(String objectName) {
        // Only the key equal to the name matches, so a missing name gives empty.
        return objectMap.keySet().stream()
                .filter(key -> key.equals(objectName))
                .map(key -> StorageObject.builder().name(key).build())
                .findFirst();
    }

    @Override
    public Optional<String> createSignedUrl(String filename, Duration duration, HttpMethod httpMethod) {
        // Returns the filename appended to a fixed prefix whether or not the object exists. The
        // duration and method are ignored.
        return Optional.of("https://fake.com/" + filename);
    }

    @Override
    public <T> Optional<T> getAsObject(String name, Function<InputStream, T> converter) {
        // The converter runs only when the object exists. A converter that returns null gives
        // empty.
        return getAsInputStream(name).map(converter);
    }

    @Override
    public Optional<String> getAsString(String name) {
        // Lines are rejoined with "\n", so "a\r\nb\n" comes back as "a\nb" and the trailing
        // newline is lost.
        return getAsObject(name, inputStream ->
                new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).lines()
                        .collect(Collectors.joining("\n")));
    }

    @Override
    public Optional<InputStream> getAsInputStream(String name) {
        // Each call builds a new stream over the same bytes, so several readers do not interfere.
        return Optional.ofNullable(objectMap.get(name)).map(data -> new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void put(String name, String contentType, InputStream inputStream, long contentLength) {
        // Uses the same line rejoining, so stored text loses carriage returns and a final newline.
        // Bytes that are not valid UTF-8 are replaced with the replacement character. The caller's
        // stream is read to the end but not closed here.
        String data = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                .lines()
                .collect(Collectors.joining("\n"));
        put(name, contentType, data);
    }

    @Override
    public void put(String name, String contentType, String input) {
        objectMap.put(name, input);
    }

    @Override
    public void put(String name, String contentType, File file) {
        // The stream is closed by try-with-resources. A missing or unreadable file is only logged,
        // so nothing is stored and the caller sees no exception.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            put(name, contentType, inputStream, file.length());
        } catch (IOException e) {
            log.error("Unable to read file", e);
        }
    }

    @Override
    public void put(String name, String contentType, ByteBuffer buffer) {
        // Decodes from the buffer's position to its limit and advances the position. Malformed
        // bytes are replaced rather than rejected.
        put(name, contentType, StandardCharsets.UTF_8.decode(buffer).toString());
    }
}
