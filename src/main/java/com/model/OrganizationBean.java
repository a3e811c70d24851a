/*
 * Plain holder for an organization id and registration code, filled either by the two-argument
 * constructor or by the setters.
 */
package com.model;

public class OrganizationBean {
    String organizationId, registrationCode;
    int id;

    /**
     * Values are stored as given, with no null or format checks, and id stays at its default of 0.
     */
    public OrganizationBean(String organizationId, String registrationCode) {
        this.registrationCode = registrationCode;
        this.organizationId = organizationId;

    }

    public OrganizationBean() {

    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationId() {
        return organizationId;
    }


    public String getRegistrationCode() {
        return registrationCode;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }
}
