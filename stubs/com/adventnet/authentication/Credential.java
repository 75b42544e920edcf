// Stands in for the platform's authentication: who the current thread acts for (a login account and its roles).
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.List;

public class Credential {

    protected Long userId;
    protected Long loginId;
    protected Long accountId;
    protected String loginName;
    protected String domainName;
    protected String serviceName;
    protected List<String> roles = new ArrayList<>();

    public Credential() {
    }

    /** A copy of another credential. */
    public Credential(Credential other) {
        userId = other.userId;
        loginId = other.loginId;
        accountId = other.accountId;
        loginName = other.loginName;
        domainName = other.domainName;
        serviceName = other.serviceName;
        roles.addAll(other.roles);
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getLoginName() {
        return loginName;
    }

    public List<String> getRoles() {
        return new ArrayList<>(roles);
    }

    @Override
    public String toString() {
        return "Credential[userId=" + userId + ", login=" + loginName + ", domain=" + domainName + ", service=" + serviceName + ", roles=" + roles + "]";
    }
}
