// Stand-in for the USB/network licence dongle driver (SecurityDogFactory). No dongle and no
// driver are on these machines, so every dongle it hands out answers as a missing device does.
package com.welvitix.security;

public class SecurityDogFactory {

    /** The development-licence dongle: its driver is not installed. */
    public static SecurityProcessor getDevelopLimitor() {
        return new SecurityProcessor();
    }

    /** A dongle served over the network at ip:port: no such dongle answers. */
    public static SecurityProcessor getNetDog(String ip, int port, String password, String formula) {
        return new SecurityProcessor();
    }

    /** The local USB dongle: its driver is not installed. */
    public static SecurityProcessor getLocalDog(String password, String formula, String softwareFirms) {
        return new SecurityProcessor();
    }
}
