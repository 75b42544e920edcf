// Stands in for the platform's security layer: the request of the current thread, safe XML parsers and
// content-type detection of uploads.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    /** The request the current thread serves, as set by setCurrentRequest; null outside a request. */
    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    /** Called by the dispatcher around each request (null when it ends). */
    public static void setCurrentRequest(HttpServletRequest request) {
        if (request == null) {
            CURRENT_REQUEST.remove();
        } else {
            CURRENT_REQUEST.set(request);
        }
    }

    /** The request's path inside the web application. */
    public static String getRequestPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        return contextPath != null && uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
    }

    /** A namespace-aware parser that refuses DOCTYPEs and external entities. */
    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    /** The content type of the file, from its bytes, else from the file name when one is given. */
    public static String getMimeTypeUsingTika(File file, String fileName) throws IOException {
        String type;
        try (InputStream in = new java.io.BufferedInputStream(Files.newInputStream(file.toPath()))) {
            type = URLConnection.guessContentTypeFromStream(in);
        }
        if (type == null && fileName != null) {
            type = URLConnection.guessContentTypeFromName(fileName);
        }
        if (type == null) {
            type = Files.probeContentType(file.toPath());
        }
        return type != null ? type : "application/octet-stream";
    }
}
