package io.taltenor.common.util.view.conditionalInclude;

import com.google.common.collect.Lists;

import io.taltenor.common.util.view.ViewSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;

/**
 * When parsing include/exclude properties, the rules should be that
 * "a.b.c" will match "a", "a.b", "a.b.c" and a.b.c's direct sub properties (e.g. "a.b.c.d")
 * "a.*" will match a's root properties (i.e. those at dot position one). e.g. a.b, a.c, but not a.b.c
 * "a.**" will match all of a's sub properties.  e.g. a.b, a.b.ca.b.c.d, a.b.ca.
 */
@UtilityClass
public final class ConditionalIncludePropertiesUtil {

    /**
     * One path segment is letters, digits and inner hyphens, never a leading or trailing hyphen.
     * Segments are joined by single dots, so "a-b.c1" matches but "a..b", "-a" and "a." do not.
     */
    private static final String PROPERTY_PATH = "(?:(?:[a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*(?:[A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])";
    /**
     * Group 1 of each pattern captures the bare path without any wildcard suffix. The replacements
     * below reuse it as $1.
     */
    private static final Pattern NO_WILDCARD_PATTERN = Pattern.compile("^(" + PROPERTY_PATH + ")$");
    private static final Pattern SINGLE_WILDCARD_PATTERN = Pattern.compile("^(" + PROPERTY_PATH + ")\\.\\*$");
    private static final Pattern DOUBLE_WILDCARD_PATTERN = Pattern.compile("^(" + PROPERTY_PATH + ")\\.\\*\\*$");

    private static final ViewSupport viewSupport = new ViewSupport() {};

    /**
     * Obtains the requested include properties from provided contentType.
     * @param contentType the incoming content type
     * @return A set of requested include properties
     */
    public static Set<String> getIncludeProperties (MediaType contentType) {
        // contentType must not be null. A missing or blank parameter yields an empty set, which
        // include() treats as "include everything".
        return Optional.ofNullable(contentType.getParameter("includeProperties"))
                .filter(StringUtils::isNotBlank)
                .map(includeProperties -> singleLinePropertiesToSet(includeProperties, true))
                .orElse(Set.of());
    }

    /**
     * Obtains the requested exclude properties from provided contentType.
     * @param contentType the incoming content type
     * @return A set of requested exclude properties
     */
    public static Set<String> getExcludeProperties (MediaType contentType) {
        // Passes false, so excluding "a.b" does not also exclude its parents "a".
        return Optional.ofNullable(contentType.getParameter("excludeProperties"))
                .filter(StringUtils::isNotBlank)
                .map(excludeProperties -> singleLinePropertiesToSet(excludeProperties, false))
                .orElse(Set.of());
    }

    /**
     * Builds a set of requested properties (include or exclude) from a single line value.
     * The value is a pipe delimited list of properties where:
     * <pre>
     * | wildcard | description |
     * | ---- | ------------------------------ |
     * | *    | current tier |
     * | **   | current tier with it's children |
     * | null | current tier |
     * </pre>
     *
     * @param includeProperties the pipe delimited properties
     * @param shouldReplaceNestedPaths whether the parent paths of a simple property should match as well
     * @return a Set of Properties that can be used to conditionally include the commensurate applicable properties
     */
    private static Set<String> singleLinePropertiesToSet (String includeProperties, boolean shouldReplaceNestedPaths) {
        // Values are separated by "|". Blank entries are dropped and duplicates collapse in the
        // set.
        return Arrays.stream(includeProperties.split("\\|"))
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .map(property -> toExpression(property, shouldReplaceNestedPaths))
                .collect(Collectors.toSet());

    }

    /**
     * Each result is a regex that must match a whole path, because callers use String.matches.
     * Input that fits none of the three shapes is quoted and so matches only itself literally.
     */
    private static String toExpression(String property, boolean shouldReplaceNestedPaths) {
        if (DOUBLE_WILDCARD_PATTERN.matcher(property).matches()) {
            return replaceDoubleWildcard(property, shouldReplaceNestedPaths);
        }
        if (SINGLE_WILDCARD_PATTERN.matcher(property).matches()) {
            return replaceSingleWildcard(property, shouldReplaceNestedPaths);
        }
        if (NO_WILDCARD_PATTERN.matcher(property).matches()) {
            return parseNestedAndSimpleProperties(property, shouldReplaceNestedPaths);
        }
        return Pattern.quote(property);
    }

