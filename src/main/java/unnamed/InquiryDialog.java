/*
 * Builds a two-button confirmation dialog from a fixed layout. The Builder collects a title, a
 * message, button labels and click listeners through chained setters. create() inflates the
 * layout, fills in or hides each part, and returns a BackCancelDialog. Button listeners receive
 * the created dialog and the standard positive or negative button constant.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbeno.primeapp.R;

public class InquiryDialog extends Dialog {
	protected InquiryDialog( ){
		super( null );
	}

	private DialogInterface.OnCancelListener cancelListener;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
	}

	public static class Builder {
		private Context context;
		private String positiveText;
		private String message;
		private String negativeText;
		private String title;
		private View contentView;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnClickListener positiveListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(int message) {
			// getText returns a CharSequence, so the resource must be plain, unstyled text for
			// this String cast to succeed; the same applies to setTitle.
			this.message = (String)context.getText(message);
			return this;
		}
		public Builder setTitle(int title) {
			this.title = (String)context.getText(title);
			return this;
		}

		public Builder setPositiveButton(String positiveText, DialogInterface.OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}
		public Builder setNegativeButton(String negativeText, DialogInterface.OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Each call inflates a fresh layout and a fresh dialog, so one Builder can produce several
		 * dialogs with the same settings.
		 */
		public BackCancelDialog create() {
			LayoutInflater inflaters = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final BackCancelDialog dialog = new BackCancelDialog(context, R.style.Dialog);
			View layout = inflaters.inflate(R.layout.custom_inquiry_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			if (title != null) {
				// The title band is made visible only when a title was set; otherwise it keeps the
				// visibility the layout gives it.
				layout.findViewById(R.id.title_bg).setVisibility(View.VISIBLE);
				((TextView) layout.findViewById(R.id.title)).setText(title);
			}

			// A button with no label is hidden. A label with no listener shows a button that no
			// click handler is attached to.
			if (positiveText != null) {
				((Button     ) layout.findViewById(R.id.positiveButton)).setText(positiveText);
				if (positiveListener != null) {
					((Button)layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Nothing here dismisses the dialog on click, so the listener must
							// close it if that is wanted.
							positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
			}

			if (negativeText != null) {
				((Button     ) layout.findViewById(R.id.negativeButton)).setText(negativeText);
				if (negativeListener != null) {
					((Button)layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
			}

			// A set message wins over contentView. The content container is emptied before
			// contentView is added, so the custom view replaces the layout's own children there.
			if (message != null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			} else if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.content)).addView(contentView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			// Returns the dialog unshown; the caller decides when to call show().
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
