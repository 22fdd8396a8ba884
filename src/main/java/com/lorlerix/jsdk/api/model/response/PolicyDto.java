/*
 * A plain data holder for one policy in an API response. Each field has a getter and a setter, and
 * there is a no-argument constructor, so a caller can create an empty instance and fill it
 * afterwards. Most values are kept as text: priority, inclusive, enabled and creationTime are
 * strings and are never parsed here. The owner, filter, action and match details are held as
 * nested objects.
 */
package com.lorlerix.jsdk.api.model.response;

import com.lorlerix.jsdk.api.model.response.fetchData.PolicyMatchDTO;

public class PolicyDto {

    private String id;
    private String name;
    /**
     * Owner, filter and action are not covered by the full constructor, so they are set only
     * through their setters.
     */
    private PolicyOwnerDto owner;
    private String creationTime;
    private String priority;
    private PolicyFilterDto filter;
    private String inclusive;
    private PolicyActionDto action;
    private String productLevel;
    /**
     * Kept as the raw text value; nothing in this class turns it into a boolean.
     */
    private String enabled;
    private String policyContext;
    private PolicyMatchDTO policyMatch;

    /**
     * Leaves every field null; a caller fills it through the setters.
     */
    public PolicyDto() {
        // Empty Ctor
    }

    /**
     * Takes every field except owner, filter and action, so those three stay null until their
     * setters are called.
     */
    public PolicyDto(String id, String name, String creationTime, String priority, String inclusive, String productLevel, String enabled, String policyContext, PolicyMatchDTO policyMatch) {
        this.id = id;
        this.name = name;
        this.creationTime = creationTime;
        this.priority = priority;
        this.inclusive = inclusive;
        this.productLevel = productLevel;
        this.enabled = enabled;
        this.policyContext = policyContext;
        this.policyMatch = policyMatch;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PolicyOwnerDto getOwner() {
        return owner;
    }

    public void setOwner(PolicyOwnerDto owner) {
        this.owner = owner;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public PolicyFilterDto getFilter() {
        return filter;
    }

    public void setFilter(PolicyFilterDto filter) {
        this.filter = filter;
    }

    public String getInclusive() {
        return inclusive;
    }

    public void setInclusive(String inclusive) {
        this.inclusive = inclusive;
    }

    public PolicyActionDto getAction() {
        return action;
    }

    public void setAction(PolicyActionDto action) {
        this.action = action;
    }

    public String getProductLevel() {
        return productLevel;
    }

    public void setProductLevel(String productLevel) {
        this.productLevel = productLevel;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getPolicyContext() {
        return policyContext;
    }

    public void setPolicyContext(String policyContext) {
        this.policyContext = policyContext;
    }

    public PolicyMatchDTO getPolicyMatch() {
        return policyMatch;
    }

    public void setPolicyMatch(PolicyMatchDTO policyMatch) {
        this.policyMatch = policyMatch;
    }
}
