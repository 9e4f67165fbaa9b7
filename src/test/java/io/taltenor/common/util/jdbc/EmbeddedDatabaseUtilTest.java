package io.taltenor.common.util.jdbc;

import static io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.isIPv4Address;
import static io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.isIPv6Address;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class EmbeddedDatabaseUtilTest {

    private static Boolean overlaps(String left, String right) {
        return EmbeddedDatabaseUtil.jsonOverlaps(left.getBytes(), right.getBytes());
    }

    @Test
    void hexAndJsonOverlapsAsMySqlGivesThem() {
        JdbcTemplate sql = new JdbcTemplate(JdbcTestSupport.db());
        assertThat(sql.queryForObject("SELECT HEX(UNHEX('0aff'))", String.class)).isEqualTo("0AFF");
        assertThatThrownBy(() -> EmbeddedDatabaseUtil.unhex("0g")).isInstanceOf(IllegalStateException.class);

        assertThat(overlaps("[4,5,6]", "6")).isTrue();
        assertThat(overlaps("6", "[4,5,6]")).isTrue();
        assertThat(overlaps("[4,5]", "6")).isFalse();
        assertThat(overlaps("[1,2]", "[2,3]")).isTrue();
        assertThat(overlaps("{\"a\":1,\"b\":2}", "{\"b\":2}")).isTrue();
        assertThat(overlaps("{\"a\":1}", "{\"a\":2}")).isFalse();
        assertThat(overlaps("[1]", "{\"a\":1}")).isFalse();
        assertThat(EmbeddedDatabaseUtil.jsonOverlaps(null, "1".getBytes())).isNull();
        assertThatThrownBy(() -> overlaps("", "1")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void ipHelpersTellTheFamiliesApart() {
        assertThat(isIPv4Address("192.0.2.1")).isTrue();
        assertThat(isIPv4Address("::1")).isFalse();
        assertThat(isIPv6Address("2001:db8::1")).isTrue();
        assertThat(isIPv6Address("192.0.2.1")).isFalse();
    }
}
