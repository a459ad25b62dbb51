package com.jalverex.connector.core.transform.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Describes a transform function class. Each of its methods annotated with
 * {@link FunctionElementsMetadata} becomes one entry of the metadata JSON.
 */
@Target(ElementType.TYPE)
public @interface FunctionMetadata {
    /**
     * Written as the function's name, with any ReleaseStage label appended.
     */
    String name();

    String shortDescription();

    String longDescription();

    Category category();

    /**
     * The platforms the function runs on. Giving none fails the build.
     */
    Platform[] platforms() default {};

    enum Category {
        /**
         * The label, not the constant name, is written as category, so STRING appears as "String".
         */
        STRING("String");

        private final String category;

        Category(String category) {
            this.category = category;
        }

        public String getCategory() {
            return category;
        }
    }
}
