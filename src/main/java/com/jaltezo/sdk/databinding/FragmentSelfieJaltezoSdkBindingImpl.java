/*
 * Binds the selfie capture layout to the selfie view model, with only the state message text
 * bound. The constructor maps a four-slot array, keeps the views and runs invalidateAll.
 * setViewModel, or a change in the message, sets a dirty bit, and executeBindings copies the
 * message onto the text view. The camera container and overlay are located by id only and receive
 * nothing here.
 */
package com.jaltezo.sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.jaltezo.sdk.R;
import com.jaltezo.sdk.journey.steps.selfie.JalteZoSDKSelfieViewModel;
import com.solletor.partner.BR;

public class FragmentSelfieJaltezoSdkBindingImpl extends FragmentSelfieJaltezoSdkBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.camera, 2);
        // Slots 2 and 3 hold the id-only views, slot 1 the tagged message and slot 0 the root,
        // giving four slots in all.
        sViewsWithIds.put(R.id.selfieOverlay, 3);
    }
    // views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentSelfieJaltezoSdkBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    public FragmentSelfieJaltezoSdkBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 1 observed LiveData field: the state message.
        super(bindingComponent, root, 1
            , (androidx.fragment.app.FragmentContainerView) bindings[2]
            , (com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay) bindings[3]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.stateMessage.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 2 has no variable behind it and forces the first full pass.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((JalteZoSDKSelfieViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable JalteZoSDKSelfieViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 1 marks a new model. The 0x7 mask covers bits 0 to 2, so any dirty bit rewrites
            // the message.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing the flags under the lock lets a change made during the pass
            // schedule a new pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        JalteZoSDKSelfieViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x7L) != 0) {
            // With no model the message is null, and null is passed on to the text view.
            String viewModelCurrentStateMessageGetValue = observed(0, viewModel != null ? viewModel.getCurrentStateMessage() : null);

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.stateMessage, viewModelCurrentStateMessageGetValue);
        }
    }
    /* flag mapping
        flag 0 (0x1L): viewModel.currentStateMessage
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
    //end
}
