/*
 * Forwards each Android view click to a shared Listener, together with the fixed source id given
 * at construction.
 */
package com.jaltezo.sdk.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener{
    public final Listener mListener;
    public final int mSourceId;
    public OnClickListener(Listener listener, int sourceId) {
        this.mListener = listener;
        this.mSourceId = sourceId;
    }
    @Override
    public void onClick(android.view.View callbackArg_0) {
        // The stored id tells one listener which of several views fired the click.
        this.mListener._internalCallbackOnClick(this.mSourceId, callbackArg_0);
    }
    public static interface Listener {
        public void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0);
    }
}
