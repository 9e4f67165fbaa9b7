/*
 * Builds DynamoDBLock objects that share one lazily created lock client, configured from a
 * DynamoDB client supplier, a lock table name, a lease time and heartbeat settings. The client is
 * built on the first getClient call, which also checks that the table exists. Every later call and
 * every lock created afterwards reuse that same client.
 */
package io.taltenor.common.util.cloud.aws.lock;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBLockClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBLockClientOptions;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;

@Slf4j
@RequiredArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class DynamoDBLockFactory {

    /**
     * Volatile so that a thread skipping the synchronized block still sees a fully published
     * client.
     */
    private volatile AmazonDynamoDBLockClient instance;
    @NonNull
    private Supplier<DynamoDbClient> clientProvider;
    @NonNull
    private String lockTableName;
    /**
     * The default lease is ten seconds, renewed every three seconds by the heartbeat when it is
     * enabled.
     */
    private Duration leaseTimeDuration = Duration.ofSeconds(10);
    private boolean heartbeatEnabled = true;
    private Duration heartBeatPeriod = Duration.ofSeconds(3);

    @Builder
    public DynamoDBLockFactory(@NonNull Supplier<DynamoDbClient> clientProvider, @NonNull String lockTableName,
            Duration leaseTimeDuration, boolean heartbeatEnabled, Duration heartBeatPeriod) {
        this.clientProvider = clientProvider;
        this.lockTableName = lockTableName;
        // Keep the default durations when none are given
        this.leaseTimeDuration = leaseTimeDuration != null ? leaseTimeDuration : this.leaseTimeDuration;
        this.heartbeatEnabled = heartbeatEnabled;
        this.heartBeatPeriod = heartBeatPeriod != null ? heartBeatPeriod : this.heartBeatPeriod;
    }

    public AmazonDynamoDBLockClient getClient() {
        if (instance == null) {
            // Locks on the class object, so creation is serialized across all factory instances,
            // not just this one; the second null check stops a thread that waited here from
            // building a second client.
            synchronized (DynamoDBLockFactory.class) {
                if (instance == null) {
                    instance = new AmazonDynamoDBLockClient(
                            AmazonDynamoDBLockClientOptions.builder(clientProvider.get(), lockTableName)
                                    .withTimeUnit(TimeUnit.SECONDS)
                                    .withLeaseDuration(leaseTimeDuration.toSeconds())
                                    .withHeartbeatPeriod(heartBeatPeriod.toSeconds())
                                    .withCreateHeartbeatBackgroundThread(heartbeatEnabled)
                                    .build()
                    );
                    // Runs only when the client is first built, so a missing table shows up the
                    // first time a client is needed.
                    instance.assertLockTableExists();
                }
            }
        }
        return instance;
    }

    /**
     * Locks built here get no additional attributes, so each one sends an empty attribute map when
     * acquiring.
     */
    public DynamoDBLock createLock(@NonNull String name) {
        return DynamoDBLock
                .builder()
                .withLockClient(getClient())
                .withName(name)
                .build();
    }
}
