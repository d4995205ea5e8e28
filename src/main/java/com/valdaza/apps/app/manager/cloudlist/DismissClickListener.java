/*
 * Closes the dialog it is attached to and does nothing else; it serves as the action dialog's
 * close button.
 */
package com.valdaza.apps.app.manager.cloudlist;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final CloudAppListView owner;

	DismissClickListener(CloudAppListView aCloudAppListView){
   super();
		this.owner = aCloudAppListView;
	}

	@Override
	public final void onClick(DialogInterface dialog,int which) {
		dialog.dismiss();
	}
}
