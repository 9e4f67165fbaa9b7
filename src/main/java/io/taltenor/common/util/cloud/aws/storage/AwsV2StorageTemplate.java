/*
 * Lists, describes, downloads, uploads and presigns objects in a single S3 bucket through the SDK
 * v2 S3Client and S3Presigner, which are set through the Lombok builder together with the bucket
 * name. Reads turn an SdkClientException into an empty List or Optional with a log line, and
 * writes log it and carry on. Errors returned by the S3 service itself are not
 * SdkClientExceptions, so they reach the caller. Every upload overload builds a PutObjectRequest
 * and passes it to the private put, which checks that a client was set.
 */
package io.taltenor.common.util.cloud.aws.storage;

import io.taltenor.common.util.cloud.storage.StorageTemplate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.util.Assert;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

@Slf4j
@Builder
public class AwsV2StorageTemplate implements StorageTemplate {
    /**
     * Needed only by createSignedUrl. The client is needed by every other method, and the builder
     * leaves any unset field null, which the Assert checks reject with IllegalArgumentException.
     */
    private S3Presigner presigner;
    private S3Client client;
    private String bucket;

    @Override
    public List<StorageObject> listObjects(String prefix) {
        Assert.notNull(client, "Storage template not initialized with a client");
        try {
            final ListObjectsV2Request request = ListObjectsV2Request.builder()
                    .bucket(bucket)
                    .prefix(prefix)
                    .build();
            // One ListObjectsV2 call returns at most 1000 keys, and no continuation token is sent,
            // so the list holds only that first page. A null prefix lists the whole bucket.
            return client.listObjectsV2(request).contents().stream()
                    .map(o -> StorageObject.builder()
                            .bucket(bucket)
                            .name(o.key())
                            .lastModified(o.lastModified())
                            .size(o.size())
                            .build())
                    .collect(Collectors.toList());
        }
        catch (SdkClientException e) {
            log.info("Unable to read storage items with prefix {} in bucket {}", prefix, bucket);
            // A client-side failure gives the same empty list as a prefix with no matches.
            return List.of();
        }
    }

