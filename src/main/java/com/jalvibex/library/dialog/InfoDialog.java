/*
 * Single-button information dialog on the same layout as ConfirmationDialog, with the title and
 * negative button hidden. A positive click dismisses the dialog and calls onPositiveClick. The
 * dismiss listener calls onDismiss for every dismissal, so that click reaches the listener through
 * both methods.
 */
package com.jalvibex.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.R;
import com.jalvibex.library.util.gui.ViewUtils;

public class InfoDialog extends Dialog {
    private DialogListener listener;
    private TextView descriptionView;
    protected TextView positiveButton;

    private View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            if (listener != null) {
                listener.onPositiveClick();
            }
        }
    };

    private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (listener != null) {
                listener.onDismiss();
            }
        }
    };

    public InfoDialog(Context context) {
        super(context, R.style.JalvibexConfirmationDialog);
        setContentView(R.layout.jalvibex_standard_dialog);
        initViews();
    }

    protected void initViews() {
        descriptionView = (TextView)findViewById(R.id.description);

        positiveButton = (TextView)findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(positiveClickListener);
        // The button label comes from a fixed string resource, and the class offers no setter for
        // it.
        positiveButton.setText(R.string.jalvibex_info_dialog_positive_button);
        findViewById(R.id.negativeButton).setVisibility(View.GONE);

        findViewById(R.id.title).setVisibility(View.GONE);

        setOnDismissListener(dismissListener);

        // Left and right padding become 8 dp on every API level; top and bottom keep the layout's
        // values.
        View contentContainer = findViewById(R.id.contentContainer);
        int padding = ViewUtils.dipsToPixels(getContext(), 8);
        contentContainer.setPadding(padding, contentContainer.getPaddingTop(), padding, contentContainer.getPaddingBottom());
    }

    public void setDescriptionResId(int resourceId) {
        descriptionView.setText(resourceId);
    }

    /**
     * The listener is read only when events fire, so it can be set after initViews has installed
     * the handlers.
     */
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
