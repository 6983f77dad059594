package com.belrito.android.xsilibrary.core;

/**
 * The BroadWorks user profile (XSI /user/{id}/profile), kept as JSON between sessions.
 */
public class UserProfileData
{
    private String userId;
    private String firstName;
    private String lastName;
    private String ownPhoneNumber;
    private String groupId;
    private String serviceProvider;
    private boolean enterprise;
    private String passwordExpiresDays;
    private String countryCode;
    private String extension;
    private String emailAddress;
    private String impId;
    private String nationalPrefix;
    private String portalPasswordChange;
    private String fac;
    private String registrations;
    private String ciId;
    private String ciEmail;

    public String getName()
    {
        if (firstName == null) return lastName;
        return (lastName == null) ? firstName : firstName + " " + lastName;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getOwnPhoneNumber() { return ownPhoneNumber; }
    public void setOwnPhoneNumber(String ownPhoneNumber) { this.ownPhoneNumber = ownPhoneNumber; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public void setServiceProvider(String serviceProvider) { this.serviceProvider = serviceProvider; }
    public void setEnterprise(boolean enterprise) { this.enterprise = enterprise; }
    public String getPasswordExpiresDays() { return passwordExpiresDays; }
    public void setPasswordExpiresDays(String passwordExpiresDays) { this.passwordExpiresDays = passwordExpiresDays; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public String getImpId() { return impId; }
    public void setImpId(String impId) { this.impId = impId; }
    public void setNationalPrefix(String nationalPrefix) { this.nationalPrefix = nationalPrefix; }
    public String getPortalPasswordChange() { return portalPasswordChange; }
    public void setPortalPasswordChange(String portalPasswordChange) { this.portalPasswordChange = portalPasswordChange; }
    public String getFac() { return fac; }
    public void setFac(String fac) { this.fac = fac; }
    public String getRegistrations() { return registrations; }
    public void setRegistrations(String registrations) { this.registrations = registrations; }
    public void setCiId(String ciId) { this.ciId = ciId; }
    public String getCiEmail() { return ciEmail; }
    public void setCiEmail(String ciEmail) { this.ciEmail = ciEmail; }
}
