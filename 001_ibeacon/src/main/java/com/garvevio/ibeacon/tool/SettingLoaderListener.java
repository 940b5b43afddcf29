/*
 * Callback telling a SettingLoader user that parsed settings are ready.
 */
package com.garvevio.ibeacon.tool;

public interface SettingLoaderListener {
    public void onSettingLoadFinish();
}
