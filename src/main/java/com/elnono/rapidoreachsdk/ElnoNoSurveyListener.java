/*
 * Notified when ElnoNo shows the reward center and when its dialog closes.
 */
package com.elnono.rapidoreachsdk;

public interface ElnoNoSurveyListener {
    void onRewardCenterOpened();

    void onRewardCenterClosed();
}
