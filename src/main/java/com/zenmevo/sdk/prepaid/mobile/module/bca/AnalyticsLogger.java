package com.zenmevo.sdk.prepaid.mobile.module.bca;

import android.os.Bundle;

public interface AnalyticsLogger {
    public void logPurchase(String affiliation, Bundle eventParams);
    public void setCampaign(String campaign, String source);
    public void setCurrency(String currency, String value);
    public void setUserId(String id, String value);
    public void setUserProperty(String name, String value);
    public void logError(String errorMessage, Bundle errorDetails);
    public void logEventWithParams(String category, Bundle eventParams);
    public void logScreenView(String label, String value);
    public void logScreenWithParams(String label, Bundle eventParams);
    public void trackEvent(String category, String action);
    public void flush();
}
