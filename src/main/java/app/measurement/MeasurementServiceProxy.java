/*
 * Client side of the measurement service over Binder. Each method obtains a fresh Parcel, writes
 * its arguments in a fixed order and sends it with a transaction code unique to that method. Void
 * methods go through transactVoid. Methods with a result use transactForResult, decode the reply
 * Parcel and recycle it before returning the decoded value. Argument order and code must both
 * match what the remote service reads, because a Parcel carries no field names.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import binder.BinderProxy;

import com.google.android.gms.internal.measurement.y_2;

import java.util.ArrayList;
import java.util.List;

public final class MeasurementServiceProxy extends BinderProxy implements MeasurementService {
    public MeasurementServiceProxy(IBinder binder) {
        // Every transaction code used below is interpreted against the interface named by this
        // descriptor.
        super(binder, "com.google.android.gms.measurement.internal.IMeasurementService", 4);
    }

    @Override
    public final List queryUserPropertiesFromApp(String source, String property, String user, boolean includePrivate) {
        Parcel parcel = obtainParcel();
        parcel.writeString(null);
        parcel.writeString(property);
        parcel.writeString(user);
        // Booleans travel as int 1 or 0, because the write side here uses writeInt rather than a
        // boolean-specific call.
        parcel.writeInt(includePrivate ? 1 : 0);
        Parcel reply = transactForResult(15, parcel);
        // The list is fully built from the reply before recycle, so the returned ArrayList stays
        // valid after the Parcel goes back to the pool.
        ArrayList list = reply.createTypedArrayList(UserPropertyParcel.CREATOR);
        reply.recycle();
        return list;
    }

    @Override
    public final List queryConditionalUserPropertiesByName(String source, String property, AppMetadataParcel metadata) {
        Parcel parcel = obtainParcel();
        parcel.writeString(source);
        parcel.writeString(property);
        y_2.c(parcel, metadata);
        Parcel reply = transactForResult(16, parcel);
        ArrayList list = reply.createTypedArrayList(ConditionalPropertyParcel.CREATOR);
        reply.recycle();
        return list;
    }

    @Override
    public final void resetAnalyticsData(AppMetadataParcel metadata) {
        Parcel parcel = obtainParcel();
        y_2.c(parcel, metadata);
        transactVoid(20, parcel);
    }

    @Override
    public final void logEvent(long timestamp, String eventName, String value, String unit) {
        Parcel parcel = obtainParcel();
        // The long goes first and the three strings follow in parameter order; the remote reader
        // must consume them in the same sequence.
        parcel.writeLong(timestamp);
        parcel.writeString(eventName);
        parcel.writeString(value);
        parcel.writeString(unit);
        transactVoid(10, parcel);
    }

    @Override
    public final String getAppInstanceId(AppMetadataParcel metadata) {
        Parcel parcel = obtainParcel();
        y_2.c(parcel, metadata);
        Parcel reply = transactForResult(11, parcel);
        // Parcel.readString returns null when the service wrote a null string, so callers may
        // receive null here.
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    @Override
    public final void setConditionalUserProperty(ConditionalPropertyParcel property, AppMetadataParcel metadata) {
        Parcel parcel = obtainParcel();
        // The property is written before the metadata; swapping the two lines would make the
        // service read each object from the other's bytes.
        y_2.c(parcel, property);
        y_2.c(parcel, metadata);
        transactVoid(12, parcel);
    }

    @Override
    public final void storeEvent(UserPropertyParcel property, AppMetadataParcel metadata) {
        Parcel parcel = obtainParcel();
        y_2.c(parcel, property);
        y_2.c(parcel, metadata);
        transactVoid(2, parcel);
    }

    @Override
    public final List queryUserProperties(String source, String property, boolean includePrivate, AppMetadataParcel metadata) {
        Parcel parcel = obtainParcel();
        parcel.writeString(source);
        parcel.writeString(property);
        // Here the flag comes before the metadata, while getUserPropertyList writes the metadata
        // first and the flag after it; each method must keep its own order.
        parcel.writeInt(includePrivate ? 1 : 0);
        y_2.c(parcel, metadata);
        Parcel reply = transactForResult(14, parcel);
        ArrayList list = reply.createTypedArrayList(UserPropertyParcel.CREATOR);
        reply.recycle();
        return list;
    }

    @Override
    public final void sendEvent(EventParcel event, AppMetadataParcel metadata) {
        Parcel parcel = obtainParcel();
        y_2.c(parcel, event);
        y_2.c(parcel, metadata);
        transactVoid(1, parcel);
    }

    @Override
    public final List queryConditionalProperties(String source, String metadata, String nextEvent) {
        Parcel parcel = obtainParcel();
        parcel.writeString(null);
        parcel.writeString(metadata);
        parcel.writeString(nextEvent);
        Parcel reply = transactForResult(17, parcel);
        ArrayList list = reply.createTypedArrayList(ConditionalPropertyParcel.CREATOR);
        reply.recycle();
        return list;
    }

    @Override
    public final void registerApp(AppMetadataParcel metadata) {
        Parcel parcel = obtainParcel();
        y_2.c(parcel, metadata);
        transactVoid(18, parcel);
    }

    @Override
    public final byte[] serializeEvent(EventParcel event, String className) {
        Parcel parcel = obtainParcel();
        y_2.c(parcel, event);
        parcel.writeString(className);
        Parcel reply = transactForResult(9, parcel);
        // createByteArray returns null if the service wrote a null array, so a null result is
        // possible.
        byte[] bytes = reply.createByteArray();
        reply.recycle();
        return bytes;
    }

    @Override
    public final ArrayList getUserPropertyList(AppMetadataParcel metadata, boolean includePrivate) {
        Parcel parcel = obtainParcel();
        y_2.c(parcel, metadata);
        parcel.writeInt(includePrivate ? 1 : 0);
        Parcel reply = transactForResult(7, parcel);
        ArrayList list = reply.createTypedArrayList(UserPropertyParcel.CREATOR);
        reply.recycle();
        return list;
    }

    @Override
    public final void startSession(AppMetadataParcel metadata) {
        Parcel parcel = obtainParcel();
        y_2.c(parcel, metadata);
        transactVoid(4, parcel);
    }

    @Override
    public final void stopSession(AppMetadataParcel metadata) {
        Parcel parcel = obtainParcel();
        y_2.c(parcel, metadata);
        // Differs from startSession only in the transaction code, 6 instead of 4, so the code
        // alone tells the service which action to take.
        transactVoid(6, parcel);
    }

    @Override
    public final void setDefaultEventParameters(Bundle parameters, AppMetadataParcel metadata) {
        Parcel parcel = obtainParcel();
        y_2.c(parcel, parameters);
        y_2.c(parcel, metadata);
        transactVoid(19, parcel);
    }
}
