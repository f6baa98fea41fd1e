/*
 * Declares the analytics calls a caller can make without knowing the implementation: logging
 * events with a Bundle, setting or clearing the user id, registering listeners and event handlers,
 * reading user and conditional properties, and reading identifiers such as the app name, GMP app
 * id, origin and session key.
 */
package app.measurement;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface EventBridge {
    void clearUserId(String userId);

    void registerListener(EventListener listener);

    List getConditionalUserProperties(String screenClass, String screenName);

    Map getUserProperties(String screenClass, String screenName, boolean includeInternal);

    /**
     * This is the only event method that takes an explicit timestamp; trackEvent and recordEvent
     * take the same first three arguments without one.
     */
    void logEventWithBundle(String screenClass, String screenName, Bundle bundle, long timestamp);

    void setConsentDefaults(Bundle bundle);

    void trackEvent(String screenClass, String screenName, Bundle bundle);

    void registerEventHandler(EventHandler handler);

    void setUserId(String userId);

    String getAppName();

    void recordEvent(String screenClass, String screenName, Bundle bundle);

    void unregisterEventHandler(EventHandler handler);

    String getGmpAppId();

    int getMaxUserProperties(String screenClass);

    long getLastEventTime();

    Object getValueAt(int index);

    String getOrigin();

    String getSessionKey();
}
