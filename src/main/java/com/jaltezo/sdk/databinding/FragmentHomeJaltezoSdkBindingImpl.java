/*
 * Binds the home layout to the journey view model in both directions. Thirteen LiveData values,
 * read in executeBindings through observed with indexes 0 to 12, set the step texts, the colours,
 * the loading state and the gallery button's visibility. The two buttons send clicks back through
 * mCallback1 and mCallback2, which both route to _internalCallbackOnClick. Dirty bits 0 to 12
 * track those values, bit 13 the view model and bit 14 the first full pass, as the flag mapping
 * lists.
 */
package com.jaltezo.sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.jaltezo.sdk.R;
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel;
import com.solletor.partner.BR;

public class FragmentHomeJaltezoSdkBindingImpl extends FragmentHomeJaltezoSdkBinding implements com.jaltezo.sdk.generated.callback.OnClickListener.Listener {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only the step image is found by id, at slot 6. The other six slots are the root and the
        // tagged views cast in the constructor.
        sViewsWithIds.put(R.id.stepImage, 6);
    }
    // views
    @NonNull
    public final android.widget.LinearLayout mboundView0;
    // variables
    @Nullable
    public final android.view.View.OnClickListener mCallback1;
    @Nullable
    public final android.view.View.OnClickListener mCallback2;

    public FragmentHomeJaltezoSdkBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    public FragmentHomeJaltezoSdkBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 13 observed LiveData fields: step title, prompt, action texts, gallery flag, loading and the seven colours.
        super(bindingComponent, root, 13
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (android.widget.ProgressBar) bindings[3]
            , (com.google.android.material.button.MaterialButton) bindings[4]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.galleryAction.setTag(null);
        this.loading.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.primaryAction.setTag(null);
        this.stepInfo.setTag(null);
        this.stepTitle.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.jaltezo.sdk.generated.callback.OnClickListener(this, 1);
        // Both listeners target this binding. Source id 1 belongs to the primary button and 2 to
        // the gallery button, and _internalCallbackOnClick switches on that id.
        mCallback2 = new com.jaltezo.sdk.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 14 is the only bit that also attaches the click listeners, so they are set
                // on the first pass and again whenever invalidateAll runs.
                mDirtyFlags = 0x4000L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((JalteZoSDKJourneyViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable JalteZoSDKJourneyViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 13 falls inside the 0x7fff mask, so a new model rewrites every view but leaves
            // the listeners alone. The listeners need no update because each click reads
            // mViewModel afresh.
            mDirtyFlags |= 0x2000L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        JalteZoSDKJourneyViewModel viewModel = mViewModel;
        boolean hasViewModel = viewModel != null;

        if ((dirtyFlags & 0x7fffL) != 0) {
            String viewModelStepIDGetValue = observed(0, hasViewModel ? viewModel.getStepID() : null);
            String viewModelStepInfoGetValue = observed(1, hasViewModel ? viewModel.getStepInfo() : null);
            String viewModelStepActionGetValue = observed(2, hasViewModel ? viewModel.getStepAction() : null);
            String viewModelStepGalleryActionGetValue = observed(3, hasViewModel ? viewModel.getStepGalleryAction() : null);
            // safeUnbox maps a null Boolean or Integer to false or 0. Missing values therefore
            // hide the gallery button and spinner and paint colour 0.
            boolean canUploadFromGallery = safeUnbox(observed(4, hasViewModel ? viewModel.getCanUploadFromGallery() : null));
            boolean isLoading = safeUnbox(observed(5, hasViewModel ? viewModel.isLoading() : null));
            int headerColor = safeUnbox(observed(6, hasViewModel ? viewModel.getHeaderColor() : null));
            int detailColor = safeUnbox(observed(7, hasViewModel ? viewModel.getDetailColor() : null));
            int superviewColor = safeUnbox(observed(8, hasViewModel ? viewModel.getSuperviewColor() : null));
            int primaryTextColor = safeUnbox(observed(9, hasViewModel ? viewModel.getPrimaryTextColor() : null));
            int primaryBackgroundColor = safeUnbox(observed(10, hasViewModel ? viewModel.getPrimaryBackgroundColor() : null));
            int secondaryTextColor = safeUnbox(observed(11, hasViewModel ? viewModel.getSecondaryTextColor() : null));
            int secondaryBackgroundColor = safeUnbox(observed(12, hasViewModel ? viewModel.getSecondaryBackgroundColor() : null));
            // The disabled colour is read straight from its LiveData without an observed index, so
            // it takes whatever value it holds when one of the other bits triggers a pass.
            int disabledBackgroundColor = safeUnbox(hasViewModel ? viewModel.getDisabledBackgroundColor().getValue() : null);

            this.mboundView0.setBackgroundColor(superviewColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.stepTitle, viewModelStepIDGetValue);
            this.stepTitle.setTextColor(headerColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.stepInfo, viewModelStepInfoGetValue);
            this.stepInfo.setTextColor(detailColor);
            this.loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.primaryAction, viewModelStepActionGetValue);
            this.primaryAction.setTextColor(primaryTextColor);
            // While loading, both buttons take the disabled colour and are disabled. For example,
            // with isLoading true the primary button shows disabledBackgroundColor whatever
            // primaryBackgroundColor holds, and setEnabled receives false.
            this.primaryAction.setBackgroundColor(isLoading ? disabledBackgroundColor : primaryBackgroundColor);
            this.primaryAction.setEnabled(!isLoading);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.galleryAction, viewModelStepGalleryActionGetValue);
            this.galleryAction.setTextColor(secondaryTextColor);
            this.galleryAction.setBackgroundColor(isLoading ? disabledBackgroundColor : secondaryBackgroundColor);
            this.galleryAction.setEnabled(!isLoading);
            // The gallery button is GONE unless canUploadFromGallery is true. With no view model,
            // safeUnbox gives false, so the button is hidden.
            this.galleryAction.setVisibility(canUploadFromGallery ? View.VISIBLE : View.GONE);
        }
        if ((dirtyFlags & 0x4000L) != 0) {
            this.primaryAction.setOnClickListener(mCallback1);
            this.galleryAction.setOnClickListener(mCallback2);
        }
    }
    // Listener Stub Implementations
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        JalteZoSDKJourneyViewModel viewModel = mViewModel;
        // With no view model bound, a click is dropped rather than forwarded.
        if (viewModel == null) {
            return;
        }
        // Source ids other than 1 and 2 fall through the switch and do nothing.
        switch(sourceId) {
            case 1: {
                viewModel.onPrimaryStepActionClick();
                break;
            }
            case 2: {
                viewModel.onSecondaryStepActionClick();
                break;
            }
        }
    }
    /* flag mapping
        flag 0..12 (0x1L..0x1000L): viewModel's observed LiveData fields, in the order read above
        flag 13 (0x2000L): viewModel
        flag 14 (0x4000L): null
    flag mapping end*/
    //end
}
