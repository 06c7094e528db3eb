package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's obfuscated alert dialog and its builder c.a (these names are
 * not in the real library); the dialog is an AlertDialog, which the builder sets up.
 */
public class c extends AlertDialog {
	c(Context context) {
		super(context);
	}

	public static class a {
		private final c dialog;

		public a(Context context) {
			dialog = new c(context);
		}

		/** Back or a touch outside cancels the dialog. */
		public a a() {
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			return this;
		}

		/** The content view. */
		public a a(View view) {
			dialog.setView(view);
			return this;
		}

		/** The message. */
		public a b(CharSequence message) {
			dialog.setMessage(message);
			return this;
		}

		/** The positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getString(android.R.string.ok), listener);
			return this;
		}

		/** The negative (Cancel) button. */
		public a b(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel), listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			dialog.setOnCancelListener(listener);
			return this;
		}

		/** The dialog, set up. */
		public c b() {
			return dialog;
		}
	}
}
