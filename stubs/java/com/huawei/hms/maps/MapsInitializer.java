// A stand-in for Huawei Map Kit's MapsInitializer: keeps the API key (no map service is reached).
package com.huawei.hms.maps;

public final class MapsInitializer {
    private static String apiKey;

    private MapsInitializer() {
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    /** Stand-in only: the key last set. */
    public static String getApiKey() {
        return apiKey;
    }
}
