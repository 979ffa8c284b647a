// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.secrets.api.annotation;

import io.gravitee.secrets.api.el.FieldKind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a configuration field that may read secrets when it is evaluated. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Secret {
    FieldKind value();
}
