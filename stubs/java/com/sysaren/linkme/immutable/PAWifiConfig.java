// Stand-in for the maker's Wi-Fi settings: where the Wi-Fi help (questions and answers) page lives.
package com.sysaren.linkme.immutable;

public final class PAWifiConfig {

    private PAWifiConfig() {
    }

    /** The help page, on the same web host as the program's other pages. */
    public static String getWiFiQaUrl() {
        return Environment.isStg() ? "http://staging-b.example:10080/m/wifi/qa.html"
                : "https://service-b.example/m/wifi/qa.html";
    }
}
