/*
 * Shows the installed packages as an auto-fitting grid; a tap opens AppInfoActivity and a long
 * press opens MarketDetailsActivity, each given the package name. onCreate builds the grid in
 * code, sets up shared state (default icon, inflater, package manager, an empty cache map), shows
 * a progress dialog the user cannot cancel and starts a PackageLoader. appListAdapter is not
 * assigned in onCreate, yet both click handlers read it, so they rely on it being set before the
 * grid has items.
 */
package com.valdaza.apps.app.manager.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.Drawables;
import com.valdaza.apps.Styles;
import com.valdaza.apps.utils.DisplayUtils;

import java.util.HashMap;
import java.util.List;

public class TestAppDetailsActivity extends SherlockActivity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	GridView appGrid;
	AppListAdapter appListAdapter;
	Drawable defaultIcon;
	List<PackageInfo> packages;
	LayoutInflater inflater;
	HashMap<String, Object> infoCache;
	PackageManager packageManager;
	ProgressDialog progressDialog;
	static final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for the views created afterwards to use it.
		setTheme(Styles.app_theme);
		super.onCreate(savedInstanceState);
		
		appGrid = new GridView(this);
		appGrid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		appGrid.setFastScrollEnabled(true);
		appGrid.setCacheColorHint(Color.TRANSPARENT);
		// The column count comes from grid width divided by the 80dp column width. At density 1.5
		// that is 120px, so a 480px-wide grid fits about 4 columns.
		appGrid.setNumColumns(GridView.AUTO_FIT);
		appGrid.setBackgroundColor(0xff191919);
		int columnWidth = (int) DisplayUtils.dipToPixels(80.0F, this);
		appGrid.setColumnWidth(columnWidth);
		appGrid.setOnItemClickListener(this);
		appGrid.setOnItemLongClickListener(this);
		setContentView(appGrid);
	
		defaultIcon = getResources().getDrawable(Drawables.default_app_icon);
		inflater = LayoutInflater.from(this);
		packageManager = getPackageManager();
		infoCache = new HashMap<String, Object>();
		
		progressDialog = new ProgressDialog(this);
		// The user cannot cancel the dialog, so it stays up until loading code dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading...");
		progressDialog.show();
		
		new PackageLoader(this).start();	
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Intent appInfoActivity = new Intent(this, AppInfoActivity.class);
		// The position indexes the adapter's packages; only the package name crosses to the next
		// activity.
		appInfoActivity.putExtra("package_name", appListAdapter.getPackage(position).packageName);
		startActivity(appInfoActivity);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {	
		Intent marketDetailsActivity = new Intent(this, MarketDetailsActivity.class);
		marketDetailsActivity.putExtra("package_name", appListAdapter.getPackage(position).packageName);
		startActivity(marketDetailsActivity);
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

}
