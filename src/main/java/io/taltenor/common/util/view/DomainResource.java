/*
 * Marks domain types that DomainResolver handles; asCreate takes a resolver and by default returns
 * null.
 */
package io.taltenor.common.util.view;

public interface DomainResource<C> {
    default C asCreate(DomainResolver resolver) {
        return null;
    }
}
