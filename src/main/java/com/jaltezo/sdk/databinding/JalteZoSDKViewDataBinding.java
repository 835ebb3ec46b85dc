/*
 * Gives generated data-binding classes one shared dirty-bit scheme. The 64-bit mask starts with
 * every bit set, so the first executeBindings pass binds everything. A LiveData change sets the
 * bit for its local field id, and hasPendingBindings reports whether any bit is still set. While
 * binding, subclasses call observed to register each LiveData and read its value.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.solletor.partner.BR;

/**
 * What the journey screens' bindings share: their dirty flags, and the LiveData fields they
 * observe, each under its local field id, whose change marks that id's bit.
 */
public abstract class JalteZoSDKViewDataBinding extends ViewDataBinding {
    // dirty flag
    protected long mDirtyFlags = 0xffffffffffffffffL;

    protected JalteZoSDKViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // This read takes the same lock that onFieldChange writes under, so a bit set on
            // another thread is seen here.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any observed LiveData that changes marks its own bit; executeBindings then reads them all.
        if (fieldId == BR._all) {
            synchronized(this) {
                    // Only ids 0 to 63 fit the mask, because Java keeps just six bits of a long's
                    // shift count; for example, 1L << 64 sets bit 0 again.
                    mDirtyFlags |= 1L << localFieldId;
            }
            return true;
        }
        return false;
    }

    /** Observes [liveData] under [localFieldId] and gives its value, or null without one. */
    protected <T> T observed(int localFieldId, @Nullable LiveData<T> liveData) {
        // Registering before reading means a later change to this LiveData marks its bit.
        updateLiveDataRegistration(localFieldId, liveData);
        return liveData != null ? liveData.getValue() : null;
    }
}
