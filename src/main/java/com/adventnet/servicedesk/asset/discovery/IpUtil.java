/*
 * Converts dotted IPv4 text to a 32-bit number held in a long and back again, and tests whether an
 * address lies between two others.
 */
package com.adventnet.servicedesk.asset.discovery;

/**
 * IPv4 addresses as numbers.
 */
public class IpUtil {

    /** The address a.b.c.d as the number a*2^24 + b*2^16 + c*2^8 + d. */
    public static long getAddrLong(String address) {
        String[] parts = address.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        }
        long value = 0;
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    public static String convertAddr(long value) {
        return ((value >> 24) & 0xff) + "." + ((value >> 16) & 0xff) + "." + ((value >> 8) & 0xff) + "." + (value & 0xff);
    }

    public static boolean isAddressInRange(String address, String lowAddress, String highAddress) {
        long value = getAddrLong(address);
        // Both bounds are inclusive. When the low bound is above the high one, the result is
        // always false.
        return value >= getAddrLong(lowAddress) && value <= getAddrLong(highAddress);
    }
}
