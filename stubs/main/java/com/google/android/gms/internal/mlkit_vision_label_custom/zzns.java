// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;

/** The Play services module's labeler creator. */
public interface zzns {
    zznq zzd(IObjectWrapper context, ParcelFileDescriptor modelFile, long length, long offset, zznw settings) throws RemoteException;

    /**
     * The creator behind the module's binder. Only an in-process binder that is the creator is
     * handled: the Play services module that would answer across processes is not on these hosts.
     */
    static zzns zza(IBinder binder) {
        return binder instanceof zzns ? (zzns) binder : null;
    }
}
