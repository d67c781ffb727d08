package com.example.moniapplication;

/**
 * The platform's addresses. Each is read at use from a system property, so that a run can point the
 * app at another host; without one it is the platform's own address.
 */
public class Settings {

    public static String api() {
        return System.getProperty("tlink.api", "https://api.tlink.io");
    }

    public static String websocket() {
        return System.getProperty("tlink.websocket", "wss://ssl.tlink.io/tlink_websocket/");
    }

    public static String www() {
        return System.getProperty("tlink.www", "https://www.tlink.io");
    }
}
