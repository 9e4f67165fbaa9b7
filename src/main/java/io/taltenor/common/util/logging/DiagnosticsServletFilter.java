/*
 * Wraps each request passing through the filter in diagnostic logging. It fills the thread's MDC
 * with build info, the optional NF-* context headers and request details, and logs the start and
 * the finish to both the class logger and the "Http-Audit-Log" logger. When the audit logger has
 * debug or trace enabled and the path matches no configured pattern, the request or response is
 * wrapped in a content-caching wrapper so its body can be logged after the chain runs. The finally
 * block records execution time and status even when downstream code throws, then removes the MDC
 * keys. formatNanos turns the elapsed nanoseconds into a readable duration for the completion
 * lines.
 */
package io.taltenor.common.util.logging;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

@Slf4j
public class DiagnosticsServletFilter extends GenericFilterBean {

    /**
     * A separately named logger, so the audit output's level (info, debug or trace) decides how
     * much request and response detail is written, independently of the class logger.
     */
    private static final Logger AUDIT_LOG = LoggerFactory.getLogger("Http-Audit-Log");
    private static final String NF_ORGANIZATIONID_KEY = "NF-OrganizationId";
    private static final String NF_NETWORKID_KEY = "NF-NetworkId";
    private static final String NF_USER_KEY = "NF-UserId";
    private static final String NF_IDENTITY_KEY = "NF-IdentityId";
    private static final String AUTHORIZATION = "Authorization";
    /**
     * Text fragments substituted into the audit debug messages; EMPTY is shown for any absent
     * header.
     */
    private static final String DOES_NOT_HAVE = "does not have";
    private static final String ACCEPT = "Accept";
    private static final String EMPTY = "empty";
    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ACCEPT_LANGUAGE = "Accept-Language";
    private static final String USER_AGENT = "User-Agent";
    private static final String NF_VALIDATE = "Nf-Validate";
    private static final String IS_NOT = "is not";

    private final String applicationName;
    private final String buildVersion;
    private final String buildTimestamp;
    /**
     * Not final so setAcceptNfHeaders can turn off copying the NF-* headers into the MDC; the
     * constructor starts it as true.
     */
    private boolean acceptNfHeaders;
    /**
     * Ant-style path patterns whose request and response bodies are not logged; built once in the
     * constructor and only read afterwards.
     */
    private final Set<String> auditLogBlackListUrlPatterns;

    /**
     * Keys this filter puts into the MDC per request; each constant's name is the literal MDC key,
     * and all of them are removed in the finally block of doFilter.
     */
    enum DiagnosticMdcKeys {
        SERVICE,
        VERSION,
        BUILT,
        PATH,
        QUERY_STRING,
        HTTPMETHOD,
        EXECUTIONTIME,
        RESPONSECODE
    }

