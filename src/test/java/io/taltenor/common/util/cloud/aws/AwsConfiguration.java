/*
 * Declares AWS SDK v2 clients, one SDK v1 client and the library's templates over them as Spring
 * beans. Each client's endpoint comes from AwsStandin by a service key, through configure or
 * endpoint, together with AwsStandin's region and credentials. Storage works in the single bucket
 * BUCKET.
 */
package io.taltenor.common.util.cloud.aws;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;

import io.taltenor.common.util.cloud.aws.parameterstore.AwsV2ParameterStoreTemplate;
import io.taltenor.common.util.cloud.aws.secretmanager.AwsSecretManagerTemplate;
import io.taltenor.common.util.cloud.aws.secretmanager.AwsV2SecretManagerTemplate;
import io.taltenor.common.util.cloud.aws.storage.AwsV2StorageTemplate;
import io.taltenor.common.util.cloud.parameterstore.ParameterStoreTemplate;
import io.taltenor.common.util.cloud.storage.StorageTemplate;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.ssm.SsmClient;

import static io.taltenor.common.util.cloud.aws.AwsStandin.configure;
import static io.taltenor.common.util.cloud.aws.AwsStandin.endpoint;

/** The AWS beans as a caller's service declares them, pointed at the stand-in. */
@Configuration
public class AwsConfiguration {
    public static final String BUCKET = "standin-bucket";

    @Bean
    DynamoDbClient dynamoDbClient() {
        return configure(DynamoDbClient.builder(), "DYNAMODB").build();
    }

    @Bean
    S3Client s3Client() {
        // the stand-in takes path-style requests with plain (not aws-chunked) bodies
        return configure(S3Client.builder(), "S3")
                .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).chunkedEncodingEnabled(false).build())
                .build();
    }

    @Bean
    StorageTemplate storageTemplate(S3Client s3Client) {
        // The presigner is built on its own and takes no settings from s3Client. Endpoint, region,
        // credentials and path-style access are therefore repeated here, so signed URLs address
        // the same place as the client.
        S3Presigner presigner = S3Presigner.builder().endpointOverride(endpoint("S3")).region(AwsStandin.REGION)
                .credentialsProvider(AwsStandin.CREDENTIALS)
                .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build()).build();
        // The template is built over the client and the presigner and is bound to BUCKET.
        return AwsV2StorageTemplate.builder().client(s3Client).presigner(presigner).bucket(BUCKET).build();
    }

    @Bean
    ParameterStoreTemplate parameterStoreTemplate() {
        // The SSM client is built inline and is not exposed as a bean.
        return new AwsV2ParameterStoreTemplate(configure(SsmClient.builder(), "SSM").build());
    }

    @Bean
    SecretsManagerClient secretsManagerClient() {
        return configure(SecretsManagerClient.builder(), "SECRETS_MANAGER").build();
    }

    @Bean
    AwsV2SecretManagerTemplate awsV2SecretManagerTemplate(SecretsManagerClient secretsManagerClient) {
        // The empty braces make this an anonymous subclass of the template.
        return new AwsV2SecretManagerTemplate(secretsManagerClient) {
        };
    }

    @Bean
    AwsSecretManagerTemplate awsSecretManagerTemplate() {
        // This process-wide system property is set before the v1 client is built, to silence the
        // SDK v1 deprecation notice.
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        // The v1 client is configured by hand: the endpoint URI as a string, the region by its id,
        // and KEY as both the access key and the secret key.
        return new AwsSecretManagerTemplate(AWSSecretsManagerClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(endpoint("SECRETS_MANAGER").toString(), AwsStandin.REGION.id()))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(AwsStandin.KEY, AwsStandin.KEY)))
                .build()) {
        };
    }
}
