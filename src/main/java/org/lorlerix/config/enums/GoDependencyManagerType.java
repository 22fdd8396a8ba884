package org.lorlerix.config.enums;

/**
 * The Go dependency managers, by the value of the go.dependencyManager setting.
 */
public enum GoDependencyManagerType {
    VGO("vgo"),
    MODULES("modules");

    private final String type;

    GoDependencyManagerType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
