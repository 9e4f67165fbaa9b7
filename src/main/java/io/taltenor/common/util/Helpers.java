package io.taltenor.common.util;

import java.security.SecureRandom;
import java.util.List;

/**
 * General utility methods.
 */
public class Helpers {

    private Helpers() {
    }
    /**
     * Randomly select an item from a passed in List implementation.
     *
     * @param myList the input java.util.List.
     * @param <T>    the type parameter, inferred by the myList argument.
     *
     * @return a randomly selected item from myList.
     */
    public static <T> T randomItem(List<T> myList) {
        // An empty list makes nextInt(0) throw IllegalArgumentException, since the bound must be
        // positive. A null list throws NullPointerException.
        return myList.get(new SecureRandom().nextInt(myList.size()));
    }

    /**
     * @deprecated use {@link SemverParser#getMajorVersion(String)} instead.
     */
    @Deprecated
    public static String getMajorProductVersionFromFullVersion(String productVersion) {
        return SemverParser.getMajorVersion(productVersion);
    }

}
