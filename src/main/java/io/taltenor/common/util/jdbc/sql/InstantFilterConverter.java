/*
 * Spring Formatter that reads one comparator-prefixed instant string into an InstantFilter with a
 * single bound set, and prints a filter through its toString. The value is URL-decoded first. The
 * prefix then picks which field gets the instant, and the remaining text is parsed by Spring's
 * InstantFormatter.
 */
package io.taltenor.common.util.jdbc.sql;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

import org.springframework.format.Formatter;
import org.springframework.format.datetime.standard.InstantFormatter;

public class InstantFilterConverter implements Formatter<InstantFilter> {
    /**
     * Parses the text after the prefix; its exceptions propagate out of parse unchanged.
     */
    InstantFormatter instantFormatter = new InstantFormatter();

    @Override
    public String print(final InstantFilter instantFilter, final Locale locale) {
        return Optional.ofNullable(instantFilter).map(InstantFilter::toString).orElse("");
    }

    @Override
    public InstantFilter parse(final String input, final Locale locale) throws ParseException {
        Instant greaterThan = null;
        Instant lessThan = null;

        Instant greaterThanEqualTo = null;
        Instant lessThanEqualTo = null;

        Instant equalTo = null;
        Instant notEqualTo = null;

        // An empty value yields null, meaning no filter.
        if (input.length() == 0) {
            return null;
        }

        // Decoding first lets an encoded prefix such as %3E%3D be read as >=.
        String formatted = URLDecoder.decode(input, StandardCharsets.UTF_8);
        boolean filterExists = false;

        // Find:
        // >=date (greaterThanEqualTo)
        // >date (greaterThan)
        // <=date (lessThanEqualTo)
        // <date (lessThan)
        // !=date (notEqualTo)
        // =date or no symbol (equalTo)

        if (formatted.startsWith(">=")) {
            // This >= branch is tested ahead of >, and <= ahead of <, because the shorter prefix
            // would also match and leave the = in the text handed to the date parser.
            final String dateString = formatted.substring(2);
            greaterThanEqualTo = instantFormatter.parse(dateString, locale);
            filterExists = true;
        } else if (formatted.startsWith(">")) {
            final String dateString = formatted.substring(1);
            greaterThan = instantFormatter.parse(dateString, locale);
            filterExists = true;
        } else if (formatted.startsWith("<=")) {
            final String dateString = formatted.substring(2);
            lessThanEqualTo = instantFormatter.parse(dateString, locale);
            filterExists = true;
        } else if (formatted.startsWith("<")) {
            final String dateString = formatted.substring(1);
            lessThan = instantFormatter.parse(dateString, locale);
            filterExists = true;
        } else if (formatted.startsWith("!=")) {
            final String dateString = formatted.substring(2);
            notEqualTo = instantFormatter.parse(dateString, locale);
            filterExists = true;
        } else if (formatted.startsWith("=")) {
            // a leading '=' is optional; a single date with no comparator also means equal to
            formatted = formatted.substring(1);
        }

        if (!filterExists) {
            // no comparator (or '='): treat the value as equal to
            equalTo = instantFormatter.parse(formatted, locale);
        }

        // Only one of the six values is non-null, so two bounds need two filters, which
        // InstantFilter.toWhereClause merges.
        return new InstantFilter(greaterThan, lessThan, greaterThanEqualTo, lessThanEqualTo, equalTo, notEqualTo);
    }
}
