package com.application.mps.object;

import java.util.List;

/**
 * The getVersion answer: the app version on offer and the API domains to choose from.
 */
public class VersionInfo {

    private String mVersion;
    private List<String> mDomainsList;

    public VersionInfo(String force, String version, String downloadAppUrl, List<String> domainsList) {
        mVersion = version;
        mDomainsList = domainsList;
    }

    public String getVersion() {
        return mVersion;
    }

    public List<String> getDomainsList() {
        return mDomainsList;
    }
}
