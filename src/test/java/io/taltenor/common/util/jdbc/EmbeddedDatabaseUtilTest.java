/*
 * Tests the MySQL-style helpers that EmbeddedDatabaseUtil adds to the embedded database: HEX/UNHEX
 * and JSON overlap, IP literal checks, and named locks. Named locks are shown to be freed when the
 * holding connection closes. A last test checks that RepositoryUtil's where clause forms runnable
 * SQL even with no parameters.
 */
package io.taltenor.common.util.jdbc;

import static io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.isIPv4Address;
import static io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.isIPv6Address;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class EmbeddedDatabaseUtilTest {

    /**
     * Both JSON texts are turned into bytes, because jsonOverlaps takes raw bytes and returns a
     * Boolean that may be null.
     */
    private static Boolean overlaps(String left, String right) {
        return EmbeddedDatabaseUtil.jsonOverlaps(left.getBytes(), right.getBytes());
    }

    @Test
    void hexAndJsonOverlapsAsMySqlGivesThem() {
        JdbcTemplate sql = new JdbcTemplate(JdbcTestSupport.db());
        // UNHEX then HEX round-trips the bytes, and HEX prints upper-case digits.
        assertThat(sql.queryForObject("SELECT HEX(UNHEX('0aff'))", String.class)).isEqualTo("0AFF");
        // 'g' is not a hex digit, so unhex fails with IllegalStateException.
        assertThatThrownBy(() -> EmbeddedDatabaseUtil.unhex("0g")).isInstanceOf(IllegalStateException.class);

        // A scalar overlaps an array that contains it, in either argument order.
        assertThat(overlaps("[4,5,6]", "6")).isTrue();
        assertThat(overlaps("6", "[4,5,6]")).isTrue();
        assertThat(overlaps("[4,5]", "6")).isFalse();
        assertThat(overlaps("[1,2]", "[2,3]")).isTrue();
        // Objects overlap when they share a key with an equal value, here "b":2; the same key with
        // a different value, as in the next line, does not count.
        assertThat(overlaps("{\"a\":1,\"b\":2}", "{\"b\":2}")).isTrue();
        assertThat(overlaps("{\"a\":1}", "{\"a\":2}")).isFalse();
        // An array and an object never overlap, even with a common value.
        assertThat(overlaps("[1]", "{\"a\":1}")).isFalse();
        // A null argument gives null rather than false, following SQL null handling.
        assertThat(EmbeddedDatabaseUtil.jsonOverlaps(null, "1".getBytes())).isNull();
        // Empty text is not valid JSON, so it is rejected with IllegalArgumentException.
        assertThatThrownBy(() -> overlaps("", "1")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void ipHelpersTellTheFamiliesApart() {
        assertThat(isIPv4Address("192.0.2.1")).isTrue();
        assertThat(isIPv4Address("::1")).isFalse();
        assertThat(isIPv6Address("2001:db8::1")).isTrue();
        assertThat(isIPv6Address("192.0.2.1")).isFalse();
        // Host names fall into neither family.
        assertThat(isIPv4Address("localhost")).isFalse();
        assertThat(isIPv6Address("localhost")).isFalse();
    }

    @Test
    void namedLockOfAClosedConnectionIsFreeAgain() throws Exception {
        DataSource db = JdbcTestSupport.db();
        try (Connection holder = db.getConnection()) {
            // A timeout of 0 does not wait, and 1 means the lock was taken. Closing holder at the
            // end of the block must free it, or the second attempt would return something other
            // than 1.
            assertThat(EmbeddedDatabaseUtil.getLock(holder, "closed-holder", 0)).isEqualTo(1);
        }
        try (Connection next = db.getConnection()) {
            assertThat(EmbeddedDatabaseUtil.getLock(next, "closed-holder", 0)).isEqualTo(1);
        }
    }

    @Test
    void whereClauseWithNoMatchingParameterRunsAsNoCondition() {
        JdbcTemplate sql = new JdbcTemplate(JdbcTestSupport.db());
        // The parameter map is empty. The test only checks that the produced clause runs and
        // matches no rows.
        String where = RepositoryUtil.sqlWhereClause(Widget.class, RepositoryUtil.createColumnMaps(List.of(Widget.class)), Map.of(), null);
        assertThat(sql.queryForList("SELECT name FROM Widget" + where)).isEmpty();
    }

    /**
     * This record gives RepositoryUtil a class named Widget with a single name component.
     */
    record Widget(String name) {}
}
