// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.secrets.api.el;

public enum FieldKind {
    PASSWORD
}
