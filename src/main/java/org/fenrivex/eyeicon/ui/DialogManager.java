/*
 * Shows a two-button message dialog built from the message_dialog layout, with a title and body
 * text. Both overloads call show before replacing the window content, then wire the sure and
 * cancel buttons.
 */
package org.fenrivex.eyeicon.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.fenrivex.eyeicon.R;

public class DialogManager{
	public static void showAlertDialog(Context context,String tip, String message,
			final View.OnClickListener positive,final View.OnClickListener cancel) {
		
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		// Back-key handling calls cancel once per press, on the first down event, with a null
		// view. Returning false leaves the dialog's own back handling in place.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0) {
					cancel.onClick(null);
				}
				return false;

			}
		});
		Window window = dlg.getWindow();
		View v = LayoutInflater.from(context).inflate(R.layout.message_dialog, null);
		window.setContentView(v);

		TextView top = (TextView) v.findViewById(R.id.message_dialog_title);
		top.setText(tip);
		
		TextView body = (TextView) v.findViewById(R.id.message_dialog_message);
		body.setText(message);
		
		// Dismisses before calling positive, which receives the clicked button. positive and
		// cancel must both be non-null, since neither is checked.
		Button positiveButton = (Button) v.findViewById(R.id.sureButton);
		positiveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				positive.onClick(v);
			}});
		// Button labels are set in code, overriding whatever the layout defines.
		positiveButton.setText("确定");
		
		Button negativeButton = (Button) v.findViewById(R.id.cancelButton);
		negativeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				cancel.onClick(v);
			}});
		
		negativeButton.setText("取消");
		
	}

	public static void showAlertDialog(Context context,String tip, String message,
			final View.OnClickListener positive) {
		
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		Window window = dlg.getWindow();
		View v = LayoutInflater.from(context).inflate(R.layout.message_dialog, null);
		window.setContentView(v);

		TextView top = (TextView) v.findViewById(R.id.message_dialog_title);
		top.setText(tip);
		
		TextView body = (TextView) v.findViewById(R.id.message_dialog_message);
		body.setText(message);
		
		Button positiveButton = (Button) v.findViewById(R.id.sureButton);
		// positive is attached as it is, so the dialog stays open after the sure button is pressed
		// unless positive closes it.
		positiveButton.setOnClickListener(positive);
		positiveButton.setText("确定");
		
		Button negativeButton = (Button) v.findViewById(R.id.cancelButton);
		// Cancel here only dismisses, and with no key listener the back key gets the default
		// behavior.
		negativeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}});
		
		negativeButton.setText("取消");
		
	}

}
