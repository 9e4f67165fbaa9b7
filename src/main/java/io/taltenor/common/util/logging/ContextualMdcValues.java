/*
 * Names the contextual MDC keys, each "context." plus the constant name, e.g. "context.userId",
 * and clears all of them from the current thread's MDC in one call.
 */
package io.taltenor.common.util.logging;

import java.util.Arrays;

import org.slf4j.MDC;

public enum ContextualMdcValues {

    organizationId, networkId, userId, identityId,
    conversationId,
    idp, clientId, name, email;

    private final String mdcKey;

    private ContextualMdcValues() {
        mdcKey = "context." + name();
    }

    public String getMdcKey() {
        return mdcKey;
    }

    public static void removeValues() {
        Arrays.stream(values())
                .map(ContextualMdcValues::getMdcKey)
                .forEach(MDC::remove);
    }
}
