/*
 * Splits a version string such as 2.10.3-b45 into major 2, minor 10, patch 3 and build b45 with
 * one pattern; each getter rejects a non-matching input with IllegalArgumentException from
 * Spring's Assert.
 */
package io.taltenor.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.Assert;

/**
 *
 * Parses Semantic Version *.*.*[-.]buildnumber
 *
 */
public class SemverParser {

    private SemverParser() {
    }
    /**
     * The whole string must match; the major number cannot start with zero, so 0.1.2 and 01.2.3
     * are rejected, and the build part after its separator is optional.
     */
    private static final Pattern SEMVER_PATTERN = Pattern.compile(
            "([1-9]\\d*)\\.(\\d+)\\.(\\d+)(?:[\\-|.]([a-zA-Z0-9_\\-]+))?"
    );

    private static final String VERSION_ERROR_MESSAGE = "Incorrect version format (expected <major>.<minor>.<patch>-<build>): %s";


    public static String getMajorVersion(String productVersion){
        Matcher matcher = SEMVER_PATTERN.matcher(productVersion);
        Assert.isTrue(matcher.matches(), String.format(VERSION_ERROR_MESSAGE, productVersion));
        return String.format("%s", matcher.group(1));
    }

    public static String getMinorVersion(String productVersion){
        Matcher matcher = SEMVER_PATTERN.matcher(productVersion);
        Assert.isTrue(matcher.matches(), String.format(VERSION_ERROR_MESSAGE, productVersion));
        return String.format("%s", matcher.group(2));
    }

    public static String getPatchVersion(String productVersion){
        Matcher matcher = SEMVER_PATTERN.matcher(productVersion);
        Assert.isTrue(matcher.matches(), String.format(VERSION_ERROR_MESSAGE, productVersion));
        return String.format("%s", matcher.group(3));
    }

    public static String getBuildNumber(String productVersion){
        Matcher matcher = SEMVER_PATTERN.matcher(productVersion);
        Assert.isTrue(matcher.matches(), String.format(VERSION_ERROR_MESSAGE, productVersion));
        // Without a build part, such as 1.2.3, the group is absent and null is returned.
        return matcher.group(4) != null ?  String.format("%s", matcher.group(4)) : null;
    }
}
