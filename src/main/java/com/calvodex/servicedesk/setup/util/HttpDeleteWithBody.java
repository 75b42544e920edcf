/*
 * Lets a DELETE carry a request entity: the entity-enclosing base holds the body, and getMethod
 * supplies the verb sent.
 */
package com.calvodex.servicedesk.setup.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP DELETE that carries a body.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

    public HttpDeleteWithBody(URI uri) {
        setURI(uri);
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
