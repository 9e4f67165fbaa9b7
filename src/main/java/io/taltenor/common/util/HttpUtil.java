/*
 * Builds a ServletWebRequest for the current thread's Spring request by reflection. The
 * constructor and the getRequest method are looked up once when the class loads. Each call then
 * takes the thread-bound request attributes, pulls out the servlet request and wraps it in a new
 * ServletWebRequest. Every failure surfaces as IllegalStateException.
 */
package io.taltenor.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import lombok.experimental.UtilityClass;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.request.ServletWebRequest;

@UtilityClass
@SuppressWarnings("unchecked")
public class HttpUtil {

    /**
     * The parameter is matched by simple type name rather than a class literal, so no servlet
     * request class is referenced directly; if no constructor matches, class initialization fails.
     */
    private final static Constructor<ServletWebRequest> servletWebRequestConstructor =
            (Constructor<ServletWebRequest>) Arrays.stream(ServletWebRequest.class.getConstructors())
                    .filter(c -> c.getParameterCount() == 1)
                    .filter(c -> c.getParameterTypes()[0].getSimpleName().equals("HttpServletRequest"))
                    .findAny()
                    .orElseThrow(() -> new IllegalStateException("Failed to locate constructor for ServletWebRequest."));

    private final static Method getRequestMethod =
            Arrays.stream(ServletRequestAttributes.class.getMethods())
                    .filter(m -> m.getName().equals("getRequest"))
                    .filter(m -> m.getParameterCount() == 0)
                    .findAny()
                    .orElseThrow(() -> new IllegalStateException("Failed to locate ServletRequestAttributes.getRequest() method."));

    /**
     * Utility method for extracting HttpServletRequest info from this thread's RequestAttributes instance.
     *
     * @return A link to this thread's ServletWebRequest instance or an IllegalStateException on failure.
     */
    public static ServletWebRequest getServletWebRequest() {
        // Null here means no request is bound to this thread, for example in a background task.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();

        if(attributes == null){
            throw new IllegalStateException("Missing RequestAttributes. This does not appear to be a Spring managed web-request thread.");
        }

        if(!(attributes instanceof ServletRequestAttributes)){
            throw new IllegalStateException("This does not appear to be a web request handling thread. Expected ServletRequestAttributes, but actual type is: " + attributes.getClass());
        }

        try {
            // Reflection and constructor errors, including an exception thrown inside either call,
            // are all wrapped with the original as cause.
            Object httpServletRequest = getRequestMethod.invoke(attributes);
            return servletWebRequestConstructor.newInstance(httpServletRequest);
        } catch (Exception e){
            throw new IllegalStateException("Failed to create a ServletWebRequest.  See caused by.", e);
        }
    }
}
