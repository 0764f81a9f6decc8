package com.example.sdk;

/**
 * Stand-in for the vendor's native UAV SDK: nativeCreate starts it and nativeDestroy ends it; the
 * device link itself is unnamed.SdkDevice's stand-in.
 */
public class UAVSDK {
    private static final UAVSDK instance = new UAVSDK();
    public boolean created = false;

    public static UAVSDK getInstance() {
        return instance;
    }

    public void nativeCreate() {
        created = true;
    }

    public void nativeDestroy() {
        created = false;
    }
}
