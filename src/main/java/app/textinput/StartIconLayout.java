/*
 * Hosts a TextInputLayout's start icon and prefix text side by side in a horizontal row. The
 * constructor reads tint, drawable, description and prefix attributes, then adds the icon before
 * the prefix so the icon sits at the start. The row's own visibility follows its two children:
 * updateVisibility hides it when neither the icon nor the prefix should show, and
 * setStartIconVisible and setStartIconDrawable both route through it. Prefix padding is recomputed
 * on every measure pass and whenever the icon's visibility changes, since it depends on the icon
 * and on the text field's padding.
 */
package app.textinput;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import com.phtvqd.qd.R;

import resources.ResourceHelper;
import textsupport.TextViewHelper;
import viewsupport.MarginHelper;
import viewsupport.ViewHelper;
import viewutils.ViewUtil;

@SuppressLint("ViewConstructor")
public final class StartIconLayout extends LinearLayout {
    public final AppCompatTextView prefixTextView;
    public final CheckableImageButton startIconView;
    public final TextInputLayout textInputLayout;
    public OnLongClickListener longClickListener;
    /**
     * Tint and mode are read from attributes before the drawable is set, so setStartIconDrawable
     * can apply them to the first drawable.
     */
    public ColorStateList iconTint;
    public PorterDuff.Mode iconTintMode;
    /**
     * Null whenever the prefix text is empty; only a non-null value lets updateVisibility show the
     * prefix.
     */
    public CharSequence prefixText;
    /**
     * When true the prefix stays hidden even if prefixText is set.
     */
    public boolean hintHidden;

    /**
     * StartIconLayout constructor which takes in a {@link TextInputLayout} and creates the start icon and the
     * prefix text view from the given attributes.
     *
     * @param textInputLayout the current TextInputLayout the icon view is attached to
     * @param attributes      the attributes associated with the TextInputLayout
     */
    public StartIconLayout(TextInputLayout textInputLayout, TintTypedArray attributes) {
        super(textInputLayout.getContext());
        this.textInputLayout = textInputLayout;
        // Starts hidden; updateVisibility later shows the row only if the icon or the prefix is
        // visible.
        setVisibility(GONE);
        setOrientation(HORIZONTAL);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
        // Inflated without attaching to this row so it can be configured first; addView at the end
        // of the constructor adds it.
        startIconView = (CheckableImageButton) LayoutInflater.from(getContext())
                .inflate(R.layout.design_text_input_start_icon, this, false);
        IconHelper.setupIconButton(startIconView);
        prefixTextView = new AppCompatTextView(getContext(), null);
        // At large font scales the icon's end margin is set to zero.
        if (ResourceHelper.isLargeFontScale(getContext())) {
            MarginHelper.setMarginEnd(
                    (MarginLayoutParams) startIconView.getLayoutParams(), 0);
        }
        // Clears the click and long click listeners of the start icon
        OnLongClickListener listener = longClickListener;
        startIconView.setOnClickListener(null);
        IconHelper.setIconClickable(startIconView, listener);
        longClickListener = null;
        startIconView.setOnLongClickListener(null);
        IconHelper.setIconClickable(startIconView, null);
        // Attributes are read by fixed indices; the description and checkable state are applied
        // only when a start drawable attribute is present, and the icon defaults to checkable.
        if (attributes.l(62)) {
            iconTint = ResourceHelper.getColorStateList(getContext(), attributes, 62);
        }
        if (attributes.l(63)) {
            iconTintMode = ViewUtil.parseTintMode(attributes.h(63, -1), null);
        }
        if (attributes.l(61)) {
            setStartIconDrawable(attributes.e(61));
            if (attributes.l(60)) {
                CharSequence contentDescription = attributes.k(60);
                // Reference comparison, so the description is reassigned unless it is the very
                // same object.
                if (startIconView.getContentDescription() != contentDescription) {
                    startIconView.setContentDescription(contentDescription);
                }
            }
            startIconView.setCheckable(attributes.getBoolean(59, true));
        }
        prefixTextView.setVisibility(GONE);
        prefixTextView.setId(R.id.textinput_prefix_text);
        prefixTextView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        ViewHelper.Accessibility.setLiveRegion(prefixTextView, 1);
        TextViewHelper.setTextAppearance(prefixTextView, attributes.i(55, 0));
        if (attributes.l(56)) {
            prefixTextView.setTextColor(attributes.b(56));
        }
        CharSequence text = attributes.k(54);
        // An empty or null prefix is stored as null, so updateVisibility keeps the prefix view
        // gone even though the view still receives the text.
        this.prefixText = (TextUtils.isEmpty(text) ? null : text);
        prefixTextView.setText(text);
        // Runs before the children are added, so the row and prefix visibility are settled up
        // front.
        updateVisibility();
        addView(startIconView);
        addView(prefixTextView);
    }

