package com.jalverex.connector.core.transform.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The release stage of a {@link FunctionMetadata} class. Its label is added to the function's name.
 */
@Target(ElementType.TYPE)
public @interface ReleaseStage {
    Stage value();

    enum Stage {
        /**
         * The name is written as releaseStage and the label is appended in parentheses, so "F"
         * becomes "F (Beta)".
         */
        BETA("beta", "Beta");

        private final String name;
        private final String label;

        Stage(String name, String label) {
            this.name = name;
            this.label = label;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }
    }
}
