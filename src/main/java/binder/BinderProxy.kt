/*
 * A subclass builds a call with obtainParcel, writes its arguments after the token, and sends the
 * call with transactForResult or transactVoid. Sending always recycles data, so a caller must not
 * touch it afterwards.
 */
package binder

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Client side of a binder interface: each call's parcel starts with the interface token, and a
 * reply's exception is rethrown. version names the interface's revision and is not sent.
 */
open class BinderProxy(private val remote: IBinder, private val descriptor: String, val version: Int) : IInterface {
    override fun asBinder(): IBinder = remote

    protected fun obtainParcel(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    /** Sends data under code and returns the reply, which the caller recycles. */
    protected fun transactForResult(code: Int, data: Parcel): Parcel {
        val reply = Parcel.obtain()
        try {
            // Flags 0 make this a two-way call, which blocks until the remote side has written the
            // reply.
            remote.transact(code, data, reply, 0)
            // readException rethrows an exception the remote side wrote into the reply, so a
            // remote failure surfaces here as a local one.
            reply.readException()
        } catch (e: RuntimeException) {
            // The caller never receives the reply when an exception is thrown, so it is recycled
            // here. data is recycled in finally on every path.
            reply.recycle()
            throw e
        } finally {
            data.recycle()
        }
        return reply
    }

    protected fun transactVoid(code: Int, data: Parcel) {
        transactForResult(code, data).recycle()
    }
}