    /**
     * Overrides the initial onMeasure to calculate the padding for prefix text appropriately if the {@link TextInputLayout}'s
     * EditText exists.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updatePrefixPadding();
    }

    /**
     * Returns early while the layout's text field is null. With the icon visible the prefix gets
     * no start padding; with it gone the prefix copies the field's start padding, say 16px. Top
     * and bottom follow the field's compound padding, and the end uses the prefix-to-text
     * dimension.
     */
    public final void updatePrefixPadding() {
        TextView editText = textInputLayout.l;
        if (editText == null) {
            return;
        }
        int paddingStart = startIconView.getVisibility() == VISIBLE ? 0 :
                ViewHelper.RelativePadding.getPaddingStart(editText);
        ViewHelper.RelativePadding.setPaddingRelative(prefixTextView, paddingStart, editText.getCompoundPaddingTop(), getContext().getResources()
                .getDimensionPixelSize(R.dimen.material_input_text_to_prefix_suffix_padding), editText.getCompoundPaddingBottom());
    }

    public final void updateVisibility() {
        boolean isStartIconVisible = (startIconView.getVisibility() == VISIBLE);
        boolean shouldShowPrefixView = (prefixText != null && !hintHidden);
        // Example: icon gone, prefix "$", hint not hidden gives shouldShowPrefixView true, so row
        // and prefix become visible; icon gone with a null prefix makes the row gone.
        setVisibility(!isStartIconVisible && !shouldShowPrefixView ? GONE : VISIBLE);
        prefixTextView.setVisibility(shouldShowPrefixView ? VISIBLE : GONE);
        this.textInputLayout.o();
    }

    public final void setStartIconVisible(boolean startIconVisible) {
        // Acts only on an actual change, so repeated calls with the same value skip the padding
        // and visibility passes.
        if ((startIconView.getVisibility() == VISIBLE) != startIconVisible) {
            startIconView.setVisibility(startIconVisible ? VISIBLE : GONE);
            updatePrefixPadding();
            updateVisibility();
        }
    }

    public final void setStartIconDrawable(Drawable startIconDrawable) {
        startIconView.setImageDrawable(startIconDrawable);
        // A drawable gets its tint before the icon is shown and a drawable-state refresh after; a
        // null drawable hides the icon, clears both listeners and removes any content description.
        if (startIconDrawable != null) {
            IconHelper.applyIconTint(textInputLayout, startIconView, iconTint, iconTintMode);
            setStartIconVisible(true);
            IconHelper.refreshIconDrawableState(textInputLayout, startIconView, iconTint);
        } else {
            setStartIconVisible(false);
            OnLongClickListener listener = longClickListener;
            startIconView.setOnClickListener(null);
            IconHelper.setIconClickable(startIconView, listener);
            longClickListener = null;
            startIconView.setOnLongClickListener(null);
            IconHelper.setIconClickable(startIconView, null);
            if (startIconView.getContentDescription() != null) {
                startIconView.setContentDescription(null);
            }
        }
    }
}
