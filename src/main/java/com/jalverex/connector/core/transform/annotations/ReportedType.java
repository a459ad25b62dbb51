package com.jalverex.connector.core.transform.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The type reported for a parameter or return value declared as Object.
 */
@Target({ElementType.PARAMETER, ElementType.METHOD})
public @interface ReportedType {
    // Putting this on an element not declared as Object fails the build.
    Class<?> value();
}
