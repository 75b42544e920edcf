// Stands in for the platform's SAML sign-in: what the identity provider's assertion says about the user.
package com.adventnet.authentication.saml;

import java.util.List;
import java.util.Map;

public class Auth {

    private final String nameId;
    private final String nameIdFormat;
    private final String sessionIndex;
    private final Map<String, List<String>> attributes;

    public Auth(String nameId, String nameIdFormat, String sessionIndex, Map<String, List<String>> attributes) {
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.sessionIndex = sessionIndex;
        this.attributes = attributes;
    }

    public String getNameId() {
        return nameId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    /** The assertion's attributes: name to values. */
    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}
