package io.taltenor.common.util.cloud.storage;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import lombok.Builder;
import lombok.Value;

import org.springframework.http.HttpMethod;

/**
 * Contract for an object store: objects are written under a name and read back as text, a stream
 * or a converted object.
 */
public interface StorageTemplate {
    /**
     * Describes the objects whose names start with the prefix.
     */
    List<StorageObject> listObjects(String prefix);

    /**
     * Describes the named object, if it exists.
     */
    Optional<StorageObject> getObjectDescription(String name);

    /**
     * Creates a URL through which the named object can be reached with the given HTTP method, until
     * the duration has passed.
     */
    Optional<String> createSignedUrl(String name, Duration expiryDuration, HttpMethod httpMethod);

    <T> Optional<T> getAsObject(String name, Function<InputStream, T> converter);

    Optional<String> getAsString(String name);

    Optional<InputStream> getAsInputStream(String name);

    void put(String name, String contentType, ByteBuffer byteBuffer);

    void put(String name, String contentType, String input);

    void put(String name, String contentType, File file);

    void put(String name, String contentType, InputStream inputStream, long contentLength);

    @Value
    @Builder
    class StorageObject {
        String bucket;
        String name;
        Instant lastModified;
        Long size;
    }
}