    /**
     * Values come from Spring properties; only the pattern list has a default, an empty string.
     */
    @Autowired
    public DiagnosticsServletFilter(
            @Value("${spring.application.name}") final String applicationName,
            @Value("${build.project.version}") final String buildVersion,
            @Value("${build.timestamp}") final String buildTimestamp,
            @Value("${io.taltenor.audit-log.dont-log-payload.url-patterns:}") final String auditLogBlackListUrlPatterns) {

        this.applicationName = applicationName;
        this.buildVersion = buildVersion;
        this.buildTimestamp = buildTimestamp;
        this.acceptNfHeaders = true;
        this.auditLogBlackListUrlPatterns = Arrays.stream(auditLogBlackListUrlPatterns.split(","))
                .map(String::trim)
                .filter(path -> !path.isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * Only affects whether the four NF-* headers are copied into the MDC; the flag is read at the
     * start of every doFilter call.
     */
    public void setAcceptNfHeaders(boolean acceptNfHeaders) {
        this.acceptNfHeaders = acceptNfHeaders;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {

        // The casts require HTTP traffic; a non-HTTP request would raise ClassCastException here.
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Taken before any other work so the elapsed time covers the whole chain; the raw value
        // logged at start is only meaningful relative to other nanoTime readings.
        final long startTimeNs = System.nanoTime();

        // Add the standard tags to the MDC
        MDC.put(DiagnosticMdcKeys.SERVICE.name(), applicationName);
        MDC.put(DiagnosticMdcKeys.VERSION.name(), buildVersion);
        MDC.put(DiagnosticMdcKeys.BUILT.name(), buildTimestamp);

        // getHeader returns null for a missing header, and that null is passed straight to
        // MDC.put.
        if(acceptNfHeaders) {
            // Add context headers to MDC
            MDC.put(ContextualMdcValues.organizationId.getMdcKey(), request.getHeader(NF_ORGANIZATIONID_KEY));
            MDC.put(ContextualMdcValues.networkId.getMdcKey(), request.getHeader(NF_NETWORKID_KEY));
            MDC.put(ContextualMdcValues.userId.getMdcKey(), request.getHeader(NF_USER_KEY));
            MDC.put(ContextualMdcValues.identityId.getMdcKey(), request.getHeader(NF_IDENTITY_KEY));
        }

        // Add request specific values to MDC
        final String requestUri = request.getRequestURI();
        MDC.put(DiagnosticMdcKeys.PATH.name(), requestUri);
        // getQueryString returns null when the URL has none; the log lines then omit the '?'
        // entirely.
        final String queryString = request.getQueryString();
        MDC.put(DiagnosticMdcKeys.QUERY_STRING.name(), queryString);
        final String httpMethod = request.getMethod();
        MDC.put(DiagnosticMdcKeys.HTTPMETHOD.name(), httpMethod);

        log.info("HTTP {} to {}{} started at {}ns",
                httpMethod, requestUri, (queryString == null ? "" : "?" + queryString),
                startTimeNs);
        // The same start line goes to both loggers so each output holds a complete start and
        // finish pair.
        AUDIT_LOG.info("HTTP {} to {}{} started at {}ns",
                httpMethod, requestUri, (queryString == null ? "" : "?" + queryString),
                startTimeNs);

        // Check whether the path matches any configured blacklisted URL patterns
        // Skip the more expensive blacklist check if both debug and trace are off
        boolean isBlacklistedPath = (AUDIT_LOG.isDebugEnabled() || AUDIT_LOG.isTraceEnabled())
                && isBlacklistedPath(requestUri);

        // Wrapping must happen before chain.doFilter so the handler reads through the wrapper; the
        // wrapper only records bytes as downstream code reads them, so the body logged later is
        // whatever the handler consumed.
        if (AUDIT_LOG.isDebugEnabled() && !isBlacklistedPath) {
            request = new ContentCachingRequestWrapper(request);
        }
        // The response wrapper buffers everything written to it instead of sending it, which is
        // why copyBodyToResponse must run after the chain.
        if (AUDIT_LOG.isTraceEnabled() && !isBlacklistedPath) {
            response = new ContentCachingResponseWrapper(response);
        }

        // Placing this in a finally block to make sure that we log even if there was some other error thrown while serving this request
        try {
            chain.doFilter(request, response);
        } finally {
            // Measured in the finally so a thrown exception still gets an execution time recorded
            // before it propagates.
            final long executionTimeNs = System.nanoTime() - startTimeNs;
            MDC.put(DiagnosticMdcKeys.EXECUTIONTIME.name(), Long.toString(executionTimeNs));

            // Kept as a nullable Integer: if getStatus throws, the status stays null, RESPONSECODE
            // is never put, and the completion lines print null.
            Integer httpResponseStatus = null;
            try {
                httpResponseStatus = response.getStatus();
            } catch (Exception ignored) {
            	log.error("Error caught during fetching of  httpResponseStatus");
            }
            if(httpResponseStatus != null) {
                MDC.put(DiagnosticMdcKeys.RESPONSECODE.name(), httpResponseStatus.toString());
            }

            // Debug level chooses among three messages: a cached request with body text, a cached
            // request with no bytes read, or an uncached request.
            if(AUDIT_LOG.isDebugEnabled()) {
                // With debug on, the request is wrapped exactly when the path is not blacklisted,
                // so the else branch is reached only for blacklisted paths.
                if (!isBlacklistedPath && request instanceof ContentCachingRequestWrapper cachedRequest) {
                    final byte[] contentBytes = cachedRequest.getContentAsByteArray();
                    // An empty cache, such as a GET with no body or a handler that never read the
                    // body, gives null and selects the shorter message without body text.
                    final String content = (contentBytes.length == 0) ? null :
                            new String(contentBytes, cachedRequest.getCharacterEncoding());

                    if (content != null) {
                        // cachedRequest and request are the same object here, so reading headers
                        // from either gives the same values; the body text is the last
                        // placeholder.
                        AUDIT_LOG.debug("Request {} an Authorization header.  Its accept header is {}, accept-encoding header is {}, accept-language header is {}, the user-agent header is {}, the body contains {} bytes, a {} content-type header, and {} a validate request.\nThe request body is:\n{}",
                                cachedRequest.getHeader(AUTHORIZATION) == null ? DOES_NOT_HAVE : "has",
                                cachedRequest.getHeader(ACCEPT) == null ? EMPTY : cachedRequest.getHeader(ACCEPT),
                                request.getHeader(ACCEPT_ENCODING) == null ? EMPTY : request.getHeader(ACCEPT_ENCODING),
                                request.getHeader(ACCEPT_LANGUAGE) == null ? EMPTY : request.getHeader(ACCEPT_LANGUAGE),
                                request.getHeader(USER_AGENT) == null ? EMPTY : request.getHeader(USER_AGENT),
                                contentBytes.length,
                                cachedRequest.getContentType() == null ? EMPTY : cachedRequest.getContentType(),
                                request.getHeader(NF_VALIDATE) == null ? IS_NOT :"is",
                                content
                        );
                    } else {
                        AUDIT_LOG.debug("Request {} an Authorization header.  It's accept header is {}, accept-encoding header is {}, accept-language header is {}, the user-agent header is {}, the body contains {} bytes, a {} content-type header, and {} a validate request.",
                                cachedRequest.getHeader(AUTHORIZATION) == null ? DOES_NOT_HAVE : "has",
                                cachedRequest.getHeader(ACCEPT) == null ? EMPTY : cachedRequest.getHeader(ACCEPT),
                                request.getHeader(ACCEPT_ENCODING) == null ? EMPTY : request.getHeader(ACCEPT_ENCODING),
                                request.getHeader(ACCEPT_LANGUAGE) == null ? EMPTY : request.getHeader(ACCEPT_LANGUAGE),
                                request.getHeader(USER_AGENT) == null ? EMPTY : request.getHeader(USER_AGENT),
                                contentBytes.length,
                                cachedRequest.getContentType() == null ? EMPTY : cachedRequest.getContentType(),
                                request.getHeader(NF_VALIDATE) == null ? IS_NOT :"is"
                        );
                    }
                } else {
                    // Nothing was cached, so the size comes from the Content-Length header instead
                    // of a byte count, shown as "unspecified-length" when that header is absent.
                    AUDIT_LOG.debug("Request {} an Authorization header.  Its accept header is {}, accept-encoding header is {}, accept-language header is {}, the user-agent header is {}, the body contains {} bytes, a {} content-type header, and {} a validate request.\nThe request body is omitted because the requested path matches a configured 'dont-log-payload' URL pattern.",
                            request.getHeader(AUTHORIZATION) == null ? DOES_NOT_HAVE : "has",
                            request.getHeader(ACCEPT) == null ? EMPTY : request.getHeader(ACCEPT),
                            request.getHeader(ACCEPT_ENCODING) == null ? EMPTY : request.getHeader(ACCEPT_ENCODING),
                            request.getHeader(ACCEPT_LANGUAGE) == null ? EMPTY : request.getHeader(ACCEPT_LANGUAGE),
                            request.getHeader(USER_AGENT) == null ? EMPTY : request.getHeader(USER_AGENT),
                            request.getHeader("Content-Length") == null ? "unspecified-length" : request.getHeader("Content-Length"),
                            request.getContentType() == null ? EMPTY : request.getContentType(),
                            request.getHeader(NF_VALIDATE) == null ? IS_NOT :"is"
                    );
                }
            }

            if(AUDIT_LOG.isTraceEnabled()) {
                // As with the request, trace being on means the response was wrapped unless the
                // path is blacklisted.
                if (!isBlacklistedPath && response instanceof ContentCachingResponseWrapper cachedResponse) {
                    final byte[] responseBytes = cachedResponse.getContentAsByteArray();

                    if(responseBytes.length > 0) {
                        final String logResponseBody = new String(responseBytes, cachedResponse.getCharacterEncoding());
                        // Sends the buffered bytes on to the real response after they have been
                        // decoded into logResponseBody; without this call the client would not
                        // receive the body.
                        cachedResponse.copyBodyToResponse();
                        AUDIT_LOG.trace("Response body contains {} bytes and the response content-type header is {}\nThe response body is as follows:\n{}",
                                responseBytes.length, cachedResponse.getContentType(), logResponseBody);
                    } else {
                        AUDIT_LOG.trace("Response body contains 0 bytes and the response content-type header is {}", cachedResponse.getContentType());
                    }
                } else {
                    AUDIT_LOG.trace("The response body is omitted because the requested path matches a configured 'dont-log-payload' URL pattern.");
                }

            }

            // For example 1_500 ns becomes "1.50µs" and 2_340_000 ns becomes "2.34ms".
            final String humanReadableExecutionTime = formatNanos(executionTimeNs);

            AUDIT_LOG.info("HTTP {} to {}{} returned with a {} response status in {}ns ({}) (elapsed time.)",
                    httpMethod, requestUri, (queryString == null ? "" : "?" + queryString),
                    httpResponseStatus,
                    executionTimeNs,
                    humanReadableExecutionTime);
            // Both completion lines are written while the MDC still holds every key set above. The
            // keys are removed right after because MDC is per-thread, and a pooled servlet thread
            // would otherwise carry them into its next request.
            log.info("HTTP {} to {}{} returned a {} response status in {}ns ({}) (elapsed time.)",
                    httpMethod, requestUri, (queryString == null ? "" : "?" + queryString),
                    httpResponseStatus,
                    executionTimeNs,
                    humanReadableExecutionTime);

            // clean up the mdc
            Arrays.stream(DiagnosticMdcKeys.values())
                    .map(DiagnosticMdcKeys::name)
                    .forEach(MDC::remove);

            // remove the contextual values
            ContextualMdcValues.removeValues();
        }
    }

    private boolean isBlacklistedPath(final String path) {
        final AntPathMatcher pathMatcher = new AntPathMatcher();
        for (final String pattern : auditLogBlackListUrlPatterns) {
            if (pathMatcher.match(pattern, path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the unit from the first threshold the value falls below: 999 gives "999ns", 1_500
     * gives "1.50µs", 2_340_000 gives "2.34ms". String.format uses the default locale, so the
     * decimal separator may not be '.'.
     */
    static String formatNanos(final long nanos) {
        // 1. < 1 µs: show raw nanoseconds
        if (nanos < 1_000L) {
            return nanos + "ns";
        }
        // 2. < 1 ms: show µs (with 2 decimal places)
        else if (nanos < 1_000_000L) {
            return String.format("%.2fµs", nanos / 1_000.0);
        }
        // 3. < 1 s: show ms (with 2 decimal places)
        else if (nanos < 1_000_000_000L) {
            return String.format("%.2fms", nanos / 1_000_000.0);
        }
        // 4. < 1 minute: show seconds (with 2 decimal places)
        else if (nanos < 60_000_000_000L) {
            return String.format("%.2fs", nanos / 1_000_000_000.0);
        }
        // 5. A minute or more, show how many minutes and remaining seconds.
        else {
            // For 90_500_000_000 ns, totalSeconds is 90 and minutes is 1; integer division drops
            // the fraction, and the next line recovers it from the raw nanos.
            final long totalSeconds = nanos / 1_000_000_000L;
            final long minutes = totalSeconds / 60;
            // Seconds left after removing whole minutes, plus fractional part from nanos
            final double seconds = (nanos - minutes * 60_000_000_000L) / 1_000_000_000.0;
            return String.format("%dm %.2fs", minutes, seconds);
        }
    }
}
