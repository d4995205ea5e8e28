/*
 * Shows the activities, receivers and services declared by one installed package and lets the user
 * turn each on or off. onCreate reads the package name from the intent extras, loads its package
 * info, and starts a background thread that builds one map per component into mAllComponents. A
 * Handler message then hands the sorted list to the adapter on the UI thread. Toggling runs a root
 * "pm enable/disable" command on another thread and reports back through the same Handler. The
 * filter bar rebuilds mComponents from mAllComponents, and because the adapter holds that same
 * list object, notifyDataSetChanged is enough to refresh the view.
 */
package com.valdaza.app.manager;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.CMDHelper;
import com.valdaza.app.manager.util.CMDProcessor;
import com.valdaza.app.manager.util.StaticVariables;
import com.valdaza.app.manager.views.quickaction.ActionItem;
import com.valdaza.app.manager.views.quickaction.QuickActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that hosts the component list; it is its own item-click listener, so a tapped row
 * toggles the matching component.
 */
public class AppFreezer extends FragmentActivity implements OnItemClickListener {

	private static final String TAG = "AppFreezer";
	
	/**
	 * Handler message codes: loading finished, and a toggle command finished.
	 */
	private static final int MSG_DONE_LOADING = 0;
	private static final int MSG_STATE_CHANGED = 0x01;
	
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_NEED_PRO = 1;
	
	private Dialogs mDialogs;
    private PackageManager mPM;
    private Resources mRes;
    private PackageInfo mPackageInfo;
    private String mPackageName;
    private String mAppName;
    
    /**
     * Components currently shown, filtered by type; the adapter reads this exact list object, so
     * it is changed in place rather than replaced.
     */
    private ArrayList<HashMap<String, Object>> mComponents;
    /**
     * Every component of the package, sorted by class name; the filter rebuilds mComponents from
     * this list. Each entry is a map with keys "state" (Boolean), "componentName", "name" (display
     * label) and "type" ("activity", "receiver" or "service").
     */
    private ArrayList<HashMap<String, Object>> mAllComponents;
    
    private LinearLayout mEmptyList;
    private ListAdapter mAdapter;
    private ListView mListView;
    private ImageView mHomeBtn;
    private ProgressBar mPbarSpinner;
    private ProgressBar mPbarSpinner2;
    private TextView mEmptyText;
    
    /**
     * Type filters toggled from the quick action bar; all start on, so the first load shows
     * everything.
     */
    private boolean mShowReceivers = true;
	private boolean mShowActivities = true;
	private boolean mShowServices = true;
	
    /**
     * Started once at the end of onCreate, after mPackageInfo is set; it fills mAllComponents off
     * the UI thread, since loading every label through the package manager can take a while.
     */
    private Thread loadComponents = new Thread() {

		public void run() {
			Looper.prepare();
			mComponents.clear();
			// PackageInfo leaves an array null when the package declares no components of that
			// kind, hence the null checks below.
			ActivityInfo[] acts = mPackageInfo.activities;
			ActivityInfo[] recs = mPackageInfo.receivers;
			ServiceInfo[] serv = mPackageInfo.services;
			String type;
			if (acts != null) {
				type = "activity";
				for(ActivityInfo ai : acts) {
					String label = ai.loadLabel(mPM).toString();
					addComponentToList(ai.name, label, ai.enabled, type);
				}
			}
			if (recs != null) {
				type = "receiver";
				for(ActivityInfo ai : recs) {
					String label = ai.loadLabel(mPM).toString();
					addComponentToList(ai.name, label, ai.enabled, type);
				}
			}
			if (serv != null) {
				type = "service";
				for(ServiceInfo si : serv) {
					String label = si.loadLabel(mPM).toString();
					addComponentToList(si.name, label, si.enabled, type);
				}
			}
			// Entries arrive grouped by type, so sorting here interleaves them by class name
			// before the copy into mComponents.
			Collections.sort(mAllComponents, new NameComparator());
			mComponents.addAll(mAllComponents);
			// Views are touched only on the UI thread, so the result is handed over through the
			// handler.
			handler.sendEmptyMessage(MSG_DONE_LOADING);
		}
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may update views.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DONE_LOADING:
				// Hiding the spinner first hides the empty panel and switches its text to the
				// no-components message; the check below shows that panel again only if nothing
				// was found.
				showProgressSpinner(false);
				if (mComponents.isEmpty()) {
					mEmptyList.setVisibility(View.VISIBLE);
				}
				// Gives the adapter a reference to mComponents itself, not a copy; later filter
				// changes edit this same list.
				mAdapter.setListItems(mComponents);
				mListView.setAdapter(mAdapter);
				break;
			case MSG_STATE_CHANGED:
				// On success the worker thread already flipped the component map, so redrawing the
				// rows is enough to show the new state.
				removeDialog(DIALOG_PROGRESS);
				mAdapter.notifyDataSetChanged();
				
				String toast = msg.getData().getString("toast");
				if (toast != null) {
					AMUtil.showToast(AppFreezer.this, toast, true);
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appfreezer);
        mRes = getResources();
        mPM = getPackageManager();
        mDialogs = new Dialogs(this);
        mComponents = new ArrayList<HashMap<String, Object>>();
        mAllComponents = new ArrayList<HashMap<String, Object>>();
        mAdapter = new ListAdapter(getApplicationContext());
        mListView = (ListView) findViewById(R.id.List);
        TextView title = (TextView) findViewById(R.id.titleBarText);
		mHomeBtn = (ImageView) findViewById(R.id.Home);
        mEmptyList = (LinearLayout) findViewById(R.id.empty);
        ImageButton filter = (ImageButton) findViewById(R.id.ImgBtn);
        mPbarSpinner = (ProgressBar) findViewById(R.id.Action_Bar_Progress);
        mPbarSpinner2 = (ProgressBar) findViewById(R.id.empty_progress);
        mEmptyText = (TextView) findViewById(R.id.tv_empty);
        
        // A theme value of 1 swaps in the bg drawable; any other number keeps the layout's own
        // background.
        int theme = Integer.parseInt(AppManager.sAppTheme);
        if (theme == 1) {
        	((RelativeLayout) findViewById(R.id.Main)).setBackgroundResource(R.drawable.bg);
        }
        
        title.setTypeface(AppManager.titleFont);
        mEmptyText.setTypeface(AppManager.mainFont);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	mPackageName = extras.getString("packageName");
        }
        
