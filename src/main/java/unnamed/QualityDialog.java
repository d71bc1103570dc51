/*
 * Builds a dialog for choosing a download quality. The Builder collects a title, a message, two
 * button labels and four DialogInterface click listeners. create() inflates a fixed layout, wires
 * the buttons, a checkbox and a switch, and keeps references to those views so callers can read or
 * change them afterwards. The view getters return null until create() has run. The switch reports
 * clicks through the neutral listener and the checkbox through its own listener, both with
 * BUTTON_NEUTRAL.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.widget.dialog.SwitchButton;

public class QualityDialog extends Dialog {
	private DialogInterface.OnCancelListener cancelListener;

    public QualityDialog(Context context, int theme) {
		super(context, theme);
	}
	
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
		private DialogInterface.OnClickListener checkBoxListener;
		private DialogInterface.OnClickListener neutralListener;
		/**
		 * The click handlers read this field when clicked, not when created, so after a second
		 * create() even the first dialog's controls pass the newer dialog.
		 */
		private QualityDialog dialog = null;
		private TextView messageView;
		private Button positiveButton;
		private TextView hdTextView;
		private TextView sdTextView;
		private CheckBox checkBox;
		private SwitchButton switchButton;
		
		/**
		 * neutralListener is read at click time, so setNeutralButton must be called before the
		 * switch is clicked.
		 */
		private View.OnClickListener switchListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
			}
		};

		public SwitchButton getSwitchButton() {
			return switchButton;
		}
		
		/**
		 * Before create(), switchButton is null and nothing changes. After create(), disabling the
		 * view is what stops clicks, because the switch still holds the listener object it was
		 * given in create().
		 */
		public void disableSwitch(){
			if(switchButton!=null){
				switchListener = null;
				switchButton.setEnabled(false);
			}
		}
		
		public TextView getHdTextView() {
			return hdTextView;
		}

		public TextView getSdTextView() {
			return sdTextView;
		}
		public CheckBox getCheckBox() {
			return checkBox;
		}
		
		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		public Builder setPositiveButton(String positiveText, DialogInterface.OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}
		public Builder setCheckBoxListener(DialogInterface.OnClickListener listener) {
			this.checkBoxListener = listener;
			return this;
		}

		public Builder setNeutralButton(DialogInterface.OnClickListener listener) {
			this.neutralListener = listener;
			return this;
		}
		public Builder setNegativeButton(String negativeText, DialogInterface.OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		public QualityDialog create() {
			LayoutInflater inflaters = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call replaces the dialog and the stored view references, so the getters point
			// at the newest dialog's views.
			dialog = new QualityDialog(context, R.style.Dialog);
			View layout = inflaters.inflate(R.layout.custom_download_quality_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			if (title != null) {
				layout.findViewById(R.id.title_bg).setVisibility(View.VISIBLE);
				((TextView) layout.findViewById(R.id.title)).setText(title);
			}
	
			if (positiveText != null) {
				// The button reference is stored only when a positive label exists; otherwise
				// getPositiveButton keeps its earlier value.
				positiveButton = (Button) layout.findViewById(R.id.positiveButton);
				positiveButton.setText(positiveText);
				if (positiveListener != null) {
					((Button)layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {							
							// Clicking does not dismiss the dialog; the listener must do that if
							// needed.
							positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
			}
	
			if (negativeText != null) {
				((Button)layout.findViewById(R.id.negativeButton)).setText(negativeText);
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
			
			checkBox = (CheckBox) layout.findViewById(R.id.cbChooseDefault);
			
			// Unlike the buttons, the checkbox is always wired, so checkBoxListener must be set
			// before the user can click it.
			checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkBoxListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
				}
			});
			
			hdTextView = (TextView)layout.findViewById(R.id.hdText);
			sdTextView = (TextView)layout.findViewById(R.id.sdText);
		     
		    switchButton = (SwitchButton)layout.findViewById(R.id.switchButton);
		    // Installs whatever switchListener holds now; a disableSwitch call after an earlier
		    // create() leaves this null.
		    switchButton.setOnClickListener(switchListener);

			if (message != null) {
				// messageView is stored only when a message was set; otherwise contentView, if
				// any, fills the content container instead.
				messageView = (TextView) layout.findViewById(R.id.message);
				messageView.setText(message);
			} else if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.content)).addView(contentView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}
		
		public Button getPositiveButton() {
			return positiveButton;
		}
	
		public TextView getMessageView() {
			return messageView;
		}

		public void hideCheckBox()
		{
			// Requires create() to have run, since checkBox is null until then.
			checkBox.setVisibility(View.GONE);
		}
	}
}
