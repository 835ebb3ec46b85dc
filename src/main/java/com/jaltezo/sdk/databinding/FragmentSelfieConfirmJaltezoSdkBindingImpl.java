/*
 * Binds the selfie confirmation layout to the selfie view model. Texts come from the model's
 * SelfieConfirm object and colours from the model itself. Each is read in executeBindings through
 * observed, with indexes 0 to 10 matching dirty bits 0 to 10; bit 11 marks a new model and bit 12
 * the first full pass. The next and try-again buttons send clicks through mCallback5 and
 * mCallback6 to _internalCallbackOnClick, which forwards them to SelfieConfirm.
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

public class FragmentSelfieConfirmJaltezoSdkBindingImpl extends FragmentSelfieConfirmJaltezoSdkBinding implements com.jaltezo.sdk.generated.callback.OnClickListener.Listener {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Five views are found only by id: the scanned image at slot 5 and the four guidelines at
        // slots 6 to 9. Slots 1 to 4 are the tagged texts and buttons, and slot 0 is the root.
        sViewsWithIds.put(R.id.documentScannedImage, 5);
        sViewsWithIds.put(R.id.layoutLogoPoweredByLine, 6);
        sViewsWithIds.put(R.id.nextLine, 7);
        sViewsWithIds.put(R.id.stepImageLine, 8);
        sViewsWithIds.put(R.id.tryAgainLine, 9);
    }
    // views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // variables
    @Nullable
    public final android.view.View.OnClickListener mCallback5;
    @Nullable
    public final android.view.View.OnClickListener mCallback6;

    public FragmentSelfieConfirmJaltezoSdkBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Ten slots, the root plus nine views, matching the casts in the next constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    public FragmentSelfieConfirmJaltezoSdkBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 11 observed LiveData fields: the header, the detail, the two button texts and the seven colours.
        super(bindingComponent, root, 11
            , (android.widget.ImageView) bindings[5]
            , (androidx.constraintlayout.widget.Guideline) bindings[6]
            , (com.google.android.material.button.MaterialButton) bindings[3]
            , (androidx.constraintlayout.widget.Guideline) bindings[7]
            , (androidx.constraintlayout.widget.Guideline) bindings[8]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (com.google.android.material.button.MaterialButton) bindings[4]
            , (androidx.constraintlayout.widget.Guideline) bindings[9]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // The tags that mapBindings used to locate these views are cleared once they are held in
        // fields.
        this.next.setTag(null);
        this.stepInfo.setTag(null);
        this.stepInfoHeader.setTag(null);
        this.tryAgain.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new com.jaltezo.sdk.generated.callback.OnClickListener(this, 1);
        // Source ids 1 and 2 are what _internalCallbackOnClick switches on, whatever the numbers
        // in the field names.
        mCallback6 = new com.jaltezo.sdk.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 12 is the only bit that also sets the click listeners, so they are attached
                // on the first pass.
                mDirtyFlags = 0x1000L;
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
            // Bit 11 lies inside the 0x1fff mask, so a new model rewrites all texts and colours.
            // The listeners stay, since each click looks up the model again.
            mDirtyFlags |= 0x800L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared under the lock, so a change during the pass sets a new
            // bit and schedules a later pass rather than being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        JalteZoSDKSelfieViewModel viewModel = mViewModel;
        // SelfieConfirm is fetched once per pass. When it is null the four texts are null, while
        // the colours still come from the model.
        JalteZoSDKSelfieViewModel.SelfieConfirm viewModelSelfieConfirm = viewModel != null ? viewModel.getSelfieConfirm() : null;
        boolean hasViewModel = viewModel != null;
        boolean hasSelfieConfirm = viewModelSelfieConfirm != null;

        if ((dirtyFlags & 0x1fffL) != 0) {
            // The index given to observed matches the bit listed for that value in the flag
            // mapping, and the single 0x1fff check rewrites everything for any of them.
            String viewModelSelfieConfirmSelfieConfirmHeaderGetValue = observed(0, hasSelfieConfirm ? viewModelSelfieConfirm.getSelfieConfirmHeader() : null);
            String viewModelSelfieConfirmSelfieConfirmDetailGetValue = observed(1, hasSelfieConfirm ? viewModelSelfieConfirm.getSelfieConfirmDetail() : null);
            String viewModelSelfieConfirmNextActionGetValue = observed(2, hasSelfieConfirm ? viewModelSelfieConfirm.getNextAction() : null);
            String viewModelSelfieConfirmTryAgainActionGetValue = observed(3, hasSelfieConfirm ? viewModelSelfieConfirm.getTryAgainAction() : null);
            // safeUnbox turns a missing colour into 0, so with no model every text and button
            // colour becomes 0.
            int headerColor = safeUnbox(observed(4, hasViewModel ? viewModel.getHeaderColor() : null));
            int detailColor = safeUnbox(observed(5, hasViewModel ? viewModel.getDetailColor() : null));
            int superviewColor = safeUnbox(observed(6, hasViewModel ? viewModel.getSuperviewColor() : null));
            int primaryTextColor = safeUnbox(observed(7, hasViewModel ? viewModel.getPrimaryTextColor() : null));
            int primaryBackgroundColor = safeUnbox(observed(8, hasViewModel ? viewModel.getPrimaryBackgroundColor() : null));
            int secondaryTextColor = safeUnbox(observed(9, hasViewModel ? viewModel.getSecondaryTextColor() : null));
            int secondaryBackgroundColor = safeUnbox(observed(10, hasViewModel ? viewModel.getSecondaryBackgroundColor() : null));

            this.mboundView0.setBackgroundColor(superviewColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.stepInfoHeader, viewModelSelfieConfirmSelfieConfirmHeaderGetValue);
            this.stepInfoHeader.setTextColor(headerColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.stepInfo, viewModelSelfieConfirmSelfieConfirmDetailGetValue);
            this.stepInfo.setTextColor(detailColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.next, viewModelSelfieConfirmNextActionGetValue);
            this.next.setTextColor(primaryTextColor);
            // Both buttons keep their own background colours; nothing in this pass switches or
            // disables them.
            this.next.setBackgroundColor(primaryBackgroundColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tryAgain, viewModelSelfieConfirmTryAgainActionGetValue);
            this.tryAgain.setTextColor(secondaryTextColor);
            this.tryAgain.setBackgroundColor(secondaryBackgroundColor);
        }
        if ((dirtyFlags & 0x1000L) != 0) {
            this.next.setOnClickListener(mCallback5);
            this.tryAgain.setOnClickListener(mCallback6);
        }
    }
    // Listener Stub Implementations
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        JalteZoSDKSelfieViewModel viewModel = mViewModel;
        JalteZoSDKSelfieViewModel.SelfieConfirm viewModelSelfieConfirm = viewModel != null ? viewModel.getSelfieConfirm() : null;
        // A click is dropped when either the model or its SelfieConfirm is null.
        if (viewModelSelfieConfirm == null) {
            return;
        }
        // Id 1 is the next button and id 2 the try-again button; any other id does nothing.
        switch(sourceId) {
            case 1: {
                viewModelSelfieConfirm.onNextActionClick();
                break;
            }
            case 2: {
                viewModelSelfieConfirm.onTryAgainActionClick();
                break;
            }
        }
    }
    /* flag mapping
        flag 0..3 (0x1L..0x8L): viewModel.selfieConfirm's header, detail, next and try-again texts
        flag 4..10 (0x10L..0x400L): viewModel's colours, in the order read above
        flag 11 (0x800L): viewModel
        flag 12 (0x1000L): null
    flag mapping end*/
    //end
}