        Drawable icon = mRes.getDrawable(R.drawable.ic_actionbar_app_manager);
        try {
        	// GET_DISABLED_COMPONENTS keeps components that are currently disabled in the returned
        	// arrays, so they can be listed and enabled again.
        	mPackageInfo = mPM.getPackageInfo(mPackageName, PackageManager.GET_ACTIVITIES |
        			PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES |
        			PackageManager.GET_DISABLED_COMPONENTS);
        	ApplicationInfo ai = mPackageInfo.applicationInfo;
        	icon = ai.loadIcon(mPM);
        	mAppName = ai.loadLabel(mPM).toString();
        } catch (PackageManager.NameNotFoundException e) {
        	Log.wtf(TAG, mPackageName + " was not found by package manager");
        	AMUtil.showToast(AppFreezer.this, "Error: package not found!", R.drawable.toast_bad_holo,
        			true);
        	finish();
        	// Returning here keeps the rest of onCreate from using the missing package info; the
        	// loader thread is never started.
        	return;
        }
        
        mHomeBtn.setImageDrawable(icon);
        title.setText(mAppName);
        
        filter.setImageResource(R.drawable.ic_actionbar_filter_item);
        if (StaticVariables.PRO_VERSION) {
        	findViewById(R.id.default_ad).setVisibility(View.GONE);
        }
        
        mListView.setOnItemClickListener(this);
        filter.setOnClickListener(onFilterClickListener);
        
