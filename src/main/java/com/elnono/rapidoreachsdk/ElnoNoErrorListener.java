/*
 * Callback that receives an error as a message and a code.
 */
package com.elnono.rapidoreachsdk;

public interface ElnoNoErrorListener{
    /**
     * Called on error
     */
    void onError(String errorMessage, String code);

}
