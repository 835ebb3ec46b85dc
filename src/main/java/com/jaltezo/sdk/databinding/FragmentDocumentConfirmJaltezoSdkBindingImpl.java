/*
 * Binds the document confirmation fragment's views to a JalteZoSDKDocumentViewModel: the header,
 * button texts and colours it reads through observed(index, ...), a detail text read at each
 * rebind, and two click listeners forwarded to the view model's DocumentConfirm. setViewModel and
 * observed changes set bits in mDirtyFlags and ask for a rebind. executeBindings then takes and
 * clears the flags under the lock and pushes every value to the views. Clicks go through
 * OnClickListener objects that call _internalCallbackOnClick with source id 1 for next and 2 for
 * try again.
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

public class FragmentDocumentConfirmJaltezoSdkBindingImpl extends FragmentDocumentConfirmJaltezoSdkBinding implements com.jaltezo.sdk.generated.callback.OnClickListener.Listener {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views the binding keeps but binds no data to, keyed to their slot in the bindings array:
        // the scanned image at 5 and guidelines at 6 to 9.
        sViewsWithIds = new SparseIntArray();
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
    public final android.view.View.OnClickListener mCallback3;
    @Nullable
    public final android.view.View.OnClickListener mCallback4;

    public FragmentDocumentConfirmJaltezoSdkBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a 10-slot array from the root: slot 0 is the root, 1 to 4 are the
        // bound texts and buttons, and 5 to 9 are the views listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    public FragmentDocumentConfirmJaltezoSdkBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 10 observed LiveData fields: the header, the two button texts and the seven colours.
        super(bindingComponent, root, 10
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
        // The bound views' tags are cleared and setRootTag then links the root to this binding.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.next.setTag(null);
        this.stepInfo.setTag(null);
        this.stepInfoHeader.setTag(null);
        this.tryAgain.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new com.jaltezo.sdk.generated.callback.OnClickListener(this, 1);
        // Source ids 1 and 2 are what _internalCallbackOnClick switches on; the listeners are
        // built once and attached by the first executeBindings.
        mCallback4 = new com.jaltezo.sdk.generated.callback.OnClickListener(this, 2);
        // Called last, after the listeners exist, so the first bind can attach them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x800 is bit 11, the listener bit, and the 0xfff mask in executeBindings also
                // covers it, so a full invalidate rebinds both the values and the listeners.
                mDirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.viewModel is accepted; any other id returns false, telling the caller this
        // layout has no such variable.
        if (BR.viewModel == variableId) {
            // The cast throws ClassCastException if another type is passed under this id; null is
            // accepted.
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
            // 0x400 is the viewModel bit; it falls inside 0xfff, so a new view model rebinds every
            // text and colour but not the listeners.
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(BR.viewModel);
        // requestRebind schedules executeBindings rather than running it here.
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are read and cleared together under the lock, so a change that arrives during
            // binding sets new bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        JalteZoSDKDocumentViewModel viewModel = mViewModel;
        // With no view model or no DocumentConfirm, null is passed to observed in place of each
        // value.
        JalteZoSDKDocumentViewModel.DocumentConfirm viewModelDocumentConfirm = viewModel != null ? viewModel.getDocumentConfirm() : null;
        boolean hasViewModel = viewModel != null;
        boolean hasDocumentConfirm = viewModelDocumentConfirm != null;

        // Any flag from 0 to 11 rebinds every view together; the flags choose only between this
        // block and the listener block, not single views.
        if ((dirtyFlags & 0xfffL) != 0) {
            // The first argument is the field's index in the flag mapping; the header, for
            // example, is field 0, which matches bit 0x1.
            String viewModelDocumentConfirmDocumentConfirmHeaderGetValue = observed(0, hasDocumentConfirm ? viewModelDocumentConfirm.getDocumentConfirmHeader() : null);
            String viewModelDocumentConfirmNextActionGetValue = observed(1, hasDocumentConfirm ? viewModelDocumentConfirm.getNextAction() : null);
            String viewModelDocumentConfirmTryAgainActionGetValue = observed(2, hasDocumentConfirm ? viewModelDocumentConfirm.getTryAgainAction() : null);
            // Not a LiveData: read when bound, after the document's mime type is known.
            String viewModelDocumentConfirmDocumentConfirmDetail = hasDocumentConfirm ? viewModelDocumentConfirm.getDocumentConfirmDetail() : null;
            // safeUnbox gives 0 for a null colour, and 0 is fully transparent, so a missing colour
            // makes that text or background invisible.
            int headerColor = safeUnbox(observed(3, hasViewModel ? viewModel.getHeaderColor() : null));
            int detailColor = safeUnbox(observed(4, hasViewModel ? viewModel.getDetailColor() : null));
            int superviewColor = safeUnbox(observed(5, hasViewModel ? viewModel.getSuperviewColor() : null));
            int primaryTextColor = safeUnbox(observed(6, hasViewModel ? viewModel.getPrimaryTextColor() : null));
            int primaryBackgroundColor = safeUnbox(observed(7, hasViewModel ? viewModel.getPrimaryBackgroundColor() : null));
            int secondaryTextColor = safeUnbox(observed(8, hasViewModel ? viewModel.getSecondaryTextColor() : null));
            int secondaryBackgroundColor = safeUnbox(observed(9, hasViewModel ? viewModel.getSecondaryBackgroundColor() : null));

            this.mboundView0.setBackgroundColor(superviewColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.stepInfoHeader, viewModelDocumentConfirmDocumentConfirmHeaderGetValue);
            this.stepInfoHeader.setTextColor(headerColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.stepInfo, viewModelDocumentConfirmDocumentConfirmDetail);
            this.stepInfo.setTextColor(detailColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.next, viewModelDocumentConfirmNextActionGetValue);
            this.next.setTextColor(primaryTextColor);
            this.next.setBackgroundColor(primaryBackgroundColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tryAgain, viewModelDocumentConfirmTryAgainActionGetValue);
            this.tryAgain.setTextColor(secondaryTextColor);
            this.tryAgain.setBackgroundColor(secondaryBackgroundColor);
        }
        // Only bit 0x800 attaches listeners, and only invalidateAll sets it, so setViewModel
        // leaves the first bind's listeners in place.
        if ((dirtyFlags & 0x800L) != 0) {
            this.next.setOnClickListener(mCallback3);
            this.tryAgain.setOnClickListener(mCallback4);
        }
    }
    // Listener Stub Implementations
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // The view model is read at click time, so clicks follow a later setViewModel without the
        // listeners being attached again.
        JalteZoSDKDocumentViewModel viewModel = mViewModel;
        JalteZoSDKDocumentViewModel.DocumentConfirm viewModelDocumentConfirm = viewModel != null ? viewModel.getDocumentConfirm() : null;
        // Before a view model and its DocumentConfirm are set, clicks do nothing.
        if (viewModelDocumentConfirm == null) {
            return;
        }
        // Any id other than 1 or 2 is ignored.
        switch(sourceId) {
            case 1: {
                viewModelDocumentConfirm.onNextActionClick();
                break;
            }
            case 2: {
                viewModelDocumentConfirm.onTryAgainActionClick();
                break;
            }
        }
    }
    /* flag mapping
        flag 0..2 (0x1L..0x4L): viewModel.documentConfirm's header, next and try-again texts
        flag 3..9 (0x8L..0x200L): viewModel's colours, in the order read above
        flag 10 (0x400L): viewModel
        flag 11 (0x800L): null
    flag mapping end*/
    //end
}
