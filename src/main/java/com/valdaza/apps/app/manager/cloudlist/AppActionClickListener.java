/*
 * Handles a tap in a cloud app's action dialog: it closes the dialog and uses the chosen row to
 * either restore the app through its list view or ask to delete it.
 */
package com.valdaza.apps.app.manager.cloudlist;

import android.content.DialogInterface;

import com.valdaza.apps.StringIds;
import com.valdaza.apps.app.manager.cloud.CloudApp;

final class AppActionClickListener implements DialogInterface.OnClickListener {
	final CloudAppListView owner;
	private final int[][] options;
	private final CloudApp app;

	AppActionClickListener(CloudAppListView aCloudAppListView,int[][] options,CloudApp aCloudApp){
    super();
		this.owner = aCloudAppListView;
		this.options = options;
		this.app = aCloudApp;
	}

	@Override
	public final void onClick(DialogInterface dialog,int which) {
		dialog.dismiss();
		// which is the tapped row's position, so options must list its rows in the dialog's order;
		// column 0 holds the label's string id.
		int action = this.options[which][0];
		if(action == StringIds.restore) {
			this.owner.onAppRestored(this.app);
		} else if(action == StringIds.delete) {
			this.owner.askDeleteApps(this.app);
		}
	}
}