    @Override
    public Optional<StorageObject> getObjectDescription(String name) {
        Assert.notNull(client, "Storage template not initialized with a client");
        // A missing key comes back from the service as an S3Exception, not an SdkClientException,
        // so it reaches the caller rather than giving empty.
        try {
            final HeadObjectRequest request = HeadObjectRequest.builder()
                    .bucket(bucket)
                    .key(name)
                    .build();

            // Takes the lastModified and content length from a HeadObject response, which carries
            // no content to download or close.
            return Optional.ofNullable(client.headObject(request)).map(o ->
                    StorageObject.builder()
                            .bucket(bucket)
                            .name(name)
                            .lastModified(o.lastModified())
                            .size(o.contentLength())
                            .build()
            );
        }
        catch (SdkClientException e) {
            log.warn("Unable to read storage item {} in bucket {}", name, bucket);
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> createSignedUrl(String name, Duration expiryDuration, HttpMethod httpMethod) {
        Assert.notNull(presigner, "Storage template not initialized with a pre-signer");
        try {
            URL url;
            // A null httpMethod throws NullPointerException here. Any method other than GET, PUT
            // or POST throws UnsupportedOperationException, which the catch below does not handle.
            switch (httpMethod.name()) {
                case "GET":
                    url = presigner.presignGetObject(GetObjectPresignRequest.builder()
                            .getObjectRequest(GetObjectRequest.builder()
                                    .bucket(bucket)
                                    .key(name)
                                    .build())
                            .signatureDuration(expiryDuration)
                            .build())
                            .url();
                    break;
                case "PUT":
                // POST is presigned as a PutObject request, so the URL is signed for the PUT
                // method and must be used with PUT.
                case "POST":
                    url = presigner.presignPutObject(PutObjectPresignRequest.builder()
                            .putObjectRequest(PutObjectRequest.builder()
                                    .bucket(bucket)
                                    .key(name)
                                    .build())
                            .signatureDuration(expiryDuration)
                            .build())
                            .url();
                    break;
                default:
                    throw new UnsupportedOperationException("Invalid method, only PUT/POST/GET are supported.");
            }

            return Optional.ofNullable(url).map(URL::toExternalForm);
        }
        catch (SdkClientException e) {
            log.warn("Unable to read storage item {} in bucket {}", name, bucket);
            return Optional.empty();
        }
    }

    @Override
    public <T> Optional<T> getAsObject(String name, Function<InputStream, T> converter) {
        // The converter receives the open download stream and decides whether to close it;
        // getAsString's converter closes it through try-with-resources.
        return getAsInputStream(name).map(converter);
    }

    @Override
    public Optional<String> getAsString(String name) {
        // Line endings are normalised and the final newline is dropped, e.g. "a\r\nb\n" becomes
        // "a\nb". The reader decodes UTF-8, as the puts write, and closes the download stream.
        return getAsObject(name, inputStream -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining("\n"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public Optional<InputStream> getAsInputStream(String name) {
        try {
            GetObjectRequest request = GetObjectRequest.builder()
                    .bucket(bucket)
                    .key(name)
                    .build();
            // The stream returned by toInputStream holds the HTTP connection until it is closed,
            // so whoever receives it must close it.
            return Optional.of(client.getObject(request, ResponseTransformer.toInputStream()));
        }
        catch (SdkClientException e) {
            log.warn("Unable to read object {} to S3 bucket {}", name, bucket, e);
            return Optional.empty();
        }

    }

    @Override
    public void put(String name, String contentType, ByteBuffer byteBuffer) {
        // The declared length is the buffer's capacity. For the String overload, whose wrapped
        // array fills the whole buffer, that is exactly its UTF-8 byte count, e.g. "héllo" gives
        // 6.
        final PutObjectRequest request = PutObjectRequest.builder()
                .bucket(bucket)
                .key(name)
                .contentEncoding(StandardCharsets.UTF_8.name())
                .contentType(contentType)
                .contentLength((long) byteBuffer.capacity())
                .build();
        put(request, RequestBody.fromByteBuffer(byteBuffer));
    }

    @Override
    public void put(String name, String contentType, String input) {
        try {
            // Encodes the string as UTF-8 bytes, matching the charset that getAsString decodes
            // with.
            put(name, contentType, ByteBuffer.wrap(input.getBytes(StandardCharsets.UTF_8)));
        }
        catch (SdkClientException e) {
            log.warn("Unable to read object {} to S3 bucket {}", name, bucket, e);
        }
    }

    @Override
    public void put(String name, String contentType, File file) {
        final PutObjectRequest request = PutObjectRequest.builder()
                .bucket(bucket)
                .key(name)
                .contentEncoding(StandardCharsets.UTF_8.name())
                .contentType(contentType)
                .contentLength(file.length())
                .build();
        put(request, RequestBody.fromFile(file));
    }

    @Override
    public void put(String name, String contentType, InputStream inputStream, long contentLength) {
        final PutObjectRequest request = PutObjectRequest.builder()
                .bucket(bucket)
                .key(name)
                .contentEncoding(StandardCharsets.UTF_8.name())
                .contentType(contentType)
                .contentLength(contentLength)
                .build();
        // The stream must supply at least contentLength bytes, as that length is declared in the
        // request and passed to the body.
        put(request, RequestBody.fromInputStream(inputStream, contentLength));
    }

    private void put(PutObjectRequest request, RequestBody requestBody) {
        // Client-side failures are logged and swallowed, so callers get no signal that a write
        // failed; service errors still propagate.
        Assert.notNull(client, "Storage template not initialized with a client");
        try {
            client.putObject(request, requestBody);
        }
        catch (SdkClientException e) {
            log.warn("Unable to write object {} to S3 bucket {}", request.key(), bucket, e);
        }
    }
}
