package com.jalverex.connector.core.transform.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the one method of a {@link FunctionMetadata} class whose name is the function's id.
 */
@Target(ElementType.METHOD)
public @interface RegisteredFunction {
}
