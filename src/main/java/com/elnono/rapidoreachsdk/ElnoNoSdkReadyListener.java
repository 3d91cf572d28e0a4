/*
 * Callbacks signalling either SDK readiness or an error with a message and a code.
 */
package com.elnono.rapidoreachsdk;

public interface ElnoNoSdkReadyListener {
    void onSdkReady();

    void onSdkError(String errorMessage, String code);
}
