// Stand-in for the USB/network licence dongle driver (SecurityProcessor). It answers as a machine
// with no dongle and no driver: the driver library is not loaded, no dongle is found, and it holds
// no content, no MD5 and no licence.
package com.welvitix.security;

public class SecurityProcessor {

    /** 0 when the driver library is loaded; here it is not. */
    public int isLoadDll() {
        return 1;
    }

    /** Empty when a dongle is ready; otherwise why it is not. */
    public String dogState() {
        return "未检测到加密狗";
    }

    public String readContent() throws Exception {
        throw new Exception("未检测到加密狗");
    }

    public String getMd5String() {
        return "";
    }

    /** 0 when the dongle is bound to this machine's MAC address. */
    public int isVerityMac() {
        return 1;
    }

    /** 0 when the dongle is bound to this machine's CPU id. */
    public int checkedCpuid() {
        return 1;
    }

    /** Greater than 0 when the licence on the dongle has expired. */
    public int isOverdue() {
        return 1;
    }
}
