/*
 * Integration test of DynamoDBLockFactory against the AwsStandin DynamoDB endpoint, with a fresh
 * lock table whose hash key is the string attribute key. Two factories share one client but act as
 * separate holders of the lock named job. Two latches fix the order: the first holder signals once
 * it holds the lock and keeps it until the main thread releases it, so the second holder's
 * non-blocking attempt is made while the lock is held.
 */
package io.taltenor.common.util.cloud.aws.lock;

import io.taltenor.common.util.cloud.aws.AwsConfiguration;
import io.taltenor.common.util.cloud.aws.AwsStandin;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

@ExtendWith(AwsStandin.class)
@SpringJUnitConfig(AwsConfiguration.class)
class DynamoDBLockFactoryTest {

    @Autowired
    DynamoDbClient dynamoDb;

    @Test
    void secondHolderIsKeptOutWhileTheFirstHoldsTheLock() throws Exception {
        // A random table name keeps runs apart when the server outlives a run.
        String table = "locks-" + UUID.randomUUID();
        dynamoDb.createTable(b -> b.tableName(table)
                .keySchema(k -> k.attributeName("key").keyType(KeyType.HASH))
                .attributeDefinitions(a -> a.attributeName("key").attributeType(ScalarAttributeType.S))
                .provisionedThroughput(t -> t.readCapacityUnits(1L).writeCapacityUnits(1L)));
        // two service instances, each with its own factory and lock client
        var node1 = DynamoDBLockFactory.builder().clientProvider(() -> dynamoDb).lockTableName(table).build();
        var node2 = DynamoDBLockFactory.builder().clientProvider(() -> dynamoDb).lockTableName(table).build();
        var held = new CountDownLatch(1);
        var release = new CountDownLatch(1);

        // Runs on the common pool so doWithLock can block in this holder while the main thread
        // tests the other one.
        var first = CompletableFuture.supplyAsync(() -> node1.createLock("job").doWithLock(() -> {
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Wrapping the interrupt keeps the checked exception out of the supplier.
                throw new IllegalStateException(e);
            }
            return "first";
        }));
        held.await();
        // Empty shows the non-blocking call skipped the supplier rather than waiting.
        assertThat(node2.createLock("job").doWithLockNonBlocking(() -> "second")).isEmpty();
        release.countDown();
        // first.get() waits until the first holder's doWithLock has returned, before node2 tries
        // again.
        assertThat(first.get()).contains("first");
        assertThat(node2.createLock("job").doWithLockNonBlocking(() -> "second")).contains("second");

        // a failing supplier releases the lock too
        assertThatIllegalStateException().isThrownBy(() -> node1.createLock("job").doWithLock(() -> {
            throw new IllegalStateException("work failed");
        }));
        assertThat(node2.createLock("job").doWithLockNonBlocking(() -> "again")).contains("again");
    }
}
