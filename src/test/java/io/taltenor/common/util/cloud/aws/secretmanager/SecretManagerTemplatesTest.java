/*
 * Integration tests that run the same checks against both secret manager templates,
 * AwsSecretManagerTemplate and AwsV2SecretManagerTemplate, through the shared
 * SecretManagerTemplate interface and the Secrets Manager endpoint of AwsStandin. The first covers
 * create, duplicate create, JSON and raw reads, versioning on update, and deletion; the second
 * writes a binary secret with the SDK client and checks that each template returns only its bytes.
 */
package io.taltenor.common.util.cloud.aws.secretmanager;

import io.taltenor.common.util.cloud.aws.AwsConfiguration;
import io.taltenor.common.util.cloud.aws.AwsStandin;
import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(AwsStandin.class)
@SpringJUnitConfig(AwsConfiguration.class)
class SecretManagerTemplatesTest {

    @Autowired
    AwsSecretManagerTemplate sdkV1;
    @Autowired
    AwsV2SecretManagerTemplate sdkV2;
    @Autowired
    SecretsManagerClient client;

    @Test
    void bothTemplatesCreateReadVersionAndDeleteSecrets() {
        for (SecretManagerTemplate secrets : List.of(sdkV1, sdkV2)) {
            // A fresh UUID name per template keeps the two passes from meeting the same secret.
            String name = "standin-" + UUID.randomUUID();
            var arn = secrets.createSecret(name, Map.of("user", "ann"));
            assertThat(arn).isPresent().isEqualTo(secrets.getResourceName(name));
            assertThat(secrets.createSecret(name, Map.of("user", "other"))).isEmpty();
            assertThat(secrets.getSecret(name)).contains(Map.of("user", "ann"));
            assertThat(secrets.getRawSecretString(name)).contains("{\"user\":\"ann\"}");
            // a string secret has no binary value
            assertThat(secrets.getRawSecretBinary(name)).isEmpty();

            // The version id before the update is kept so the old value can be read by version
            // afterwards.
            String firstVersion = secrets.getCurrentVersion(name).orElseThrow();
            assertThat(secrets.updateSecret(name, Map.of("user", "bob"))).isEqualTo(arn);
            assertThat(secrets.getCurrentVersion(name)).isPresent().get().isNotEqualTo(firstVersion);
            assertThat(secrets.getSecret(name)).contains(Map.of("user", "bob"));
            assertThat(secrets.getSecret(name, firstVersion)).contains(Map.of("user", "ann"));

            secrets.deleteSecret(name);
            // After deletion reads give empty and update refuses the name instead of recreating
            // it.
            assertThat(secrets.getSecret(name)).isEmpty();
            assertThat(secrets.updateSecret(name, Map.of("user", "bob"))).isEmpty();
        }
    }

    @Test
    void binarySecretHasNoStringValue() {
        String name = "standin-binary-" + UUID.randomUUID();
        // The secret is created through the SDK client so that it holds only bytes and no string.
        client.createSecret(b -> b.name(name).secretBinary(SdkBytes.fromUtf8String("raw")));
        for (SecretManagerTemplate secrets : List.of(sdkV1, sdkV2)) {
            assertThat(secrets.getRawSecretBinary(name)).contains(ByteBuffer.wrap("raw".getBytes()));
            assertThat(secrets.getRawSecretString(name)).isEmpty();
            assertThat(secrets.getSecret(name)).isEmpty();
        }
    }
}
