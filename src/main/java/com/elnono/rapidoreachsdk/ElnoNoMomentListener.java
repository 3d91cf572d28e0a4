/*
 * Callbacks for moment survey events; only the received event carries a value, cpi.
 */
package com.elnono.rapidoreachsdk;

public interface ElnoNoMomentListener {
    void onMomentSurveyOpened();

    void onMomentSurveyClosed();

    void onMomentSurveyReceived(int cpi);

    void onMomentSurveyCompleted();

    void onMomentSurveyNotEligible();
}
