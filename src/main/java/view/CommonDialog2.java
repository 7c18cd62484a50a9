/*
 * Setters on Builder only record values, and create() applies them to a new dialog in one pass, so
 * the setters may be called in any order and nothing reaches the dialog before create(). The title
 * and message are passed on even when never set, while each button is added only when its text was
 * given. One listener serves both buttons, so callers tell them apart by the which argument.
 */
package view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框：标题、提示信息和至多两个按钮。Both buttons hand the dialog and
 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE to the one click listener; a button whose text
 * is not set is not shown.
 */
public class CommonDialog2 extends AlertDialog {

	/**
	 * Protected, so outside callers are expected to go through Builder.create().
	 */
	protected CommonDialog2(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener onClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text) {
			this.positiveText = text;
			return this;
		}

		public Builder setNegativeButton(String text) {
			this.negativeText = text;
			return this;
		}

		public Builder setOnClickListener(DialogInterface.OnClickListener listener) {
			this.onClickListener = listener;
			return this;
		}

		/**
		 * Each call makes a fresh dialog from the Builder's current fields, so one Builder can
		 * produce several dialogs.
		 */
		public CommonDialog2 create() {
			CommonDialog2 dialog = new CommonDialog2(context);
			dialog.setTitle(title);
			dialog.setMessage(message);
			// A null text skips setButton, which is how a dialog ends up with one button or none.
			if (positiveText != null)
				dialog.setButton(BUTTON_POSITIVE, positiveText, onClickListener);
			if (negativeText != null)
				dialog.setButton(BUTTON_NEGATIVE, negativeText, onClickListener);
			return dialog;
		}
	}
}
