// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.secrets.api.el;

/** Tells an evaluation whether the field may read secrets, and which field it is. */
public record SecretFieldAccessControl(boolean allowed, FieldKind allowedFieldKind, String fieldName) {}
