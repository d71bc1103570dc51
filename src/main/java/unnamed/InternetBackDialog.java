/*
 * Builds a non-cancelable dialog with two choices, "yes" and "later", from a fixed layout. The
 * Builder gathers texts, given as strings or resource ids, and DialogInterface click listeners.
 * create() inflates the layout and tints its container with the dialog background color. It then
 * fills in or hides each choice and the message, and turns cancel off so that back presses and
 * outside taps leave the dialog open. The yes listener gets BUTTON_POSITIVE and the later listener
 * gets BUTTON_NEGATIVE, each together with the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbeno.primeapp.R;

public class InternetBackDialog extends Dialog {
    public InternetBackDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onBackPressed() {
        // Only defers to Dialog, which cancels only when the dialog is cancelable; dialogs from
        // create() are not, so back does nothing to them.
        super.onBackPressed();
    }

    public static class Builder {
        private Context context;
        private String yesText;
        private String message;
        private String laterText;
        private View contentView;
        private OnClickListener yesListener;
        private OnClickListener laterListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Both message overloads write the same field, so the last call wins whichever form is
         * used; the same holds for each button pair.
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            // The resource text is cast to String, so the resource must be unstyled text; the same
            // holds for the resource-id button setters.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * The label is resolved right away with the builder's context, so it is fixed when this
         * call is made, not when create() runs.
         */
        public Builder setYesButton(int positiveText, OnClickListener listener) {
            this.yesText = (String) context.getText(positiveText);
            this.yesListener = listener;
            return this;
        }

        public Builder setYesButton(String positiveText, OnClickListener listener) {
            this.yesText = positiveText;
            this.yesListener = listener;
            return this;
        }

        public Builder setLaterButton(int negativeText, OnClickListener listener) {
            this.laterText = (String) context.getText(negativeText);
            this.laterListener = listener;
            return this;
        }

        public Builder setLaterButton(String negativeText, OnClickListener listener) {
            this.laterText = negativeText;
            this.laterListener = listener;
            return this;
        }

        public InternetBackDialog create() {
            LayoutInflater inflaters = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final InternetBackDialog dialog = new InternetBackDialog(context,
                    R.style.Dialog);
            View layout = inflaters.inflate(R.layout.internetback_dialog,
                    null);
            // The layout is added through the window at full width and wrapped height before its
            // views are filled in.
            dialog.getWindow().addContentView(layout,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            ((LinearLayout) layout.findViewById(R.id.dialog_container))
                    .setBackgroundColor(context.getResources().getColor(
                            R.color.dialog_bg));

            // A choice with no text is hidden. Text with no listener shows a choice that no click
            // handler is attached to.
            if (yesText != null) {
                ((TextView) layout.findViewById(R.id.yesTv))
                        .setText(yesText);
                if (yesListener != null) {
                    ((TextView) layout.findViewById(R.id.yesTv))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Clicking does not close the dialog, and back cannot either,
                                    // so the listener has to dismiss it.
                                    yesListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.yesTv).setVisibility(View.GONE);
            }
            if (laterText != null) {
                ((TextView) layout.findViewById(R.id.laterTv))
                        .setText(laterText);
                if (laterListener != null) {
                    ((TextView) layout.findViewById(R.id.laterTv))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    laterListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.laterTv).setVisibility(View.GONE);
            }

            // The message takes precedence; contentView replaces the container's children only
            // when no message was set.
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.content))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content)).addView(
                        contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            dialog.setContentView(layout);
            // With cancel disabled after the content is set, only an explicit dismiss closes this
            // dialog.
            dialog.setCancelable(false);
            return dialog;
        }
    }
}
