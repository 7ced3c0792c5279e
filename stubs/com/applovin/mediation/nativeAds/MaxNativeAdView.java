// Stand-in for the AppLovin MAX SDK's native ad view, which can't be had here: it inflates the
// binder's layout and keeps the views the binder names; it loads and shows no ad.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Inflates the binder's layout into this FrameLayout and keeps the six asset views found by the
 * binder's ids; any id not found in that layout leaves its getter returning null.
 */
public class MaxNativeAdView extends FrameLayout {
    private final TextView titleTextView;
    private final TextView bodyTextView;
    private final TextView advertiserTextView;
    private final ImageView iconImageView;
    private final ViewGroup optionsContentViewGroup;
    private final Button callToActionButton;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        View layout = LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
        titleTextView = layout.findViewById(binder.titleTextViewId);
        bodyTextView = layout.findViewById(binder.bodyTextViewId);
        advertiserTextView = layout.findViewById(binder.advertiserTextViewId);
        iconImageView = layout.findViewById(binder.iconImageViewId);
        optionsContentViewGroup = layout.findViewById(binder.optionsContentViewGroupId);
        callToActionButton = layout.findViewById(binder.callToActionButtonId);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getBodyTextView() {
        return bodyTextView;
    }

    public TextView getAdvertiserTextView() {
        return advertiserTextView;
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

    public ViewGroup getOptionsContentViewGroup() {
        return optionsContentViewGroup;
    }

    public Button getCallToActionButton() {
        return callToActionButton;
    }
}
