// Stands in for the platform's OAuth sign-in: what one feature (e.g. AUTHENTICATION) of a provider uses
// (a row of OAuthFeatures).
package com.zoho.authentication.oauth;

import java.net.Proxy;

public class OAuthFeature {

    private final String name;
    private final long pid;
    private final String resourceURL;
    private final String clientSecret;
    private final String scope;
    private final String featureRedirectURL;
    private String errorRedirectURL;
    private boolean refreshTokenSupported;
    private boolean enabled;
    private String logoutURL;
    private String mappedProperty;
    private String userProperty;
    private String protocol;
    private Proxy proxy;

    private OAuthFeature(String name, long pid, String resourceURL, String clientSecret, String scope, String featureRedirectURL) {
        this.name = name;
        this.pid = pid;
        this.resourceURL = resourceURL;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.featureRedirectURL = featureRedirectURL;
    }

    public String getName() {
        return name;
    }

    public long getPid() {
        return pid;
    }

    /** Where the user's details are read with the access token. */
    public String getResourceURL() {
        return resourceURL;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public String getFeatureRedirectURL() {
        return featureRedirectURL;
    }

    public String getErrorRedirectURL() {
        return errorRedirectURL;
    }

    public boolean isRefreshTokenSupported() {
        return refreshTokenSupported;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLogoutURL() {
        return logoutURL;
    }

    /** How the user property's value names a local user (email, upn, WindowsName). */
    public String getMappedProperty() {
        return mappedProperty;
    }

    /** The key of the user's details that identifies the user. */
    public String getUserProperty() {
        return userProperty;
    }

    public String getProtocol() {
        return protocol;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public static class OAuthFeatureBuilder {

        private final OAuthFeature feature;

        public OAuthFeatureBuilder(String name, long pid, String resourceURL, String clientSecret, String scope, String featureRedirectURL) {
            feature = new OAuthFeature(name, pid, resourceURL, clientSecret, scope, featureRedirectURL);
        }

        public OAuthFeatureBuilder errorRedirectURL(String errorRedirectURL) {
            feature.errorRedirectURL = errorRedirectURL;
            return this;
        }

        public OAuthFeatureBuilder isRefreshTokenSupported(boolean refreshTokenSupported) {
            feature.refreshTokenSupported = refreshTokenSupported;
            return this;
        }

        public OAuthFeatureBuilder isEnabled(boolean enabled) {
            feature.enabled = enabled;
            return this;
        }

        public OAuthFeatureBuilder logoutURL(String logoutURL) {
            feature.logoutURL = logoutURL;
            return this;
        }

        public OAuthFeatureBuilder mappedProperty(String mappedProperty) {
            feature.mappedProperty = mappedProperty;
            return this;
        }

        public OAuthFeatureBuilder userProperty(String userProperty) {
            feature.userProperty = userProperty;
            return this;
        }

        public OAuthFeatureBuilder protocol(String protocol) {
            feature.protocol = protocol;
            return this;
        }

        public OAuthFeatureBuilder proxy(Proxy proxy) {
            feature.proxy = proxy;
            return this;
        }

        public OAuthFeature build() {
            return feature;
        }
    }
}
