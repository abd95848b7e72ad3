/*
 * Binder interface with one remote call, analyze, which sends a list of reference keys and a heap
 * file path and gets a string back. The service side subclasses Stub to answer transactions.
 * asInterface hands callers either that local Stub or a Proxy that marshals the call across
 * processes. Proxy writes and Stub reads the arguments in the same order, guarded by the
 * descriptor token.
 */
package app.radar;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface RemoteAnalyzer extends IInterface {
  public static abstract class Stub extends Binder implements RemoteAnalyzer {
    /**
     * Token both sides must agree on; enforceInterface rejects a call whose token differs.
     */
    private static final String DESCRIPTOR = "com.galravan.radar.core.ILeakAnalyzeInterface";

    public static class Proxy implements RemoteAnalyzer {
      public IBinder remote;

      public Proxy(IBinder remote) {
        this.remote = remote;
      }

      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public String analyze(List<String> referenceKeys, String heapPath) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          _data.writeStringList(referenceKeys);
          _data.writeString(heapPath);
          // The first call code is the only transaction this interface defines. Flags 0 makes the
          // call wait for the reply.
          this.remote.transact(FIRST_CALL_TRANSACTION, _data, _reply, 0);
          // Rethrows on this side any exception the remote side wrote before the result.
          _reply.readException();
          return _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Same-process callers get the Stub itself, so calls run directly; otherwise a Proxy wraps the
     * binder, and a null binder gives null.
     */
    public static RemoteAnalyzer asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin == null || !(iin instanceof RemoteAnalyzer)) {
        return new Proxy(obj);
      }
      return (RemoteAnalyzer) iin;
    }

    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case FIRST_CALL_TRANSACTION:
          data.enforceInterface(DESCRIPTOR);
          String _result = analyze(data.createStringArrayList(), data.readString());
          // The no-exception marker must precede the result, since Proxy reads it before
          // readString.
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        // report the interface descriptor
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }
  }

  String analyze(List<String> referenceKeys, String heapPath) throws RemoteException;
}
