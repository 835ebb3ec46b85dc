// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;

/** The remote labeler in the Play services module: label a frame, init, release. */
public interface zznq {
    java.util.List<zznu> zzd(IObjectWrapper image, zzno metadata) throws RemoteException;

    void zze() throws RemoteException;

    void zzf() throws RemoteException;
}
