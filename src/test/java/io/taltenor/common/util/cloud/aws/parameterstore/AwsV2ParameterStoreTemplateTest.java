/*
 * Integration tests of the ParameterStoreTemplate from AwsConfiguration against the SSM endpoint
 * of AwsStandin, each on a parameter path with a random UUID. The first walks the lifecycle:
 * create with tags returns the ARN, typed and map reads parse the stored JSON, update replaces it
 * with plain text, a repeated delete is silent, and update on a missing name creates it again. The
 * second builds a separate AwsV2ParameterStoreTemplate whose client rejects every GetParameter
 * call, to show that deletion still works when reads fail.
 */
package io.taltenor.common.util.cloud.aws.parameterstore;

import com.fasterxml.jackson.core.type.TypeReference;

import io.taltenor.common.util.cloud.aws.AwsConfiguration;
import io.taltenor.common.util.cloud.aws.AwsStandin;
import io.taltenor.common.util.cloud.parameterstore.ParameterStoreTemplate;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.GetParameterRequest;
import software.amazon.awssdk.services.ssm.model.SsmException;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(AwsStandin.class)
@SpringJUnitConfig(AwsConfiguration.class)
class AwsV2ParameterStoreTemplateTest {

    record Settings(String url, Instant since) {
    }

    @Autowired
    ParameterStoreTemplate parameterStore;

    @Test
    void createsReadsUpdatesAndDeletesParameters() {
        String name = "/standin/" + UUID.randomUUID();
        var settings = new Settings("http://example.test", Instant.parse("2024-01-01T00:00:00Z"));

        var arn = parameterStore.createParameter(name, settings, true, Map.of("team", "core"));
        // getResourceName must give the same ARN that create returned, looked up by name alone.
        assertThat(arn).isPresent().isEqualTo(parameterStore.getResourceName(name));
        assertThat(arn.get()).startsWith("arn:aws:ssm:").endsWith(name);
        assertThat(parameterStore.getParameter(name, new TypeReference<Settings>() {
        })).contains(settings);
        assertThat(parameterStore.getParameter(name)).hasValueSatisfying(map -> assertThat(map).containsEntry("url", "http://example.test"));
        // create refuses an existing name and keeps the stored value
        assertThat(parameterStore.createParameter(name, "other", false)).isEmpty();

        assertThat(parameterStore.updateParameter(name, "plain text", false)).isEqualTo(arn);
        assertThat(parameterStore.getRawParameter(name)).contains("plain text");
        assertThat(parameterStore.getParameter(name, new TypeReference<String>() {
        })).contains("plain text");
        // a value that is not JSON gives empty when parsed
        assertThat(parameterStore.getParameter(name)).isEmpty();

        parameterStore.deleteParameter(name);
        // A second delete of a name that is already gone must not throw.
        parameterStore.deleteParameter(name);
        assertThat(parameterStore.getRawParameter(name)).isEmpty();
        assertThat(parameterStore.getResourceName(name)).isEmpty();
        // Update on a name that no longer exists still succeeds and creates the parameter, as the
        // read after it shows.
        assertThat(parameterStore.updateParameter(name, Map.of("a", 1), false)).isPresent();
        // Map.of("a", 1) equals the parsed map only if the number comes back as an Integer.
        assertThat(parameterStore.getParameter(name)).contains(Map.of("a", 1));
    }

    @Test
    void deleteRemovesAParameterThatCannotBeRead() {
        String name = "/standin/" + UUID.randomUUID();
        parameterStore.createParameter(name, "value", true);
        // a caller allowed to delete parameters but not to read them
        ExecutionInterceptor noReads = new ExecutionInterceptor() {
            @Override
            public void beforeExecution(Context.BeforeExecution context, ExecutionAttributes attributes) {
                // Only GetParameterRequest is refused, with an SsmException carrying the
                // AccessDeniedException error code; other calls pass through.
                if (context.request() instanceof GetParameterRequest) {
                    throw SsmException.builder().statusCode(400).message("not authorized")
                            .awsErrorDetails(AwsErrorDetails.builder().errorCode("AccessDeniedException").build()).build();
                }
            }
        };
        // The client gets the same endpoint, region and credentials as the injected one, plus the
        // interceptor.
        var deleteOnly = new AwsV2ParameterStoreTemplate(AwsStandin.configure(SsmClient.builder(), "SSM")
                .overrideConfiguration(o -> o.addExecutionInterceptor(noReads)).build(), 1);

        deleteOnly.deleteParameter(name);
        // Checked through the injected template, which can still read.
        assertThat(parameterStore.getRawParameter(name)).isEmpty();
    }
}
