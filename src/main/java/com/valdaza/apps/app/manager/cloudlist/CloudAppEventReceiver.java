/*
 * Keeps the owner's full app list in step with cloud broadcasts. A deleted app is dropped by id.
 * An uploaded app for the currently shown service replaces any listed entry with that id. After
 * either change the view re-sorts, re-filters and refreshes its empty state.
 */
package com.valdaza.apps.app.manager.cloudlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdaza.apps.app.manager.cloud.CloudApp;

import java.util.Iterator;

final class CloudAppEventReceiver extends BroadcastReceiver {
	final CloudAppListView owner;

	CloudAppEventReceiver(CloudAppListView aCloudAppListView){
   super();
		this.owner = aCloudAppListView;
	}

	@Override
	public final void onReceive(Context context,Intent intent) {
		String action = intent.getAction();
		if(action.equals("com.valdaza.apps.app.manager.cloud.DELETED_CLOUD_APP")) {
			CloudApp app = intent.getExtras().getParcelable("cloud_apps");
			String appId = app.id;
			// Every entry with the matching id is removed, not just the first, so duplicates also
			// go.
			Iterator<CloudApp> apps = this.owner.mAllApps.iterator();
			CloudApp listedApp;
			while(apps.hasNext()) {
				listedApp = apps.next();
				if(listedApp.id.equals(appId)) {
					apps.remove();
				}
			}
			this.owner.reloadApps();
			this.owner.updateEmptyView();
		} else if(action.equals("com.valdaza.apps.app.manager.cloud.UPLOADED_CLOUD_APP")) {
			CloudApp app = intent.getExtras().getParcelable("cloud_apps");
			// Uploads to a service other than the static cloudService are ignored.
			if(app.service == CloudAppListView.cloudService) {
				String appId = app.id;
				Iterator<CloudApp> apps = this.owner.mAllApps.iterator();
				while(apps.hasNext()) {
					CloudApp listedApp = apps.next();
					if(listedApp.id.equals(appId)) {
						// The new entry keeps the icon already loaded for the old one; if no entry
						// matches, the broadcast app keeps its own icon and is simply appended.
						app.icon = listedApp.icon;
						apps.remove();
					}
				}
				// Appended at the end; reloadApps then sorts it into place.
				this.owner.mAllApps.add(app);
				this.owner.reloadApps();
				this.owner.updateEmptyView();
			}
		}
	}
}
