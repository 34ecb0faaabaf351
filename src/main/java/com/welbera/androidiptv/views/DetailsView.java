/*
 * Shows an item's details: a logo and four text lines, inflated from item_details into this frame.
 * The constructor checks that every required child exists before binding them. Each setter then
 * fills and shows one child, or hides it when given null. The logo is loaded from a URL with Coil.
 */
package com.welbera.androidiptv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import coil.Coil;
import coil.ImageLoader;
import coil.request.ImageRequest;

import com.phtvqd.qd.R;

import common.Extensions;

import com.welbera.androidiptv.databinding.ItemDetailsBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DetailsView extends FrameLayout {

    /**
     * Every constructed instance has this set, because the constructor throws when a child is
     * missing.
     */
    @NotNull
    public ItemDetailsBinding binding;


    public DetailsView(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        // Inflated without attaching so the root gets layout params from this frame, then added by
        // hand.
        View view = LayoutInflater.from(context).inflate(R.layout.item_details, this, false);
        addView(view);

        int i = R.id.img_item_logo;
        ImageView logoImg = ViewBindings.findChildViewById(view, R.id.img_item_logo);
        if (logoImg != null) {
            // The root is cast to ConstraintLayout and is what gets bound below.
            ConstraintLayout constraintLayout = (ConstraintLayout) view;
            i = R.id.txt_line1;
            TextView txtLine1 = ViewBindings.findChildViewById(view, R.id.txt_line1);
            if (txtLine1 != null) {
                i = R.id.txt_line2;
                TextView txtLine2 = ViewBindings.findChildViewById(view, R.id.txt_line2);
                if (txtLine2 != null) {
                    i = R.id.txt_line3;
                    TextView txtLine3 = ViewBindings.findChildViewById(view, R.id.txt_line3);
                    if (txtLine3 != null) {
                        i = R.id.txt_line4;
                        TextView txtLine4 = ViewBindings.findChildViewById(view, R.id.txt_line4);
                        if (txtLine4 != null) {
                            this.binding = ItemDetailsBinding.bind(constraintLayout);
                            return;
                        }
                    }
                }
            }
        }
        String missingId = view.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public final void setLogo(@Nullable String logoUrl) {
        // Only null hides the logo; any other string, even blank, is requested and the view shown.
        // INVISIBLE keeps its space in the layout.
        if (logoUrl != null) {
            this.binding.imgItemLogo.setVisibility(View.VISIBLE);
            ImageView logoImg = this.binding.imgItemLogo;
            Context context = logoImg.getContext();
            ImageLoader imageLoader = Coil.imageLoader(context);
            ImageRequest.Builder requestBuilder = new ImageRequest.Builder(context);
            requestBuilder.data(logoUrl);
            requestBuilder.target(logoImg);
            // Decoded at 150 by 100 pixels.
            requestBuilder.size(150, 100);
            imageLoader.enqueue(requestBuilder.build());
        } else {
            this.binding.imgItemLogo.setVisibility(View.INVISIBLE);
        }
    }

    public final void setLine1(@Nullable final String line1) {
        // Text goes through Extensions.applyText; a null line turns INVISIBLE so the other lines
        // keep their positions.
        if (line1 != null) {
            TextView textView = this.binding.txtLine1;
            Extensions.applyText(textView, line1);
            textView.setVisibility(View.VISIBLE);
        } else {
            TextView textView = this.binding.txtLine1;
            textView.setVisibility(View.INVISIBLE);
        }
    }


    public final void setLine2(@Nullable final String line2) {
        if (line2 != null) {

            TextView textView = this.binding.txtLine2;
            Extensions.applyText(textView, line2);
            Extensions.startMarquee(textView);
            textView.setVisibility(View.VISIBLE);
        } else {
            TextView textView = this.binding.txtLine2;
            textView.setVisibility(View.GONE);
        }
    }


    public final void setLine3(@Nullable final String line3) {
        if (line3 != null) {
            TextView textView = this.binding.txtLine3;
            Extensions.applyText(textView, line3);
            textView.setVisibility(View.VISIBLE);
        } else {
            TextView textView = this.binding.txtLine3;
            textView.setVisibility(View.INVISIBLE);
        }
    }


    public final void setLine4(@Nullable final String line4) {
        if (line4 != null) {
            TextView textView = this.binding.txtLine4;
            Extensions.applyText(textView, line4);
            textView.setVisibility(View.VISIBLE);
        } else {
            TextView textView = this.binding.txtLine4;
            textView.setVisibility(View.INVISIBLE);
        }
    }

    public final void clear() {
        // Empties all four lines but leaves their visibility unchanged; the logo turns GONE here,
        // while setLogo(null) uses INVISIBLE.
        this.binding.imgItemLogo.setVisibility(View.GONE);
        this.binding.txtLine1.setText("");
        this.binding.txtLine2.setText("");
        this.binding.txtLine3.setText("");
        this.binding.txtLine4.setText("");

    }
}
