/*
 * Collects snake_case string keys for network details such as IP address, gateway, subnet mask,
 * MAC address and DHCP settings, as public constants so every user shares one spelling.
 */
package com.calvodex.sdpod.v3api.utils;

public class NetworkAdapterConstant {

    public static final String ID = "id";
    public static final String IP_ADDRESS = "ip_address";
    public static final String DESCRIPTION = "description";
    public static final String DHCP_SERVER = "dhcp_server";
    public static final String GATEWAY = "gateway";
    public static final String IPNET_MASK = "ipnet_mask";
    public static final String IS_DHCP = "is_dhcp";
    public static final String MAC_ADDRESS = "mac_address";
    public static final String NAME = "name";
    public static final String NETWORK = "network";
    public static final String NIC_LEASE = "nic_lease";
    public static final String DHCP = "dhcp";
}
