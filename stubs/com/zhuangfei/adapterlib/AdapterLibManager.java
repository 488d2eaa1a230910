// Stand-in for the course-import adapter library (com.zhuangfei.adapterlib), which no reachable
// registry serves. Its init registers an app key with the maker's licence server; that server
// can't be had here, so this stand-in always refuses the key.
package com.zhuangfei.adapterlib;

public final class AdapterLibManager {
    private AdapterLibManager() {
    }

    /** Registers the app key; always refused here. */
    public static boolean init(String appKey) {
        return false;
    }
}
