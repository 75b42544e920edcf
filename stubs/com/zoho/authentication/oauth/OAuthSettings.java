// Stands in for the platform's OAuth sign-in: one identity provider (a row of OAuthProviders).
package com.zoho.authentication.oauth;

public class OAuthSettings {

    private final long id;
    private final String name;
    private final String clientID;
    private final String endpointURL;
    private final String tokenURL;

    public OAuthSettings(long id, String name, String clientID, String endpointURL, String tokenURL) {
        this.id = id;
        this.name = name;
        this.clientID = clientID;
        this.endpointURL = endpointURL;
        this.tokenURL = tokenURL;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getClientID() {
        return clientID;
    }

    /** The provider's authorization endpoint. */
    public String getEndpointURL() {
        return endpointURL;
    }

    public String getTokenURL() {
        return tokenURL;
    }
}
