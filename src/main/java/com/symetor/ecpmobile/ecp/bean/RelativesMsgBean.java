/*
 * Read-only record of a relative: member and user keys, names, sex, age and the organisation they
 * signed up with. age is an int, so an absent age reads 0, the same as a real 0.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * A relative of the logged-in user, from member/querymemberbypersonal.
 */
public class RelativesMsgBean {
    private String pkMember;
    private String pkUser;
    private String name;
    private String nickName;
    private String sex;
    private int age;
    private String signUpOrgName;

    public String getPkMember() {
        return pkMember;
    }

    public String getPkUser() {
        return pkUser;
    }

    public String getName() {
        return name;
    }

    public String getNickName() {
        return nickName;
    }

    public String getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public String getSignUpOrgName() {
        return signUpOrgName;
    }
}
