/*
 * RangeConverter is registered on a formatting conversion service, and strings are converted into
 * Range<Integer> fields of Query. The target field's TypeDescriptor exposes both the element type
 * and the @RangeConverter.Formal annotation to the converter. Tests then cover how RangeUtil
 * merges ranges and how SemverParser splits a version string into its parts.
 */
package io.taltenor.common.util.jdbc.sql;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.common.collect.Range;

import io.taltenor.common.util.RangeUtil;
import io.taltenor.common.util.SemverParser;
import io.taltenor.common.util.converter.RangeConverter;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.format.FormatterRegistry;
import org.springframework.format.support.DefaultFormattingConversionService;

class RangeTextTest {

    /**
     * These fields exist only to give conversion targets; formal takes the bracket form only, so a
     * bare "5" fails for it.
     */
    static class Query {
        Range<Integer> age;
        @RangeConverter.Formal
        Range<Integer> formal;
    }

    final DefaultFormattingConversionService conversion = new DefaultFormattingConversionService();

    /**
     * Building the TypeDescriptor from the Field keeps its generic type and annotations, which a
     * descriptor made from Range.class alone would lose.
     */
    Object convert(String field, String text) throws NoSuchFieldException {
        return conversion.convert(text, TypeDescriptor.valueOf(String.class), new TypeDescriptor(Query.class.getDeclaredField(field)));
    }

    @Test
    void rangeTextConvertsToGuavaRanges() throws Exception {
        // as a WebMvcConfigurer.addFormatters(FormatterRegistry) registers it
        conversion.addConverter(new RangeConverter((FormatterRegistry) conversion));
        // Both "--" and ".." separate the bounds, and "(9--2)" gives open(2, 9), so reversed
        // bounds are put in order. A missing bound means unbounded, and "[3..3)" is the empty
        // range at 3. "%3E=5" is the URL-encoded form of ">=5", surrounding spaces are trimmed,
        // and "!" means not equal.
        Map<String, Range<Integer>> accepted = Map.ofEntries(
                Map.entry("[1--5)", Range.closedOpen(1, 5)), Map.entry("(1..5]", Range.openClosed(1, 5)),
                Map.entry("[-5---1]", Range.closed(-5, -1)), Map.entry("(9--2)", Range.open(2, 9)),
                Map.entry("[3--3]", Range.singleton(3)), Map.entry("[3..3)", RangeUtil.createEmptyRange(3)),
                Map.entry("[--5]", Range.atMost(5)), Map.entry("(2--]", Range.greaterThan(2)), Map.entry("[--]", Range.all()),
                Map.entry("<5", Range.lessThan(5)), Map.entry("<=5", Range.atMost(5)), Map.entry(">5", Range.greaterThan(5)),
                Map.entry("%3E=5", Range.atLeast(5)), Map.entry(" 7 ", Range.singleton(7)), Map.entry("=7", Range.singleton(7)),
                Map.entry("!7", RangeUtil.createRangeNotEqualTo(7)));
        for (var e : accepted.entrySet()) {
            assertThat(convert("age", e.getKey())).as(e.getKey()).isEqualTo(e.getValue());
        }
        // The text "null" converts to a null Range.
        assertThat(convert("age", "null")).isNull();
        assertThat(convert("formal", "[1--2]")).isEqualTo(Range.closed(1, 2));
        // Rejected inputs: an open range with equal bounds, three parts, an operator without a
        // number, and blank text. Each surfaces as a ConversionFailedException caused by
        // IllegalArgumentException.
        for (String bad : List.of("abc", "(3--3)", "[1--2--3]", "<", "!", " ")) {
            assertThatThrownBy(() -> convert("age", bad)).as(bad)
                    .isInstanceOf(ConversionFailedException.class).hasCauseInstanceOf(IllegalArgumentException.class);
        }
        assertThatThrownBy(() -> convert("formal", "5")).hasCauseInstanceOf(IllegalArgumentException.class);

        // "not 7" splits into both open halves; a range beyond 7 is absorbed by the upper half
        assertThat(RangeUtil.normAndMin(List.of(RangeUtil.createRangeNotEqualTo(7), Range.atMost(3), Range.closed(8, 9))))
                .containsExactly(Range.lessThan(7), Range.greaterThan(7));
        // ranges differing only in bound type are both kept, so the closed one covers its endpoints
        assertThat(RangeUtil.minimize(List.of(Range.open(1, 3), Range.closed(1, 3)))).containsExactly(Range.closed(1, 3));
        // lessThan(3) and atMost(3) differ only at 3, so they merge into atMost(3).
        assertThat(RangeUtil.minimize(List.of(Range.lessThan(3), Range.atMost(3)))).containsExactly(Range.atMost(3));
    }

    @Test
    void semverParserSplitsParts() {
        // "2.10.3-rc_1" splits at the dots and the hyphen into 2, 10, 3 and the build part "rc_1".
        assertThat(List.of(SemverParser.getMajorVersion("2.10.3-rc_1"), SemverParser.getMinorVersion("2.10.3-rc_1"),
                SemverParser.getPatchVersion("2.10.3-rc_1"), SemverParser.getBuildNumber("2.10.3-rc_1")))
                .containsExactly("2", "10", "3", "rc_1");
        // A fourth dot-separated number is also read as the build number.
        assertThat(SemverParser.getBuildNumber("1.2.3.45")).isEqualTo("45");
        // Without a build part the result is null, and the next line shows that a version with
        // only two parts is rejected.
        assertThat(SemverParser.getBuildNumber("1.2.3")).isNull();
        assertThatThrownBy(() -> SemverParser.getMajorVersion("1.2")).isInstanceOf(IllegalArgumentException.class);
    }
}
