package com.jalvibex.library.tracking;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.jalvibex.library.util.TimeUtils;

/**
 * Classifies a view by the kind of text input it represents.
 */
enum EditFieldType {
    /** The view is not an edit field. */
    None,
    /** A regular (non-password) {@link EditText}. */
    GeneralEdit,
    /** An {@link EditText} with a password input type. */
    PasswordEdit,
    /** A view the caller has marked as an edit container. */
    EditContainer;

    /**
     * Classifies a view as one of the {@link EditFieldType} variants.
     *
     * @param view          the view to classify; may be {@code null}
     * @param isEditContainer {@code true} if the view is already known to be an edit container
     * @return the appropriate {@link EditFieldType} constant
     */
    static EditFieldType classify(View view, boolean isEditContainer) {
        // The container flag takes precedence, so an EditText marked as a container is never
        // reported as PasswordEdit.
        if (isEditContainer) {
            return EditContainer;
        }

        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            // Text, web and numeric password variations are each checked, so any of the three
            // yields PasswordEdit.
            boolean isPassword = TimeUtils.hasFlag(editText.getInputType(), InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    || TimeUtils.hasFlag(editText.getInputType(), InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                    || TimeUtils.hasFlag(editText.getInputType(), InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            return isPassword ? PasswordEdit : GeneralEdit;
        }

        // A null view also ends here unless isEditContainer is true.
        return None;
    }
}
