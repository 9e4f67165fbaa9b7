/*
 * Integration test of BaseRepository against the DynamoDB endpoint of AwsStandin, on a table whose
 * hash key is the string attribute id. It recreates the table, writes Order records with a nested
 * Customer, a list and an Instant, and checks every read path: by key, full scan, scan with a
 * Condition map, scan with a filter expression, and query. It then deletes an item and adds large
 * items so that scans must follow more than one page.
 */
package io.taltenor.common.util.cloud.aws.dynamodb;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.cloud.aws.AwsConfiguration;
import io.taltenor.common.util.cloud.aws.AwsStandin;
import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Key;
import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Table;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ComparisonOperator;
import software.amazon.awssdk.services.dynamodb.model.Condition;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(AwsStandin.class)
@SpringJUnitConfig(AwsConfiguration.class)
class BaseRepositoryTest {

    /**
     * The table name must match the one the test drops and creates.
     */
    @Table("standin_orders")
    record Order(@Key String id, Customer customer, List<String> tags, int quantity, Instant placedAt) {
    }

    record Customer(String name, Boolean vip) {
    }

    @Autowired
    DynamoDbClient dynamoDb;

    @Test
    void savesReadsFiltersAndDeletesEntities() {
        // Dropping first gives each run an empty table, since the server may survive across runs.
        try {
            dynamoDb.deleteTable(b -> b.tableName("standin_orders"));
        } catch (ResourceNotFoundException e) {
            // first run against this stand-in
        }
        dynamoDb.createTable(b -> b.tableName("standin_orders")
                .keySchema(k -> k.attributeName("id").keyType(KeyType.HASH))
                .attributeDefinitions(a -> a.attributeName("id").attributeType(ScalarAttributeType.S))
                .provisionedThroughput(t -> t.readCapacityUnits(1L).writeCapacityUnits(1L)));
        // findAndRegisterModules picks up Jackson modules on the classpath, which mapping the
        // Instant field needs; the supplier always returns the injected client.
        var repository = new BaseRepository<Order, String>(() -> dynamoDb, Order.class, new ObjectMapper().findAndRegisterModules());

        var first = new Order("o-1", new Customer("Ann", true), List.of("a", "b"), 3, Instant.parse("2024-05-01T10:15:30.123Z"));
        // A null vip and an empty tags list must survive the round trip, because reads are
        // compared with equals.
        var second = new Order("o-2", new Customer("Bob", null), List.of(), 1, Instant.parse("2024-05-02T00:00:00Z"));
        assertThat(repository.save(first)).isEqualTo(first);
        repository.save(second);

        assertThat(repository.getByKey("o-2")).contains(second);
        assertThat(repository.getByKey("missing")).isEmpty();
        assertThat(repository.getAll()).containsExactlyInAnyOrder(first, second);
        assertThat(repository.getAll(Map.of("quantity", Condition.builder().comparisonOperator(ComparisonOperator.GT)
                .attributeValueList(AttributeValue.fromN("2")).build()))).containsExactly(first);
        // The #n placeholder maps to the attribute name, so the filter reads customer.name = Bob.
        assertThat(repository.getAll("customer.#n = :n", Map.of("#n", "name"), Map.of(":n", AttributeValue.fromS("Bob"))))
                .containsExactly(second);
        assertThat(repository.find(repository.queryRequestBuilder().keyConditionExpression("id = :id")
                .expressionAttributeValues(Map.of(":id", AttributeValue.fromS("o-1"))).build())).containsExactly(first);

        repository.delete("o-1");
        // Deleting a key that does not exist must not throw.
        repository.delete("missing");
        assertThat(repository.getAll()).containsExactly(second);

        // five items of 300 KB: more than the 1 MB one scan page holds
        String large = "x".repeat(300_000);
        IntStream.range(0, 5).forEach(i -> repository.save(new Order("large-" + i, new Customer("Cy", false), List.of(large), 1, Instant.EPOCH)));
        // Six ids: the five large items plus the second order left after the delete; fewer would
        // mean the scan stopped at its first page.
        assertThat(repository.getAll()).extracting(Order::id).hasSize(6);
        assertThat(repository.getAll("customer.#n = :n", Map.of("#n", "name"), Map.of(":n", AttributeValue.fromS("Cy"))))
                .extracting(Order::id).hasSize(5);
    }
}
