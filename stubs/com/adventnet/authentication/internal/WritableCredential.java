// Stands in for the platform's authentication: a credential while it is being put together (roles added),
// before AuthUtil.transform makes the Credential that a thread carries.
package com.adventnet.authentication.internal;

import java.util.List;

import com.adventnet.authentication.Credential;

public class WritableCredential extends Credential {

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setRoles(List<String> roles) {
        this.roles.clear();
        this.roles.addAll(roles);
    }

    public void addRole(String role) {
        if (!roles.contains(role)) {
            roles.add(role);
        }
    }
}
