package com.elnono.rapidoreachsdk;

public interface ElnoNoRewardListener {
    /**
     * Receives the reward the user earned since the last check.
     */
    void onReward(int quantity);
}
