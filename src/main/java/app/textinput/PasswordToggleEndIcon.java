package app.textinput;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.phtvqd.qd.R;

/**
 * End-icon delegate that shows or hides the attached EditText's text by switching its
 * transformation method.
 */
public final class PasswordToggleEndIcon extends EndIconDelegate {
    public EditText editText;
    public int iconResId;
    public final ToggleClickListener toggleListener;

    /**
     * PasswordToggleEndIcon constructor - uses the password eye drawable unless a custom drawable id is given.
     */
    public PasswordToggleEndIcon(com.google.android.material.textfield.a_2 endLayout, int customEndIconDrawableId) {
        super(endLayout);
        toggleListener = new ToggleClickListener(1, this);
        iconResId = R.drawable.design_password_eye;
        // A zero id means no custom drawable was given, so the default eye drawable is kept.
        if (customEndIconDrawableId != 0) {
            iconResId = customEndIconDrawableId;
        }
    }

    /**
     * Checks whether the password is visible (always true if no EditText is attached).
     */
    @Override
    public final boolean isPasswordVisible() {
        // Visible means no PasswordTransformationMethod is applied. With no EditText attached this
        // returns true.
        return !(editText != null && editText.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * Stores the TextInputLayout's EditText and refreshes the end icon.
     *
     * @param editText the TextInputLayout's EditText
     */
    @Override
    public final void setEditText(EditText editText) {
        this.editText = editText;
        // Refresh only after the field is stored, so the icon reflects the new EditText.
        refreshEndIcon();
    }

    /**
     * Hides the password if the EditText's current inputType is among the password input types.
     */
    @Override
    public final void hidePasswordIfNeeded() {
        // The whole input type must equal one of these four values exactly. Any other value, or no
        // EditText, leaves the current transformation unchanged.
        if (!(editText == null || !(editText.getInputType() == 16 || editText.getInputType() == 128 || editText.getInputType() == 144 || editText.getInputType() == 224))) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * Uses the hidden password transformation method if an EditText is attached.
     */
    @Override
    public final void hidePassword() {
        if (editText != null) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * Refreshes the end icon.
     */
    @Override
    public final void onEndIconChanged() {
        refreshEndIcon();
    }

    @Override
    public final int getIconContentDescriptionRes() {
        return R.string.password_toggle_content_description;
    }

    @Override
    public final int getIconDrawableRes() {
        return iconResId; // Sử dụng ID đã lưu
    }

    @Override
    public final View.OnClickListener getOnIconClickListener() {
        return toggleListener; // Sử dụng listener đã tạo
    }

    @Override
    public final boolean isIconCheckable() {
        return true; // Loại icon này là toggle, nên là checkable.
    }
}
