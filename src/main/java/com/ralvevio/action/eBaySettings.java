/*
 * Reads and writes the synchronisation auto-run flag and its interval as string system parameters
 * through CommonUtils.
 */
package com.ralvevio.action;

import com.ralvevio.util.CommonUtils;

public class eBaySettings {

    public eBaySettings() {
        super();
    }

    public void saveAutoRun(boolean autorun) {
        CommonUtils.storeSystemParam("eBaySynchAutoRun", String.valueOf(autorun));
        
    }

    public boolean getAutoRun() {
        // parseBoolean gives false for a missing value or for anything other than "true" in any
        // letter case.
        return Boolean.parseBoolean(CommonUtils.fetchSystemParam("eBaySynchAutoRun"));
    }

    public void saveAutoRunInterval(int interval) {
        CommonUtils.storeSystemParam("eBaySynchAutoRunInterval", String.valueOf(interval));
        
    }

    public int getAutoRunInterval() {
        int interval = 0;
        try {
            // A missing or non-numeric value falls back to 0.
            interval = Integer.parseInt(CommonUtils.fetchSystemParam("eBaySynchAutoRunInterval"));
        } catch (Exception e) {
        }
        return interval;
    }

}
