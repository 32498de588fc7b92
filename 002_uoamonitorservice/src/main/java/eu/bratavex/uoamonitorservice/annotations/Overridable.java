package eu.bratavex.uoamonitorservice.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that a reference profile may override. A restorable override can be reset to the
 * template's value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Overridable {
    /**
     * When false, overriding the field does not mark the entity restorable (see
     * EntityGeneric.override).
     */
    boolean restorable() default false;
}
