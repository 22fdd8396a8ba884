package org.lorlerix.agent.api.model;

/**
 * The kind of package a dependency comes from.
 */
public enum DependencyType {
    GO
}
