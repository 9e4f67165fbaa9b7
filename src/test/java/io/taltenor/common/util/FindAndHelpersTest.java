/*
 * Checks that Find.isEmpty ignores static fields, treats an empty Optional, an empty list or an
 * empty nested criteria as empty, and sees a value set deep in the nesting. Also checks that
 * Helpers.randomItem rejects an empty list.
 */
package io.taltenor.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FindAndHelpersTest {

    static class Criteria implements Find<Criteria> {
        /**
         * A static, non-null logger that must not make the criteria count as set.
         */
        private static final Logger log = LoggerFactory.getLogger(Criteria.class);
        private Optional<String> name = Optional.empty();
        private List<String> tags = List.of();
        Criteria nested;
    }

    @Test
    void findIsEmptySkipsStaticFieldsAndRecursesIntoNestedFinds() {
        Criteria criteria = new Criteria();
        assertThat(criteria.isEmpty()).isTrue();
        criteria.nested = new Criteria();
        assertThat(Find.isEmpty.test(criteria)).isTrue();
        criteria.nested.tags = List.of("x");
        assertThat(criteria.isEmpty()).isFalse();
        assertThat(Find.isEmpty.test(Map.of())).isTrue();
        // An empty map counts as empty, but an empty string does not.
        assertThat(Find.isEmpty.test("")).isFalse();
    }

    @Test
    void randomItemPicksFromTheListAndRejectsAnEmptyOne() {
        assertThat(Helpers.randomItem(List.of("a", "b"))).isIn("a", "b");
        assertThatThrownBy(() -> Helpers.randomItem(List.of())).isInstanceOf(IllegalArgumentException.class);
    }
}
