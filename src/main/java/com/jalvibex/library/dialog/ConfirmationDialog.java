/*
 * Two-button dialog built from the standard layout, with the title, description and button texts
 * set through setters. A click on either button dismisses the dialog before calling the matching
 * DialogListener method. No dismiss listener is installed, so a dismissal by other means does not
 * reach the listener.
 */
package com.jalvibex.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.R;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;

public class ConfirmationDialog extends Dialog {
    private DialogListener listener;

    private TextView titleView;
    private TextView descriptionView;
    protected TextView positiveButton;
    protected TextView negativeButton;

    private View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            if (listener != null) {
                listener.onDismiss();
            }
        }
    };

    private View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            if (listener != null) {
                listener.onPositiveClick();
            }
        }
    };

    public ConfirmationDialog(Context context) {
        super(context, R.style.JalvibexConfirmationDialog);
        setContentView(R.layout.jalvibex_standard_dialog);
        initViews();
    }

    /**
     * Called from the constructor after setContentView, so an override runs before the subclass's
     * own field initializers; the negative button is wired only if the layout has one.
     */
    protected void initViews() {
        titleView = (TextView)findViewById(R.id.title);
        descriptionView = (TextView)findViewById(R.id.description);

        positiveButton = (TextView)findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(positiveClickListener);

        negativeButton = (TextView)findViewById(R.id.negativeButton);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(negativeClickListener);
        }

        // Before Lollipop, the content container's right and bottom padding are set to 5 dp
        // converted to pixels; left and top are kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View contentContainer = findViewById(R.id.contentContainer);
            int padding = ViewUtils.dipsToPixels(getContext(), 5);
            contentContainer.setPadding(contentContainer.getPaddingLeft(), contentContainer.getPaddingTop(),
                    padding, padding);
        }
    }

    /**
     * Writes into the layout's title view rather than passing to Dialog's own title handling.
     */
    @Override
    public void setTitle(int resourceId) {
        titleView.setText(resourceId);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setDescriptionText(String description) {
        descriptionView.setText(description);
    }

    /**
     * Button texts are passed through StringUtils.toUpperCase with the dialog's context before
     * display.
     */
    public void setPositiveText(String text) {
        positiveButton.setText(StringUtils.toUpperCase(getContext(), text));
    }

    public void setNegativeText(String text) {
        negativeButton.setText(StringUtils.toUpperCase(getContext(), text));
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
