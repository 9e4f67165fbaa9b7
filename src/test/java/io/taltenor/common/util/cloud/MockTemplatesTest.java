/*
 * Walks each mock template through create, read, update and delete, using the calls a caller makes
 * through the interface. Parameters and secrets are stored as JSON and read back either as objects
 * or as raw text.
 */
package io.taltenor.common.util.cloud;

import com.fasterxml.jackson.core.type.TypeReference;

import io.taltenor.common.util.cloud.parameterstore.MockParameterStoreTemplate;
import io.taltenor.common.util.cloud.parameterstore.ParameterStoreTemplate;
import io.taltenor.common.util.cloud.secretmanager.MockSecretManagerTemplate;
import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;
import io.taltenor.common.util.cloud.storage.MockStorageTemplate;
import io.taltenor.common.util.cloud.storage.StorageTemplate;
import io.taltenor.common.util.cloud.storage.StorageTemplate.StorageObject;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

/** The in-memory templates that callers use in their own tests keep the interfaces' contracts. */
class MockTemplatesTest {

    @Test
    void mockTemplatesKeepTheContracts() {
        ParameterStoreTemplate parameters = new MockParameterStoreTemplate();
        // create returns the name it stored.
        assertThat(parameters.createParameter("db", Map.of("port", 5432), true, Map.of("team", "core"))).contains("db");
        // A second create under an existing name throws IllegalArgumentException.
        assertThatIllegalArgumentException().isThrownBy(() -> parameters.createParameter("db", "again", false));
        assertThat(parameters.getParameter("db")).contains(Map.of("port", 5432));
        assertThat(parameters.getResourceName("db")).isPresent();
        assertThat(parameters.updateParameter("db", List.of(1, 2), false)).contains("db");
        // An update may change the value's shape; the TypeReference reads the list back as
        // List<Integer>.
        assertThat(parameters.getParameter("db", new TypeReference<List<Integer>>() {
        })).contains(List.of(1, 2));
        // The raw value is the compact JSON text of the stored list.
        assertThat(parameters.getRawParameter("db")).contains("[1,2]");
        parameters.deleteParameter("db");
        // Deleting a parameter that is already gone is expected not to throw.
        parameters.deleteParameter("db");
        assertThat(parameters.getRawParameter("db")).isEmpty();
        assertThat(parameters.getResourceName("db")).isEmpty();

        SecretManagerTemplate secrets = new MockSecretManagerTemplate();
        assertThat(secrets.createSecret("login", Map.of("user", "ann"))).contains("login");
        assertThat(secrets.getSecret("login")).contains(Map.of("user", "ann"));
        assertThat(secrets.updateSecret("login", Map.of("user", "bob"))).contains("login");
        assertThat(secrets.getRawSecretString("login")).contains("{\"user\":\"bob\"}");
        // The mock reports no current version for a secret.
        assertThat(secrets.getCurrentVersion("login")).isEmpty();
        secrets.deleteSecret("login");
        assertThat(secrets.getSecret("login")).isEmpty();
        assertThat(secrets.getRawSecretBinary("login")).isEmpty();

        StorageTemplate storage = new MockStorageTemplate();
        storage.put("docs/a.txt", "text/plain", "hello");
        // The length 5 is the byte count of x, CR, LF, y, LF.
        storage.put("docs/b.txt", "text/plain", new ByteArrayInputStream("x\r\ny\n".getBytes()), 5);
        storage.put("other/c.txt", "text/plain", ByteBuffer.wrap("c".getBytes()));
        // Only names starting with docs/ are listed, and their order is not checked.
        assertThat(storage.listObjects("docs/")).extracting(StorageObject::getName)
                .containsExactlyInAnyOrder("docs/a.txt", "docs/b.txt");
        assertThat(storage.getObjectDescription("other/c.txt")).map(StorageObject::getName).contains("other/c.txt");
        // getAsString reads the five bytes back as "x\ny": the CRLF becomes a newline and the
        // trailing newline is gone.
        assertThat(storage.getAsString("docs/b.txt")).contains("x\ny");
        assertThat(storage.getAsString("missing")).isEmpty();
        // Only the presence of a signed URL is checked, not its form.
        assertThat(storage.createSignedUrl("docs/a.txt", Duration.ofMinutes(1), HttpMethod.GET)).isPresent();
    }
}
