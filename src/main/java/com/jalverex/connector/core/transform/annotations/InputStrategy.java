package com.jalverex.connector.core.transform.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * How a parameter's value may be given.
 */
@Target(ElementType.PARAMETER)
public @interface InputStrategy {
    Strategy value();

    /**
     * Only CONSTANT_ONLY adds a parameterType; ANY reports the parameter like an unannotated one.
     */
    enum Strategy {
        /**
         * Only a constant may be given. Reported as the parameterType "constant".
         */
        CONSTANT_ONLY,
        /**
         * A constant or any other expression may be given.
         */
        ANY
    }
}
