/*
 * Integration test of the StorageTemplate from AwsConfiguration against the S3 endpoint of
 * AwsStandin, in the bucket named by AwsConfiguration.BUCKET. It writes one object from each kind
 * of source, a String, a ByteBuffer, a File and a sized InputStream, under a fresh prefix, then
 * checks listing, descriptions, and reads as text and through a stream function. Finally it
 * fetches a signed GET URL with a plain HTTP client, expecting status 200 and the stored body.
 */
package io.taltenor.common.util.cloud.aws.storage;

import io.taltenor.common.util.cloud.aws.AwsConfiguration;
import io.taltenor.common.util.cloud.aws.AwsStandin;
import io.taltenor.common.util.cloud.storage.StorageTemplate;
import io.taltenor.common.util.cloud.storage.StorageTemplate.StorageObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketAlreadyExistsException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

@ExtendWith(AwsStandin.class)
@SpringJUnitConfig(AwsConfiguration.class)
class AwsV2StorageTemplateTest {

    @Autowired
    StorageTemplate storage;
    @Autowired
    S3Client s3;

    @Test
    void putsListsReadsAndSignsObjects(@TempDir Path dir) throws Exception {
        try {
            s3.createBucket(b -> b.bucket(AwsConfiguration.BUCKET));
        } catch (BucketAlreadyExistsException e) {
            // the stand-in was already running
        }
        // A random prefix per run keeps listings free of objects left by earlier runs in the same
        // bucket.
        String prefix = "run-" + UUID.randomUUID() + "/";
        Path file = Files.writeString(dir.resolve("c.txt"), "from a file\nline 2\n");

        storage.put(prefix + "a.txt", "text/plain", "hello");
        storage.put(prefix + "b.bin", "application/octet-stream", ByteBuffer.wrap(new byte[] {1, 2, 3}));
        storage.put(prefix + "c.txt", "text/plain", file.toFile());
        // The stream form takes the length, here 2 bytes for {}.
        storage.put(prefix + "d/e.json", "application/json", new ByteArrayInputStream("{}".getBytes()), 2);

        // Sizes follow from the contents: hello is 5 bytes, the array 3, the file 19 (12 for the
        // first line with its newline, 7 for the second), the JSON 2.
        assertThat(storage.listObjects(prefix)).extracting(StorageObject::getName, StorageObject::getSize)
                .containsExactlyInAnyOrder(tuple(prefix + "a.txt", 5L), tuple(prefix + "b.bin", 3L),
                        tuple(prefix + "c.txt", 19L), tuple(prefix + "d/e.json", 2L));
        // Listing by a deeper prefix returns just the object under it.
        assertThat(storage.listObjects(prefix + "d/")).hasSize(1);
        assertThat(storage.getObjectDescription(prefix + "a.txt")).hasValueSatisfying(o -> {
            assertThat(o.getSize()).isEqualTo(5L);
            assertThat(o.getLastModified()).isNotNull();
        });
        // each description gives its connection back to the client's pool of 50
        IntStream.range(0, 60).forEach(i -> assertThat(storage.getObjectDescription(prefix + "b.bin")).isPresent());
        // The expected text has no final newline, so getAsString drops the file's trailing one.
        assertThat(storage.getAsString(prefix + "c.txt")).contains("from a file\nline 2");
        assertThat(storage.getAsObject(prefix + "b.bin", in -> {
            try (in) {
                return in.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        })).contains(new byte[] {1, 2, 3});

        String url = storage.createSignedUrl(prefix + "a.txt", Duration.ofMinutes(5), HttpMethod.GET).orElseThrow();
        HttpResponse<String> response = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).isEqualTo("hello");
    }
}
