// Stand-in for the Play Install Referrer library's answer (see InstallReferrerClient): the
// stand-in client has no referrer service, so it never makes one.
package com.android.installreferrer.api;

public class ReferrerDetails {
    ReferrerDetails() {
    }

    public String getInstallReferrer() {
        return null;
    }

    public long getReferrerClickTimestampSeconds() {
        return 0;
    }

    public long getInstallBeginTimestampSeconds() {
        return 0;
    }
}
