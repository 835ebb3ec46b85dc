// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import java.io.FileNotFoundException;

/** Opens a content URI. */
public final class zzj {
    private zzj() {
    }

    public static AssetFileDescriptor zza(Context context, Uri uri, String mode) throws FileNotFoundException {
        return context.getContentResolver().openAssetFileDescriptor(uri, mode);
    }
}
