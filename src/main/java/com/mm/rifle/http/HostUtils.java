package com.mm.rifle.http;

import java.util.regex.Pattern;

public class HostUtils {
    public static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    /**
     * True for a host that is already an IP address (IPv6 hosts contain ':'), which needs no
     * rewrite.
     */
    public static boolean shouldBypass(String host) {
        return IPV4.matcher(host).matches() || host.contains(":");
    }
}
