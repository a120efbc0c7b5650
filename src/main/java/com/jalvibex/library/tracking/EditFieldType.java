package com.jalvibex.library.tracking;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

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
            // Variations are values of the class, not flags: a URI field (0x10) shares its bits
            // with the numeric password variation.
            int type = editText.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
            boolean isPassword = type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    || type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                    || type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            return isPassword ? PasswordEdit : GeneralEdit;
        }

        // A null view also ends here unless isEditContainer is true.
        return None;
    }
}
