/*
 * Keeps only the path to the organisation name: signUp, then servicePoint, then organization, then
 * name. Any level can be null, so a reader checks each step before calling the next getter.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * 入住状态（signup/querycheckinstatus 返回的列表项）
 */
public class InstatusMessageBean {

    private SignUpBean signUp;

    public SignUpBean getSignUp() {
        return signUp;
    }

    public static class SignUpBean {

        private ServicePointBean servicePoint;

        public ServicePointBean getServicePoint() {
            return servicePoint;
        }
    }

    public static class ServicePointBean {

        private OrganizationBean organization;

        public OrganizationBean getOrganization() {
            return organization;
        }
    }

    public static class OrganizationBean {

        private String name;

        public String getName() {
            return name;
        }
    }
}
