/*
 * Read-only organisation record with a key, a name, a street and up to five photos. The photos are
 * held as separate fields orgPhoto1 to orgPhoto5 rather than a list, so a reader checks each one,
 * and any of them may be null.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * An organisation from appOrganization/queryAll.
 */
public class InstitutionsBean {
    private String pkOrganization;
    private String name;
    private String street;
    private String orgPhoto1;
    private String orgPhoto2;
    private String orgPhoto3;
    private String orgPhoto4;
    private String orgPhoto5;

    public String getPkOrganization() {
        return pkOrganization;
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getOrgPhoto1() {
        return orgPhoto1;
    }

    public String getOrgPhoto2() {
        return orgPhoto2;
    }

    public String getOrgPhoto3() {
        return orgPhoto3;
    }

    public String getOrgPhoto4() {
        return orgPhoto4;
    }

    public String getOrgPhoto5() {
        return orgPhoto5;
    }
}
