package com.calvodex.servicedesk.setup.util;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The proxy for outside connections (settings sdp.proxy.host and sdp.proxy.port); none when no host is set.
 */
public class ProxySettingsUtil {

    private static final ProxySettingsUtil INSTANCE = new ProxySettingsUtil();

    public static ProxySettingsUtil getInstance() {
        return INSTANCE;
    }

    public Proxy fetchProxy() {
        String host = System.getProperty("sdp.proxy.host", "");
        if (host.isEmpty()) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(System.getProperty("sdp.proxy.port", "3128"))));
    }
}
