package com.jalverex.connector.core.transform.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method whose parameters and return value are described in the metadata JSON. The
 * descriptions are taken from the method's javadoc.
 */
@Target(ElementType.METHOD)
public @interface FunctionElementsMetadata {
}
