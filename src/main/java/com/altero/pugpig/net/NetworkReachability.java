/*
 * Answers the connectivity question by asking the app's device object; nothing is cached here.
 */
package com.altero.pugpig.net;

import com.altero.pugpigbolt.App;

/**
 * Whether the device currently has a network connection.
 */
public class NetworkReachability {
    public static boolean isNetworkReachable() {
        return App.getDevice().isConnected();
    }
}
