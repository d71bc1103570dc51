/*
 * A Builder collects the texts, colours, alignments and flags, and a subclass's build() hands it
 * to the constructor, which inflates dialog_base once and applies them to the views. Each button
 * click asks the subclass hook whether to close, and close() combines that answer with the
 * builder's autoDismiss flag. The body starts empty until setContentView puts a view into it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbeno.primeapp.R;

/**
 * The app's message dialog: a coloured header with title and subtitle, the caller's view as body, and a
 * positive and an optional negative button. A button's callback answers whether the dialog closes.
 */
public abstract class DialogBase extends Dialog implements DialogTheme {

    private final FrameLayout body;
    private final Button positiveButton;
    private final Button negativeButton;
    private final boolean autoDismiss;

    /**
     * The builder's values are applied only here, so changing the builder after the dialog is
     * built has no effect on it.
     */
    protected DialogBase(Builder builder) {
        super(builder.context, R.style.Dialog);
        View root = LayoutInflater.from(builder.context).inflate(R.layout.dialog_base, null);
        body = (FrameLayout) root.findViewById(R.id.dialog_body);
        positiveButton = (Button) root.findViewById(R.id.dialog_positive);
        negativeButton = (Button) root.findViewById(R.id.dialog_negative);
        autoDismiss = builder.autoDismiss;

        View header = root.findViewById(R.id.dialog_header);
        header.setVisibility(builder.headerVisible ? View.VISIBLE : View.GONE);
        // An accent or title colour of 0 means none was set, so the layout's own colour stays.
        if (builder.accentColor != 0) {
            header.setBackgroundColor(builder.accentColor);
        }
        TextView title = (TextView) root.findViewById(R.id.dialog_title);
        title.setText(builder.title);
        title.setGravity(builder.titleAlignment.gravity);
        if (builder.titleColor != 0) {
            title.setTextColor(builder.titleColor);
        }
        TextView subtitle = (TextView) root.findViewById(R.id.dialog_subtitle);
        // The subtitle uses the same alignment as the title; with no subtitle its visibility is
        // left as the layout sets it.
        if (builder.subtitle != null) {
            subtitle.setText(builder.subtitle);
            subtitle.setGravity(builder.titleAlignment.gravity);
            subtitle.setVisibility(View.VISIBLE);
        }
        ((LinearLayout) root.findViewById(R.id.dialog_buttons)).setGravity(builder.buttonAlignment.gravity);

        positiveButton.setText(builder.positiveText);
        // An empty or null positive text hides the button, while a null negative text leaves the
        // negative button's visibility to the layout.
        positiveButton.setVisibility(builder.positiveText == null || builder.positiveText.isEmpty() ? View.GONE : View.VISIBLE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hook runs first and returns whether to close; close() then decides using
                // that answer and autoDismiss.
                close(onPositiveButton());
            }
        });
        if (builder.negativeText != null) {
            negativeButton.setText(builder.negativeText);
            negativeButton.setVisibility(View.VISIBLE);
        }
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(onNegativeButton());
            }
        });
        // The content goes in through super.setContentView because this class overrides
        // setContentView to fill the body; calling its own version would put the root view inside
        // its own body.
        setCancelable(builder.cancelable);
        super.setContentView(root);
    }

    /** The positive button was pressed: true closes the dialog. */
    protected abstract boolean onPositiveButton();

    /** The negative button was pressed: true closes the dialog. */
    protected abstract boolean onNegativeButton();

    private void close(boolean dismiss) {
        // Dismiss happens when the hook returned true or autoDismiss is on, and only while the
        // dialog is showing, so a repeated click after closing does nothing.
        if ((dismiss || autoDismiss) && isShowing()) {
            dismiss();
        }
    }

    /** The view goes into the dialog's body. */
    @Override
    public void setContentView(View view) {
        // Any earlier body view is removed first, so a second call replaces the body instead of
        // stacking views in it. The new view fills the width and wraps its height.
        body.removeAllViews();
        body.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Button getPositiveButton() {
        return positiveButton;
    }

    public Button getNegativeButton() {
        return negativeButton;
    }

    /** Title and positive button text first; the rest is optional. */
    public abstract static class Builder {
        final Context context;
        final String title;
        final String positiveText;
        String negativeText;
        String subtitle;
        boolean headerVisible = true;
        boolean autoDismiss;
        boolean cancelable = true;
        int accentColor;
        int titleColor;
        Alignment titleAlignment = Alignment.CENTER;
        Alignment buttonAlignment = Alignment.RIGHT;

        protected Builder(Context context, String title, String positiveText) {
            this.context = context;
            this.title = title;
            this.positiveText = positiveText;
        }

        public Builder setHeaderVisible(boolean visible) {
            headerVisible = visible;
            return this;
        }

        /** Any alignment enum of the app (LEFT, CENTER, RIGHT) aligns the title. */
        public Builder setTextAlignment(Enum<?> alignment) {
            // The match is by constant name: an enum value named other than LEFT, CENTER or RIGHT
            // makes valueOf throw IllegalArgumentException.
            titleAlignment = Alignment.valueOf(alignment.name());
            return this;
        }

        public Builder setButtonAlignment(Alignment alignment) {
            buttonAlignment = alignment;
            return this;
        }

        /** The header's background colour. */
        public Builder setHeaderColor(int color) {
            accentColor = color;
            return this;
        }

        public Builder setTitleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        /** Adds the negative button with this text. */
        public Builder setNegativeText(String text) {
            negativeText = text;
            return this;
        }

        /** Adds a "Cancel" negative button unless one was named. */
        public Builder setCancelEnabled(boolean enabled) {
            // Turning it on keeps a negative text that was already set and only fills in "Cancel"
            // when none was; turning it off clears any negative text, including one set with
            // setNegativeText.
            if (enabled && negativeText == null) {
                negativeText = "Cancel";
            } else if (!enabled) {
                negativeText = null;
            }
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Either button closes the dialog, whatever its callback answers. */
        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }
    }
}