    /**
     * Example with nesting: "a.b.**" gives "^a$|^a.b$|^a.b(?:\.[a-zA-Z0-9]*)*". That matches the
     * parents, "a.b" itself and any depth below it; without nesting, the parents are left out. The
     * added segments accept only letters and digits.
     */
    private static String replaceDoubleWildcard(String property, boolean shouldReplaceNestedPaths) {
        Matcher matcher = DOUBLE_WILDCARD_PATTERN.matcher(property);
        if ( matcher.find()){
            // The property still ends in ".**", so the last dot found is the one before the
            // wildcard, and the prefixes are "a" and "a.b".
            String path = shouldReplaceNestedPaths ?
                    replaceNestedPaths(property) : null;
            if ( StringUtils.isNotBlank(path)) {
                // The doubled backslash in the replacement string yields one literal backslash in
                // the regex.
                return path + "|" + matcher.replaceFirst("^$1(?:\\\\.[a-zA-Z0-9]*)*");
            }
            return matcher.replaceFirst("^$1\\$|^$1(?:\\\\.[a-zA-Z0-9]*)*");
        }
        return property;

    }

    /**
     * Example: "a.*" gives "^a$|^a\.[a-zA-Z0-9]*$". That matches "a" and "a.b" but not "a.b.c".
     */
    private static String replaceSingleWildcard(String property, boolean shouldReplaceNestedPaths) {
        Matcher matcher = SINGLE_WILDCARD_PATTERN.matcher(property);
        if ( matcher.find()){
            String path = shouldReplaceNestedPaths ?
                    replaceNestedPaths(property) : null;
            if ( StringUtils.isNotBlank(path) ) {
                // "\\$" in a replacement string emits a literal "$" anchor rather than a group
                // reference.
                return path + "|" + matcher.replaceFirst("^$1\\\\.[a-zA-Z0-9]*\\$");
            }
            return matcher.replaceFirst("^$1\\$|^$1\\\\.[a-zA-Z0-9]*\\$");
        }
        return property;
    }

    /**
     * Example with nesting: "a.b" gives "^a$|^a.b$|^a.b\.[a-zA-Z0-9]*$". Without nesting, only the
     * last two alternatives remain. A single segment "a" has no parents, so the path is blank.
     */
    private static String parseNestedAndSimpleProperties(String property, boolean shouldReplaceNestedPaths) {
        Matcher simplePropertyMatcher = NO_WILDCARD_PATTERN.matcher(property);
        if ( simplePropertyMatcher.find()){
            String path = shouldReplaceNestedPaths ?
                    replaceNestedPaths(property) : null;
            if ( StringUtils.isNotBlank(path)) {
                return path + "|" +simplePropertyMatcher.replaceFirst("^$1\\$|^$1\\\\.[a-zA-Z0-9]*\\$");
            }
            return simplePropertyMatcher.replaceFirst("^$1\\$|^$1\\\\.[a-zA-Z0-9]*\\$");
        }
        return property;
    }

    /**
     * Collects every proper dot prefix, each anchored, shortest first. Example: "a.b.c" gives
     * "^a$|^a.b$". No dot gives an empty string.
     */
    private static String replaceNestedPaths(String property){
        List<String> expressions = new ArrayList<>();
        String current = property;
        while( current.lastIndexOf(".") > -1){
            current = current.substring(0, current.lastIndexOf("."));
            expressions.add("^" + current + "$");
        }
        return String.join("|", Lists.reverse(expressions));
    }

    /**
     * Exclusion wins over inclusion when both match.
     */
    public static boolean matches ( String path ) {
        return include(path) && !exclude(path);
    }

    public static boolean include ( String path ) {
        return include(path, viewSupport.getPostRequestIncludedProperties());
    }

    /**
     * Returns true if the provided {@literal path} matches one of the supplied {@literal include} parameters.
     * @param path the path in the original query that we're assessing whether to keep or not.
     * @return true if the path should be included in the output
     */
    public static boolean include (String path, Set<String> properties) {
        // An empty include set means no filter, so every path passes.
        if (properties.isEmpty()) {
            return true;
        }
        // Exact string equality is checked before any regex is compiled.
        if ( properties.contains(path)) {
            return true;
        }

        // Every element is compiled as a regex. An element that is not a valid pattern makes this
        // throw.
        boolean startMatch = properties.stream().anyMatch(path::matches);
        if ( startMatch ) {
            return true;
        }
        return properties.stream().anyMatch(path::matches);
    }

    public static boolean exclude ( String path ) {
        return exclude(path, viewSupport.getPostRequestExcludedProperties());
    }
    /**
     * Returns true if the provided {@literal path} matches one of the supplied {@literal exclude} parameters.
     * @param path the path in the original query that we're assessing whether to keep or not.
     * @return true if the path should not be included in the output
     */
    public static boolean exclude (String path, Set<String> properties ) {
        // An empty exclude set removes nothing.
        if (properties.isEmpty()) {
            return false;
        }
        if ( properties.contains(path)) {
            return true;
        }
        return properties.stream().anyMatch(path::matches);
    }

    static void setRequestIncludeProperties ( Set<String> includeProperties) {
        viewSupport.setRequestIncludeProperties(includeProperties);
    }

    static void setRequestExcludeProperties ( Set<String> excludeProperties) {
        viewSupport.setRequestExcludeProperties(excludeProperties);
    }
}
