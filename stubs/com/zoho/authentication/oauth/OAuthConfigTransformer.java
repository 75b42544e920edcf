// Stands in for the platform's OAuth sign-in: the product's change to each feature as it enters the cache.
package com.zoho.authentication.oauth;

public interface OAuthConfigTransformer {

    OAuthFeature transformFeature(OAuthFeature feature) throws OAuthException;
}