        // The spinner must be showing before the loader starts, because showProgressSpinner(false)
        // only acts when mPbarSpinner is visible.
        showProgressSpinner(true);
        loadComponents.start();
	}
	
	/**
	 * Switches between the loading state (spinners over the empty panel, app icon hidden) and the
	 * loaded state (icon back, spinners gone).
	 */
	private void showProgressSpinner(boolean show) {
		if (show) {
			mEmptyList.setVisibility(View.VISIBLE);
			mEmptyText.setText(getString(R.string.please_wait));
			mHomeBtn.startAnimation(AnimationUtils.loadAnimation(getBaseContext(),
					R.anim.disappear));
			mHomeBtn.setVisibility(View.GONE);
			mPbarSpinner.startAnimation(AnimationUtils.loadAnimation(getBaseContext(),
					android.R.anim.fade_in));
			mPbarSpinner.setVisibility(View.VISIBLE);
			mPbarSpinner2.startAnimation(AnimationUtils.loadAnimation(getBaseContext(),
					android.R.anim.fade_in));
			mPbarSpinner2.setVisibility(View.VISIBLE);
		} else {
			// Skips the hide animations when the spinner is not on screen.
			if (mPbarSpinner.getVisibility() == View.VISIBLE) {
				mEmptyList.setVisibility(View.GONE);
				mEmptyText.setText(getString(R.string.tv_no_components_found));
				mPbarSpinner.startAnimation(AnimationUtils.loadAnimation(getBaseContext(),
						R.anim.disappear));
				mPbarSpinner.setVisibility(View.GONE);
				mHomeBtn.startAnimation(AnimationUtils.loadAnimation(getBaseContext(),
						android.R.anim.fade_in));
				mHomeBtn.setVisibility(View.VISIBLE);
				mPbarSpinner2.startAnimation(AnimationUtils.loadAnimation(getBaseContext(),
						android.R.anim.fade_out));
				mPbarSpinner2.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Builds one list entry and appends it to mAllComponents. A null or blank label falls back to
	 * the class name; for example a label of "  " on ".Sync" gives ".Sync" as the display name.
	 */
	private void addComponentToList(String componentName, String label, boolean componentEnabledByDefault,
			String type) {
		String componentLabel;
		if (label == null) {
			componentLabel = componentName;
		} else if (label.trim().equals("")) {
			componentLabel = componentName;
		} else {
			componentLabel = label;
		}
		ComponentName cn = new ComponentName(mPackageName, componentName);
		// The current setting from the package manager and the manifest default are both passed to
		// AMUtil.isComponentEnabled to decide the shown state.
		int componentEnabledSetting = mPM.getComponentEnabledSetting(cn);
		boolean isEnabled = AMUtil.isComponentEnabled(componentEnabledSetting,
				componentEnabledByDefault);
		
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("state", isEnabled);
		hm.put("componentName", componentName);
		hm.put("name", componentLabel);
		hm.put("type", type);
		mAllComponents.add(hm);
	}
	
	/**
	 * Maps dialog ids to dialogs built by the Dialogs helper.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS:
			dialog = mDialogs.createDialog(Dialogs.DIALOG_PROGRESS);
			break;
		case DIALOG_NEED_PRO:
			dialog = mDialogs.createDialog(23);
			break;
		}
		return dialog;
	}
	
	/**
	 * Flips one component through a root shell command. The dialog message is set before
	 * showDialog so it reads "disabling" or "enabling" plus the class name. The map's "state"
	 * changes only when the command succeeds; since the same map sits in both lists, the change
	 * shows under any filter.
	 */
	private void toggleComponent(final HashMap<String, Object> component) {
		final boolean enabled = (Boolean) component.get("state");
		final String componentName = (String) component.get("componentName");
		final String action = getString(enabled ? R.string.disabling : R.string.enabling);
		
		mDialogs.setDialogMessage(action + " " + componentName);
		showDialog(DIALOG_PROGRESS);
		
		new Thread() {
			
			public void run() {
				Looper.prepare();
				StringBuilder cmd = new StringBuilder();
				cmd.append("pm ");
				cmd.append(enabled ? "disable" : "enable");
				// quoted so the shell leaves characters such as '$' in inner class names alone
				String target = (mPackageName + "/" + componentName).replace("'", "'\\''");
				cmd.append(" '" + target + "'");
				// Blocks only this worker thread until the command ends; the UI thread stays free.
				CMDProcessor.CommandResult result = CMDHelper.su.runWaitFor(cmd.toString());
				
				// The toast text travels in the message bundle so the UI thread can show it after
				// dismissing the progress dialog.
				Message msg = handler.obtainMessage(MSG_STATE_CHANGED);
				Bundle data = new Bundle();
				
				if (result.success()) {
					data.putString("toast", getString(R.string.success));
					component.put("state", !enabled);
				} else {
					data.putString("toast", getString(R.string.failed));
				}
				
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * position indexes mComponents, which is the adapter's list, so it matches the tapped row even
	 * under a filter. Without PRO_VERSION the tap opens the DIALOG_NEED_PRO dialog instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (StaticVariables.PRO_VERSION) {
			final HashMap<String, Object> component = mComponents.get(position);
			toggleComponent(component);
		} else {
			showDialog(DIALOG_NEED_PRO);
		}
	}
	
	private OnClickListener onFilterClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			quickActionFilter(view);
		}
	};
	
	/**
	 * Builds a three-item quick action bar whose icons show the current filter flags; tapping an
	 * item flips one flag and rebuilds the visible list.
	 */
	private void quickActionFilter(View anchor) {
		final QuickActionBar quickaction = new QuickActionBar(this);
		ActionItem actItem = new ActionItem();
		// Index order here matches the pos checks in the listener: 0 activities, 1 services, 2
		// receivers.
		boolean[] actions = { mShowActivities, mShowServices, mShowReceivers };
		String[] names = { getString(R.string.qa_show_activities), getString(R.string.qa_show_services),
				getString(R.string.qa_show_receivers) };
		Drawable checked = mRes.getDrawable(R.drawable.ic_quickaction_checked);
		Drawable unchecked = mRes.getDrawable(R.drawable.ic_quickaction_unchecked);
		
		for (int i = 0; i < 3; i++) {
			actItem.setTitle(names[i]);
			actItem.setIcon(actions[i] ? checked : unchecked);
			quickaction.addActionItem(actItem);
		}
		
		quickaction.show(anchor);
		
		quickaction.setOnActionItemClickListener(new QuickActionBar.OnActionItemClickListener() {

			@Override
			public void onItemClick(int pos) {
				if (pos == 0) {
					mShowActivities = !mShowActivities;
				} else if (pos == 1) {
					mShowServices = !mShowServices;
				} else if (pos == 2) {
					mShowReceivers = !mShowReceivers;
				}
				
				// Cleared and refilled in place so the adapter, which holds this list, sees the
				// change. An entry with any other type is dropped, because addComponent stays
				// false.
				mComponents.clear();
				for (HashMap<String, Object> hm : mAllComponents) {
					String type = (String) hm.get("type");
					boolean addComponent = false;
					if (type.equals("activity")) {
						addComponent = mShowActivities;
					} else if (type.equals("service")) {
						addComponent = mShowServices;
					} else if (type.equals("receiver")) {
						addComponent = mShowReceivers;
					}
					
					if (addComponent) {
						mComponents.add(hm);
					}
				}
				// Re-sorting keeps the same name order as the first load.
				Collections.sort(mComponents, new NameComparator());
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Adapter over a list of component maps; setListItems is called before the list view uses it,
	 * since getCount reads the list directly.
	 */
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Hides the activity's field of the same name; it points at whatever list setListItems was
		 * given.
		 */
		private List<HashMap<String, Object>> mComponents;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
	
		@Override
		public int getCount() {
			return mComponents.size();
		}

		@Override
		public Object getItem(int position) {
			return mComponents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through ViewHolder tags, so findViewById runs only when a row is first
		 * inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_component, null);
				holder = new ViewHolder();
				holder.mTitle = (TextView) convertView.findViewById(R.id.Name);
				holder.mEnabled = (TextView) convertView.findViewById(R.id.State);
				holder.mLabel = (TextView) convertView.findViewById(R.id.Label);
				holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final HashMap<String, Object> component = mComponents.get(position);
			boolean enabled = (Boolean)component.get("state");
			String componentName = (String)component.get("componentName");
			String readableName = (String)component.get("name");
			String componentType = (String)component.get("type");
			// Example: a receiver labelled "Boot" shows "Boot <receiver>" in cyan.
			String label = readableName + " <" + componentType + ">";
			
			int labelColor = Color.WHITE;
			if (componentType.equals("activity")) {
				labelColor = Color.YELLOW;
			} else if (componentType.equals("service")) {
				labelColor = Color.BLUE;
			} else if (componentType.equals("receiver")) {
				labelColor = Color.CYAN;
			}
			
			// Class names under the package are shortened for display; for package
			// "com.example.app" and app name "Example", "com.example.app.Main" becomes "Example
			// (.Main)". String.replace swaps every occurrence of the package name, not just the
			// prefix.
			if (componentName.startsWith(mPackageName)) {
				componentName = componentName.replace(mPackageName, mAppName + " (") + ")"; 
			}
			
			holder.setTitle(componentName);
			holder.setEnabled(enabled);
			holder.setLabel(label, labelColor);
			holder.setCheckBox(enabled, component);
			return convertView;
		}

		public void setListItems(ArrayList<HashMap<String, Object>> components) {
			mComponents = components;
		}
		
		/**
		 * Caches the four views of a row and applies text, font and color to each.
		 */
		public class ViewHolder {
			
			private TextView mTitle;
			private TextView mEnabled;
			private TextView mLabel;
			private CheckBox mCheckBox;
			
			public void setTitle(String title) {
				mTitle.setText(title);
				mTitle.setTypeface(AppManager.mainFont);
				mTitle.setTextColor(Color.WHITE);
			}
			
			public void setEnabled(boolean state) {
				mEnabled.setText(state ? "ENABLED" : "DISABLED");
				mEnabled.setTypeface(AppManager.mainFont);
				mEnabled.setTextColor(state ? Color.GREEN : Color.RED);
			}
			
			public void setLabel(String label, int color) {
				mLabel.setText(label);
				mLabel.setTypeface(AppManager.mainFont);
				mLabel.setTextColor(color);
			}
			
			/**
			 * The listener is replaced on each bind, so a reused row toggles the map it now shows,
			 * not the one it showed before.
			 */
			public void setCheckBox(boolean state, final HashMap<String, Object> component) {
				mCheckBox.setChecked(state);
				mCheckBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleComponent(component);
					}
				});
			}
		}
	}
	
	/**
	 * Orders entries by lowercased class name, not by display label, so "com.a.Zeta" sorts after
	 * "com.a.alpha".
	 */
	private static final class NameComparator implements Comparator<HashMap<String, Object>> {

		@Override
		public int compare(HashMap<String, Object> hm1, HashMap<String, Object> hm2) {
			String s1 = ((String)hm1.get("componentName")).toLowerCase();
			String s2 = ((String)hm2.get("componentName")).toLowerCase();
			return (s1.compareTo(s2));
		}
	}
}
