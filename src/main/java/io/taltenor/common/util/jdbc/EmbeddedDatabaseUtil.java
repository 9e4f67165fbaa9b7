package io.taltenor.common.util.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.google.common.collect.Iterators;
import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.apache.commons.text.StringEscapeUtils;
import org.h2.engine.Session;
import org.h2.jdbc.JdbcConnection;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * Helpers for an H2 embedded database in MySQL mode: database creation, hex and JSON conversions,
 * and in-process named locks modelled on MySQL GET_LOCK and RELEASE_LOCK, keyed by H2 session.
 */
public class EmbeddedDatabaseUtil {
    /**
     * Only touched inside the synchronized uniqueName, since HashMap is not thread-safe.
     */
    private static final Map<String, Integer> dbCountByName = new HashMap<>();

    /**
     * Repeated names get a counter suffix so each build gets its own in-memory database: "db",
     * then "db-2", "db-3". Counts are never reset.
     */
    private static synchronized final String uniqueName(String name) {
        int count = dbCountByName.compute(name, (k,v) -> v == null ? 1 : v + 1);
        return count == 1 ? name : name + "-" + count;
    }

    private EmbeddedDatabaseUtil() {
    }

    public static final DataSource createEmbeddedDatabase(String databaseName,
                                                          String schemaName,
                                                          String... scripts) {
        // A null schemaName adds no INIT. The Java "\\;" puts "\;" in the URL, which H2 reads as a
        // separator between the two INIT statements rather than the end of the INIT setting.
        final String schemaConfig = schemaName == null ? "" : ";INIT=create schema if not exists " + schemaName + "\\;SET SCHEMA " + schemaName;
        // The settings ride along in the name because Spring builds the H2 URL from it.
        return new EmbeddedDatabaseBuilder()
                .setType(EmbeddedDatabaseType.H2)
                .setName(uniqueName(databaseName) + ";MODE=MySQL;IGNORECASE=TRUE" + schemaConfig)
                .setScriptEncoding("UTF-8")
                .ignoreFailedDrops(true)
                .addScripts(scripts)
                .build();
    }

    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

    /**
     * Uppercase, two characters per byte. Null gives null and an empty array gives "". Example:
     * {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String hex(byte[] bin) {
        if (bin == null) {
            return null;
        }
        StringBuilder r = new StringBuilder(bin.length * 2);
        for (byte b : bin) {
            // The mask is needed because byte is sign-extended: (byte) 0xFF >> 4 is -1, and & 0xF
            // turns it into 15.
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
        }
        return r.toString();
    }

    /**
     * Inverse of hex, in either letter case: "0aff" and "0AFF" both give {0x0A, (byte) 0xFF}. Null
     * gives null and "" gives an empty array. Odd length or a non-hex character throws
     * IllegalStateException.
     */
    public static byte[] unhex(String hex) {
        if (hex == null) {
            return null;
        }
        int len = hex.length();
        if (len % 2 != 0) {
            throw new IllegalStateException("hexBinary needs to be even-length: " + hex);
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int h = hexToBin(hex.charAt(i));
            int l = hexToBin(hex.charAt(i + 1));
            if (h == -1 || l == -1) {
                throw new IllegalStateException("contains illegal character for hexBinary: " + hex);
            }
            // h * 16 + l is 0..255, and the cast wraps values over 127: 255 becomes -1.
            out[i / 2] = (byte) (h * 16 + l);
        }
        return out;
    }

