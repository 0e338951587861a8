/*
 * Declares callbacks through which results are reported, each pairing a result code with either a
 * text message or a Bundle of card data; onCardDisconnected carries no arguments.
 */
package com.zenmevo.sdk.prepaid.mobile.module.bca;

import android.os.Bundle;

public interface AnalyticsLogger {
    public void onCardData(String code, Bundle cardData);
    public void onProgress(String code, String message);
    public void onError(String code, String message);
    public void onResult(String code, String message);
    /**
     * Session 1 and top-up 2 outcomes arrive with a Bundle; session 2, top-up 1 and reversal
     * outcomes arrive with a String.
     */
    public void onSession2Result(String code, String message);
    public void onSession1Result(String code, Bundle cardData);
    public void onTopup2Success(String code, Bundle cardData);
    public void onTopup1Result(String code, String message);
    public void onTopup2Failed(String code, Bundle cardData);
    public void onReversalResult(String code, String message);
    public void onCardDisconnected();
}
