/*
 * Mutable record of one resolved dependency with a getter and a setter per field. Equality and
 * hashing use all six fields. toString prints group:artifact:version, with the commit in place of
 * a null version.
 */
package org.lorlerix.agent.api.model;

import java.util.Objects;

/**
 * Plain data holder for one dependency found by a resolver.
 */
public class DependencyInfo {

    private String groupId;
    private String artifactId;
    /**
     * The Go resolver sets either this or commit, never both.
     */
    private String version;
    private String commit;
    /**
     * Filled by GoUtils.setSha1 from the artifactId and the version or commit, so it must be
     * recomputed whenever those change.
     */
    private String sha1;
    private DependencyType dependencyType;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain DependencyInfo, even with the same fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DependencyInfo that = (DependencyInfo) o;
        return Objects.equals(groupId, that.groupId) && Objects.equals(artifactId, that.artifactId)
                && Objects.equals(version, that.version) && Objects.equals(commit, that.commit)
                && Objects.equals(sha1, that.sha1) && dependencyType == that.dependencyType;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals; changing a field after the object is put into a
        // HashSet or used as a HashMap key changes its hash.
        return Objects.hash(groupId, artifactId, version, commit, sha1, dependencyType);
    }

    @Override
    public String toString() {
        // For example, group "owner", artifact "github.com/owner/repo", no version and commit
        // "abc" prints "owner:github.com/owner/repo:abc (GO, sha1 …)". Null fields print as
        // "null".
        return groupId + ":" + artifactId + ":" + (version != null ? version : commit) + " (" + dependencyType + ", sha1 " + sha1 + ")";
    }
}