    private static int hexToBin(char ch) {
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        }
        if ('A' <= ch && ch <= 'F') {
            return ch - 'A' + 10;
        }
        if ('a' <= ch && ch <= 'f') {
            return ch - 'a' + 10;
        }
        return -1;
    }

    /**
     * Lock state, used only under lockDataMutex. lockCounts maps a name to its hold count, and an
     * entry stays at 0 after release rather than being removed. lockConnections maps an H2 session
     * to the names it holds. Its weak keys let a discarded session's entry go with it, and
     * releaseEndedSessions frees the names of a closed or discarded session, as MySQL frees them
     * when the session ends.
     */
    private static final Map<String, AtomicInteger> lockCounts = new ConcurrentHashMap<>();
    private static final Map<Object, Set<String>> lockConnections = new WeakHashMap<>();
    private static final Object lockDataMutex = new Object();
    /**
     * Shared default for getOrDefault. It is not a real entry and must never be incremented.
     */
    private static final AtomicInteger ZERO = new AtomicInteger(0);

    /**
     * @param connection  A connection to a JDBC DB.
     * @param name        The name of a lock (such as for a critical section.)
     * @param timeoutSeconds How long to wait for the lock.
     * @return 1 if lock was acquired, 0 if not, null if the name is invalid or the wait was interrupted
     */
    public static Integer getLock(Connection connection, String name,
                                  int timeoutSeconds) {
        // Null or over-64-character names give null, the same limit GeneralDatabaseRepository
        // applies. An empty name is accepted here.
        if (null == name || name.length() > 64) {
            return null;
        }

        final long start = System.currentTimeMillis();
        
        synchronized (lockDataMutex) {
            releaseEndedSessions();
            // Waits while the name is held by a session other than this one, within
            // timeoutSeconds of start. Each pass recomputes the remaining wait, since notifyAll
            // wakes every waiter. With timeoutSeconds of zero or less this loop never runs.
            while (lockCounts.getOrDefault(name, ZERO).get() != 0
                    && !lockConnections.getOrDefault(getId(connection), Collections.emptySet()).contains(name)
                    && System.currentTimeMillis() - start < timeoutSeconds * 1000L) {
                try {
                    // Unlock, wait for a notify, or timeout
                    lockDataMutex.wait(timeoutSeconds * 1000L - (System.currentTimeMillis() - start));
                } catch (InterruptedException e) {
                    // Give up, return null 
                    return null;
                }
            }
            
            // Any non-zero count yields 0, including when this session already holds the name, so
            // a count only goes from 0 to 1 here.
            if (lockCounts.getOrDefault(name, ZERO).get() != 0) {
                return 0;
            }
            lockDataMutex.notifyAll(); // Tell others to re-check if locks are free
            lockConnections.computeIfAbsent(getId(connection), c -> new HashSet<>()).add(name);
            AtomicInteger lockCount = lockCounts.computeIfAbsent(name, k -> new AtomicInteger(0));
            lockCount.incrementAndGet();
            return 1;
        }
    }

    /**
     * @param connection  A connection to a JDBC DB.
     * @param name        The name of a lock (such as for a critical section.)
     * @return true if lock is not held, otherwise false
     */
    public static boolean isFreeLock(Connection connection, String name) {
        // The connection is not consulted, so a held name reads as not free even to its holder.
        // Null or over-long names give false.
        if (null == name || name.length() > 64) {
            return false;
        }
        synchronized (lockDataMutex) {
            releaseEndedSessions();
            return lockCounts.getOrDefault(name, ZERO).get() == 0;
        }
    }

    /**
     * Zeroes the count of every name that no open session lists, so a name held by a connection
     * that was closed or discarded is free again. Called under lockDataMutex.
     */
    private static void releaseEndedSessions() {
        lockConnections.keySet().removeIf(session -> ((Session) session).isClosed());
        lockCounts.forEach((name, count) -> {
            if (lockConnections.values().stream().noneMatch(names -> names.contains(name))) {
                count.set(0);
            }
        });
    }

    /**
     * Returns the summed hold counts of this session's names and zeroes them, leaving their
     * entries in lockCounts. A session with no entry gives 0.
     */
    public static Integer releaseAllLocks(Connection connection) {
        synchronized (lockDataMutex) {
            if (!lockConnections.containsKey(getId(connection))) {
                // This connection holds no locks.
                return 0;
            }
            lockDataMutex.notifyAll();
            return lockConnections.remove(getId(connection))
                    .stream()
                    .map(lockCounts::get)
                    .filter(Objects::nonNull)
                    .mapToInt(c -> c.getAndSet(0))
                    .sum();
        }
    }

    /**
     * @param connection  A connection to a JDBC DB.
     * @param name        The name of a lock.
     * @return 1 if lock released, 0 if held but by another connection, null if lock isn't found.
     */
    public static Integer releaseLock(Connection connection, String name) {
        if (null == name || name.length() > 64) {
            return null;
        }

        synchronized (lockDataMutex) {
            // A zero or missing count gives null even if this session still lists the name.
            if (lockCounts.getOrDefault(name, ZERO).get() == 0) {
                // Developer has forgotten to take or forgotten to release lock?
                return null;
            }
            if (!lockConnections.getOrDefault(getId(connection), Collections.emptySet()).contains(name)) {
                return 0;
            }
            lockDataMutex.notifyAll();
            // The name leaves this session's set only when its count reaches 0.
            int countLeft = lockCounts.get(name).decrementAndGet();
            if (countLeft == 0) {
                lockConnections.getOrDefault(getId(connection), Collections.emptySet()).remove(name);
            }
            return 1;
        }
    }

    @SneakyThrows
    private static Object getId(Connection connection) {
        if (connection.isWrapperFor(JdbcConnection.class)) {
            return connection.unwrap(JdbcConnection.class).getSession();
        } else {
            throw new IllegalStateException("Embedded DB support presumes / requires H2.");
        }
    }

    public static byte[] inet6AddressToNumericInBytes(String ipAddress) throws UnknownHostException {
        return InetAddress.getByName(ipAddress).getAddress();
    }

    public static String reverse(String input) {
        if (input == null) {
            return null;
        }
        return new StringBuilder(input).reverse().toString();
    }

    public static boolean isIPv4Address(final String hostName) {
        try {
            // As MySQL IS_IPV4 and IS_IPV6, both return true only for an IP literal of their
            // family; a host name or null gives false, with no DNS lookup.
            return hostName != null && InetAddresses.isInetAddress(hostName)
                    && InetAddress.getByName(hostName) instanceof Inet4Address;
        } catch (final UnknownHostException ex) {
            return false;
        }
    }

    public static boolean isIPv6Address(final String hostName) {
        try {
            return hostName != null && InetAddresses.isInetAddress(hostName)
                    && InetAddress.getByName(hostName) instanceof Inet6Address;
        } catch (final UnknownHostException ex) {
            return false;
        }
    }

    /**
     * Decodes with the platform charset, drops one surrounding pair of quotes, then undoes JSON
     * string escapes. The stored text "{\"a\":1}", outer quotes included, becomes {"a":1}.
     */
    public static String unescapeH2Json(byte[] srcBytes) {
        String str = new String(srcBytes);
        if (str.startsWith("\"") && str.endsWith("\"")) {
            str = str.substring(1, str.length() - 1);
        }
        return StringEscapeUtils.unescapeJson(str);
    }

    public static byte[] escapeH2Json(String srcString) {
        String str = StringEscapeUtils.escapeJson(srcString);
        str = "\"" + str + "\"";
        return str.getBytes();
    }

    /**
     * Follows MySQL JSON_OVERLAPS. Either side null gives null. Empty or invalid JSON throws
     * IllegalArgumentException quoting MySQL's error.
     */
    public static Boolean jsonOverlaps(byte[] left, byte[] right) {
        // MySQL says:  We can safely overlap if we match at least one element
        //   JSON null == SQL null
        if ((left == null) || (right == null)) {
            return null;
        }
        // Simplify this case to avoid dealing with the errors
        //   when jackon sees an empty document
        if ((left.length == 0) || (right.length == 0)) {
            throw new IllegalArgumentException(
                    "MySQL's JSON_OVERLAPS() function will return the following error if a supposed json argument is an empty string:\n"
                            + "[22001][3141] Data truncation: Invalid JSON text in argument # to function json_overlaps: \"The document is empty.\" at position 0.\n"
            );
        }

        final JsonMapper mapper = new JsonMapper();
        final JsonNode leftJson;
        final JsonNode rightJson;
        try {
            // Arguments arrive in the quoted, escaped form escapeH2Json writes, so they are
            // unwrapped before parsing.
            leftJson = mapper.readTree(unescapeH2Json(left));
            rightJson = mapper.readTree(unescapeH2Json(right));
        } catch (Exception e) {
            throw new IllegalArgumentException("""
                    MySQL's JSON_OVERLAPS() function will return the following error if a supposed json argument is not valid json:
                    [22001][3141] Data truncation: Invalid JSON text in argument # to function json_overlaps: "Invalid value." at position 0.
                    ---
                    Left argument value: %s
                    Right argument value: %s
                    """.formatted(new String(left), new String(right)));
        }

        // As in MySQL, a scalar against an array overlaps when it is one of the array's elements:
        // [4,5,6] and 6 overlap.
        if (leftJson.isArray() && rightJson.isValueNode() || leftJson.isValueNode() && rightJson.isArray()) {
            final JsonNode array = leftJson.isArray() ? leftJson : rightJson;
            return Iterators.contains(array.elements(), array == leftJson ? rightJson : leftJson);
        }

        // If the nodes are different types, then no overlap.
        if (leftJson.getNodeType() != rightJson.getNodeType()) {
            // For example, [1] against {"a":1} gives false.
            return false;
        }

        // If one of the nodes is a single-value (i.e. not object/array
        // That makes life easy; just return if they are value-equivalent.
        if (leftJson.isValueNode()) {
            return leftJson.equals(rightJson);
        }

        // If we have objects instead arrays, then we look for a key
        if (leftJson.isObject()) {
            // Compute just the keys that are the same.
            Set<String> commonKeys = new HashSet<>();
            Iterator<String> leftNames = leftJson.fieldNames();
            leftNames.forEachRemaining(commonKeys::add);
            Set<String> rightKeys = new HashSet<>();
            Iterator<String> rightNames = rightJson.fieldNames();
            rightNames.forEachRemaining(rightKeys::add);
            commonKeys.retainAll(rightKeys);
            // Now we compare each value for each key in the common set of keys.
            if (commonKeys.isEmpty()) {
                return false;
            }
            for (String commonKey : commonKeys) {
                // Objects overlap when a shared key has an equal value: {"a":1,"b":2} and {"b":2}
                // overlap, while {"a":1} and {"a":2} do not.
                if (leftJson.get(commonKey).equals(rightJson.get(commonKey))) {
                    return true;
                }
            }
            return false;
        }

        // At this point, we know we have ARRAYs.
        // See if there are at least one overlapping element.
        if (leftJson.getNodeType() != JsonNodeType.ARRAY) {
            throw new IllegalStateException("Unexpected node type; expected only arrays but found " + leftJson.getNodeType());
        } else {
            // Collect the left elements, then look for any right element among them.
            Set<JsonNode> leftElements = new HashSet<>();
            Iterator<JsonNode> leftIterator = leftJson.elements();
            leftIterator.forEachRemaining(leftElements::add);
            for (JsonNode rightElement : rightJson) {
                if (leftElements.contains(rightElement)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Only the whole-document path "$" is handled. A null path gives null and any other path
     * throws.
     */
    public static byte[] jsonExtract(byte[] jsonDoc, String path) {
        if (null == path) {
            return null;
        }
        if ("$".equals(path)) {
            return jsonDoc;
        }
        throw new UnsupportedOperationException("Extracting subfields not yet implemented");
    }

}
