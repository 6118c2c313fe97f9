/*
 * Confirmation dialog with a title and OK and cancel text buttons. The caller gives each of them
 * its text, typeface and click handler.
 */
package mobi.alriro.mymovietext.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import mobi.alriro.mymovietext.R;

public class HomeInsDialog extends Dialog {
	private TextView txt_exit_title, txt_exit_cancel, txt_exit_ok;

	public HomeInsDialog(Context context) {
		super(context, R.style.dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The text views are found only here, so the setters work only after onCreate has run,
		// which Dialog does when it is first created or shown. Before that, the fields are null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_instagram);
		txt_exit_title = (TextView) findViewById(R.id.txt_exit_title);
		txt_exit_cancel = (TextView) findViewById(R.id.txt_exit_cancel);
		txt_exit_ok = (TextView) findViewById(R.id.txt_exit_ok);
	}

	public void setTitleText(int resId, Typeface typeface) {
		txt_exit_title.setText(resId);
		txt_exit_title.setTypeface(typeface);
	}

	/**
	 * The OK handler is the caller's listener. The dialog adds no dismiss of its own.
	 */
	public void setOkButton(int resId, Typeface typeface, android.view.View.OnClickListener listener) {
		txt_exit_ok.setText(resId);
		txt_exit_ok.setTypeface(typeface);
		txt_exit_ok.setOnClickListener(listener);
	}

	public void setCancelButton(int resId, Typeface typeface, android.view.View.OnClickListener listener) {
		txt_exit_cancel.setText(resId);
		txt_exit_cancel.setTypeface(typeface);
		txt_exit_cancel.setOnClickListener(listener);
	}
}
