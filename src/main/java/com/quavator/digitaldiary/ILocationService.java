/*
 * Binder IPC contract for a location service with five calls: start tracking, stop tracking, query
 * tracking, get the location and get a new location. Stub is the receiving side: onTransact picks
 * the call by transaction code, checks the interface token, writes a no-exception header and then
 * the result. Proxy is the calling side: it writes the token, transacts, and reads back the
 * exception header and the result in that same order. asInterface returns the object itself when
 * it lives in the same process and otherwise wraps the binder in a Proxy. Booleans travel as ints,
 * and a Location travels as a presence flag followed by its parcel.
 */
package com.quavator.digitaldiary;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/** 
 * This interface declares the location services that can be bound to any 
 * Activity or other application components that want to use it. 
 */
public interface ILocationService extends IInterface {
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends Binder implements ILocationService {
/**
 * Proxy writes this string as the interface token and Stub checks it with enforceInterface, so
 * both sides must use the same value.
 */
private static final String DESCRIPTOR = "com.quavator.digitaldiary.ILocationService";
/** Construct the stub at attach it to the interface. */
public Stub() {
// Registering the descriptor lets queryLocalInterface on this binder return the object itself to
// callers in the same process.
this.attachInterface(this, DESCRIPTOR);
}
/**
* Cast an IBinder object into an ILocationService interface,
* generating a proxy if needed.
*/
public static ILocationService asInterface(IBinder obj) {
if ((obj==null)) {
return null;
}
// A local match skips all parcel marshalling; any other binder, including a remote one, is wrapped
// in a new Proxy.
IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof ILocationService))) {
return ((ILocationService)iin);
}
return new Proxy(obj);
}
public IBinder asBinder() {
return this;
}
@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
switch (code)
{
case INTERFACE_TRANSACTION:
{
// This transaction code asks the binder for its descriptor, and the reply carries only that
// string.
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_startTracking:
{
// A parcel without a matching token makes enforceInterface throw a SecurityException before the
// implementation is called.
data.enforceInterface(DESCRIPTOR);
boolean _result = this.startTracking();
reply.writeNoException();
// True is sent as 1 and false as 0; the Proxy treats any non-zero value as true.
reply.writeInt(((_result)?(1):(0)));
return true;
}
case TRANSACTION_stopTracking:
{
data.enforceInterface(DESCRIPTOR);
boolean _result = this.stopTracking();
reply.writeNoException();
reply.writeInt(((_result)?(1):(0)));
return true;
}
case TRANSACTION_isTracking:
{
data.enforceInterface(DESCRIPTOR);
boolean _result = this.isTracking();
reply.writeNoException();
reply.writeInt(((_result)?(1):(0)));
return true;
}
case TRANSACTION_getLocation:
{
data.enforceInterface(DESCRIPTOR);
Location _result = this.getLocation();
reply.writeNoException();
// A 1 flag precedes the location data and a 0 flag stands for null. The Proxy reads the flag
// first, so the two sides must keep this order.
if ((_result!=null)) {
reply.writeInt(1);
_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
}
else {
reply.writeInt(0);
}
return true;
}
case TRANSACTION_getNewLocation:
{
data.enforceInterface(DESCRIPTOR);
Location _result = this.getNewLocation();
reply.writeNoException();
if ((_result!=null)) {
reply.writeInt(1);
_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
}
else {
reply.writeInt(0);
}
return true;
}
}
// Unknown codes go to Binder's default handling.
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements ILocationService {
private IBinder mRemote;
Proxy(IBinder remote) {
mRemote = remote;
}
public IBinder asBinder() {
return mRemote;
}
public String getInterfaceDescriptor() {
return DESCRIPTOR;
}
public boolean startTracking() throws RemoteException {
Parcel _data = Parcel.obtain();
Parcel _reply = Parcel.obtain();
boolean _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_startTracking, _data, _reply, 0);
// This rethrows on the caller's side any exception the remote side wrote, before the result is
// read.
_reply.readException();
_result = (0!=_reply.readInt());
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
public boolean stopTracking() throws RemoteException {
Parcel _data = Parcel.obtain();
Parcel _reply = Parcel.obtain();
boolean _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_stopTracking, _data, _reply, 0);
_reply.readException();
_result = (0!=_reply.readInt());
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
public boolean isTracking() throws RemoteException {
Parcel _data = Parcel.obtain();
Parcel _reply = Parcel.obtain();
boolean _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_isTracking, _data, _reply, 0);
_reply.readException();
_result = (0!=_reply.readInt());
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
public Location getLocation() throws RemoteException {
Parcel _data = Parcel.obtain();
Parcel _reply = Parcel.obtain();
Location _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_getLocation, _data, _reply, 0);
_reply.readException();
// A 0 flag means the service returned null, and no location data follows it.
if ((0!=_reply.readInt())) {
_result = Location.CREATOR.createFromParcel(_reply);
}
else {
_result = null;
}
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
public Location getNewLocation() throws RemoteException {
Parcel _data = Parcel.obtain();
Parcel _reply = Parcel.obtain();
Location _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_getNewLocation, _data, _reply, 0);
_reply.readException();
if ((0!=_reply.readInt())) {
_result = Location.CREATOR.createFromParcel(_reply);
}
else {
_result = null;
}
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
}
/**
 * Each call's code is FIRST_CALL_TRANSACTION plus its position, so Stub and Proxy must agree on
 * these numbers. Reordering them changes which method a code reaches.
 */
static final int TRANSACTION_startTracking = (IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_stopTracking = (IBinder.FIRST_CALL_TRANSACTION + 1);
static final int TRANSACTION_isTracking = (IBinder.FIRST_CALL_TRANSACTION + 2);
static final int TRANSACTION_getLocation = (IBinder.FIRST_CALL_TRANSACTION + 3);
static final int TRANSACTION_getNewLocation = (IBinder.FIRST_CALL_TRANSACTION + 4);
}
/**
* 
* Used to turn location logging on/off, or get the current location
* 
*/
public boolean startTracking() throws RemoteException;
public boolean stopTracking() throws RemoteException;
public boolean isTracking() throws RemoteException;
public Location getLocation() throws RemoteException;
public Location getNewLocation() throws RemoteException;
}
