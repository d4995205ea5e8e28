/*
 * Shows the reboot dialog as soon as the activity starts and finishes the activity once the dialog
 * reports onFinish, whatever was chosen.
 */
package com.valdaza.rebooter;

import android.app.Activity;
import android.os.Bundle;

public class RebooterActivity extends Activity {
	
	private RebootDialog rebootDialog;
	
	private RebootListener listener = new RebootListener() {
		@Override
		public void onFinish(int which, RebootOption option) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rebootDialog = new RebootDialog(this);
		rebootDialog.setListener(listener);
		rebootDialog.show();
	}
}
