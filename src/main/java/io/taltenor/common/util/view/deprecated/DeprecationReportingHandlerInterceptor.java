package io.taltenor.common.util.view.deprecated;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Slf4j
public class DeprecationReportingHandlerInterceptor implements HandlerInterceptor, DeprecationSupport {

    /**
     * At most 250 handler methods and paths are cached. Beyond that, entries are evicted and
     * recomputed on demand.
     */
    private final Cache<Pair<HandlerMethod, String>, List<Deprecation>> cache;

    public DeprecationReportingHandlerInterceptor() {
        cache = Caffeine.newBuilder().maximumSize(250).build();
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        if (handler instanceof HandlerMethod) {
            HandlerMethod method = (HandlerMethod) handler;

            // The cached list is built once per handler and servlet path, so the endpoint entry names
            // the path requested. Usages are re-evaluated on every request.
            Optional.ofNullable(cache.get(Pair.of(method, request.getServletPath()), key -> DeprecatedUtil.findDeprecations(method, key.getRight())))
                    .filter(deprecations -> !deprecations.isEmpty())
                    .ifPresent(deprecations -> addDeprecations(DeprecatedUtil.findUsages(deprecations, request, method)));
        }
        // The request is never blocked. Deprecations are only reported.
        return true;
    }

}
