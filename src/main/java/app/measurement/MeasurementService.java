/*
 * Declares the remote measurement service as a Binder interface, with methods for events, user
 * properties, conditional properties, sessions and app registration that take app metadata or
 * query strings. MeasurementServiceProxy implements every method by writing the arguments into a
 * Parcel and sending a numbered transaction.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IInterface;

import java.util.ArrayList;
import java.util.List;

public interface MeasurementService extends IInterface {
    List queryUserPropertiesFromApp(String source, String property, String user, boolean includePrivate);

    List queryConditionalUserPropertiesByName(String source, String property, AppMetadataParcel app);

    void resetAnalyticsData(AppMetadataParcel app);

    void logEvent(long timestamp, String eventName, String value, String unit);

    String getAppInstanceId(AppMetadataParcel app);

    void setConditionalUserProperty(ConditionalPropertyParcel conditionalProperty, AppMetadataParcel app);

    void storeEvent(UserPropertyParcel event, AppMetadataParcel app);

    List queryUserProperties(String source, String property, boolean includePrivate, AppMetadataParcel app);

    void sendEvent(EventParcel event, AppMetadataParcel app);

    List queryConditionalProperties(String source, String metadata, String nextEvent);

    void registerApp(AppMetadataParcel app);

    /**
     * Returns raw bytes rather than a typed parcel, so decoding is left to the caller.
     */
    byte[] serializeEvent(EventParcel event, String className);

    ArrayList getUserPropertyList(AppMetadataParcel app, boolean includePrivate);

    void startSession(AppMetadataParcel app);

    void stopSession(AppMetadataParcel app);

    void setDefaultEventParameters(Bundle bundle, AppMetadataParcel app);
}
