/*
 * Connects the document capture layout to its view model. The constructor maps the layout into a
 * four-slot array, keeps the views and calls invalidateAll so the first pass binds everything.
 * Calls to setViewModel, and changes to the three observed LiveData values, set bits in
 * mDirtyFlags and ask for a rebind. executeBindings then copies the message, its colour and the
 * manual-capture flag onto the views, and the flag mapping at the end gives the meaning of each
 * bit.
 */
package com.jaltezo.sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.jaltezo.sdk.R;
import com.jaltezo.sdk.journey.steps.document.JalteZoSDKDocumentViewModel;
import com.solletor.partner.BR;

public class FragmentDocumentJaltezoSdkBindingImpl extends FragmentDocumentJaltezoSdkBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only the camera container is found by id, at slot 3. Slot 1 is the tagged message, slot
        // 2 the tagged button and slot 0 the root.
        sViewsWithIds.put(R.id.camera, 3);
    }
    // views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentDocumentJaltezoSdkBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    public FragmentDocumentJaltezoSdkBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 observed LiveData fields: the state message, its colour and the manual capture flag.
        super(bindingComponent, root, 3
            , (androidx.fragment.app.FragmentContainerView) bindings[3]
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // The tags that mapBindings used to find these views are cleared once the views are held
        // in fields.
        this.capture.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.stateMessage.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 4 is set, the bit with no variable behind it, so the 0x1f mask in
                // executeBindings sees a change and every view is written on the next pass.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((JalteZoSDKDocumentViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable JalteZoSDKDocumentViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 3 marks the view model itself. Because 0x1f covers every bit, a new model
            // rewrites all three views.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Copying and clearing the flags under the lock means a change that arrives during the
            // pass sets a fresh bit and schedules another pass instead of being lost.
            mDirtyFlags = 0;
        }
        JalteZoSDKDocumentViewModel viewModel = mViewModel;
        boolean hasViewModel = viewModel != null;

        if ((dirtyFlags & 0x1fL) != 0) {
            // With no view model each value is null. safeUnbox then turns the colour into 0 and
            // the flag into false, so the message gets colour 0 and the capture button is GONE.
            String viewModelCurrentStateMessageGetValue = observed(0, hasViewModel ? viewModel.getCurrentStateMessage() : null);
            int currentStateColor = safeUnbox(observed(1, hasViewModel ? viewModel.getCurrentStateColor() : null));
            boolean isManualCapture = safeUnbox(observed(2, hasViewModel ? viewModel.isManualCapture() : null));

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.stateMessage, viewModelCurrentStateMessageGetValue);
            this.stateMessage.setTextColor(currentStateColor);
            this.capture.setVisibility(isManualCapture ? View.VISIBLE : View.GONE);
        }
    }
    /* flag mapping
        flag 0 (0x1L): viewModel.currentStateMessage
        flag 1 (0x2L): viewModel.currentStateColor
        flag 2 (0x4L): viewModel.isManualCapture
        flag 3 (0x8L): viewModel
        flag 4 (0x10L): null
    flag mapping end*/
    //end
}
