/*
 * JUnit extension that makes sure a local AWS stub server answers on the DynamoDB, S3, SSM and
 * Secrets Manager ports before a test class runs, and points SDK v2 builders at it with a fixed
 * region and static credentials. The process handle is a static field, so all test classes in one
 * JVM share one server; when this extension started it, close stops it at the end of the run.
 */
package io.taltenor.common.util.cloud.aws;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import software.amazon.awssdk.regions.Region;

/**
 * Starts the AWS stand-in (stubs/aws-standin.js) when it is not listening yet, and stops it after
 * the test run. Endpoints come from the setting AWS_ENDPOINT_URL_&lt;SERVICE&gt; (system property or
 * environment variable), by default on loopback.
 */
public class AwsStandin implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {
    public static final Region REGION = Region.US_EAST_1;
    public static final String KEY = "standin";
    public static final StaticCredentialsProvider CREDENTIALS = StaticCredentialsProvider.create(AwsBasicCredentials.create(KEY, KEY));
    private static final Map<String, Integer> PORTS = Map.of("DYNAMODB", 4567, "S3", 4568, "SSM", 4583, "SECRETS_MANAGER", 4584);
    private static Process process;

    public static URI endpoint(String service) {
        String name = "AWS_ENDPOINT_URL_" + service;
        // A system property wins over an environment variable of the same name; with neither set,
        // endpoint("S3") is the loopback URL on port 4568.
        return URI.create(System.getProperty(name, System.getenv().getOrDefault(name, "http://127.0.0.1:" + PORTS.get(service))));
    }

    /** Points an SDK v2 client builder at the stand-in, with dummy credentials and a fixed region. */
    public static <B extends AwsClientBuilder<B, ?>> B configure(B builder, String service) {
        return builder.endpointOverride(endpoint(service)).region(REGION).credentialsProvider(CREDENTIALS);
    }

    @Override
    public synchronized void beforeAll(ExtensionContext context) throws Exception {
        // A server already listening on every port, for instance one started outside the tests, is
        // reused and, since nothing is registered, never stopped.
        if (process != null || PORTS.keySet().stream().allMatch(AwsStandin::listening)) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/aws-standin.js")
                .redirectErrorStream(true).redirectOutput(new File("target/aws-standin.log"));
        // Hands each resolved port to the script, so overridden ports match; SECRETS_MANAGER
        // becomes STANDIN_SECRETSMANAGER_PORT.
        PORTS.keySet().forEach(service -> builder.environment()
                .put("STANDIN_" + service.replace("_", "") + "_PORT", String.valueOf(endpoint(service).getPort())));
        process = builder.start();
        // Registering in the root context's global store makes JUnit call close when the root
        // context closes at the end of the run.
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(AwsStandin.class, this);
        long deadline = System.currentTimeMillis() + 30_000;
        while (!PORTS.keySet().stream().allMatch(AwsStandin::listening)) {
            // Fails fast if the process exited, else waits up to 30 seconds, polling every 100 ms.
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("AWS stand-in did not start (npm ci --prefix stubs?), see target/aws-standin.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening(String service) {
        URI uri = endpoint(service);
        try (Socket ignored = new Socket(uri.getHost(), uri.getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public synchronized void close() {
        process.destroy();
        process = null;
    }
}
