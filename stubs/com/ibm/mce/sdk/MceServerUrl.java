// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk;

import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.MceSdkConfiguration;

/**
 * Stand-in for the MCE SDK's server URL helper: the configured base URL, and URLs built from it
 * by joining path parts with "/".
 */
public class MceServerUrl {

    public static String getBaseUrl() {
        MceSdkConfiguration config = MceSdk.getConfiguration();
        return (config == null) ? null : config.getBaseUrl();
    }

    /**
     * The first part is the base URL. Empty parts are left out, a part starting with "?" is
     * appended as a query, and a null part is written as "null".
     */
    public static String buildURL(String... parts) {
        StringBuilder url = new StringBuilder(String.valueOf(parts[0]));
        while (url.length() > 0 && url.charAt(url.length() - 1) == '/') {
            url.setLength(url.length() - 1);
        }
        for (int i = 1; i < parts.length; i++) {
            String part = String.valueOf(parts[i]);
            if (part.length() == 0) {
                continue;
            }
            if (!part.startsWith("?")) {
                url.append('/');
            }
            url.append(part);
        }
        return url.toString();
    }
}
