package com.jalverex.connector.core.transform.annotations;

/**
 * A platform that a transform function runs on.
 */
public enum Platform {
    /**
     * The lowercase name is what the metadata lists under platforms.
     */
    CLOUD("cloud"),
    SOFTWARE("software");

    private final String name;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
