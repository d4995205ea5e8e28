/*
 * Lets the user pick APK files out of the data tar archive inside a backup folder and hand them to
 * AppManager for restoring. onCreate builds the screen, shows a progress dialog and starts the
 * loadApps thread, which runs getApksFromNandroid and posts two messages to handler on the UI
 * thread: first to fill the list, then to drop the dialog and spinner. Each APK is a HashMap row
 * with keys path, name, packageName, icon, checked and isInstalled, shared by reference between
 * the activity, the adapter and the listeners. The run button copies the checked rows into
 * AppManager static fields and relaunches AppManager with a command extra.
 */
package com.valdaza.app.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.CMDHelper;
import com.valdaza.app.manager.util.StaticVariables;
import com.valdaza.app.manager.views.quickaction.ActionItem;
import com.valdaza.app.manager.views.quickaction.QuickActionBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class RestoreFromNandroid extends Activity {
    private Dialogs mDialogs;
    private SharedPreferences mPreferences;
    private List<HashMap<String, Object>> mApks;
    private ListView mListView;
    private ApkListAdapter mAdapter;
    private RadioGroup mRadioGroup;
    private RadioButton mRadioBtn01, mRadioBtn02, mRadioBtn03;
    private Button mBtnRunBatch;
    private ImageButton mBtnHome, mBtnCheckAll;
    private ProgressBar mPbarSpinner;
    private String mPath;
    
    /**
     * Archive chosen by getApksFromNandroid; stays null when the folder holds no matching tar, and
     * its path becomes AppManager.sNandroidPath when restoring.
     */
    private File mTarFile;
    
    private static final int MSG_LOAD_APPS = 1;
    private static final int MSG_DISMISS_PROGRESS = 0;
    private static final int DIALOG_PROGRESS = 0;
    /**
     * Worker thread started once from onCreate; the list is assigned before the two messages are
     * sent, so the handler reads a filled mApks.
     */
    private Thread loadApps = new Thread() {
        public void run() {
            Looper.prepare();
            
            mApks = getApksFromNandroid();
            handler.sendEmptyMessage(MSG_LOAD_APPS);
            handler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
        }
    };
    /**
     * Created as a field while the activity is built on the UI thread, so it is bound to the main
     * looper and its callbacks may touch views even though the messages come from loadApps.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_APPS:
                    // The adapter gets the same list object as mApks, so later edits to rows show
                    // up after notifyDataSetChanged without calling setListItems again.
                    mAdapter = new ApkListAdapter(getApplicationContext());
                    mAdapter.setListItems(mApks);
                    mListView.setAdapter(mAdapter);
                    // Show message if no apks were found
                    if (mApks.isEmpty()) {
                        // With no rows every selection control is hidden, leaving only the
                        // empty-list text.
                        findViewById(R.id.sep03).setVisibility(View.GONE);
                        mBtnCheckAll.setVisibility(View.GONE);
                        mListView.setVisibility(View.GONE);
                        mRadioGroup.setVisibility(View.GONE);
                        mBtnRunBatch.setVisibility(View.GONE);
                        TextView emptyList = (TextView) findViewById(R.id.Empty_List);
                        emptyList.setTypeface(AppManager.mainFont);
                        emptyList.setText(getString(R.string.tv_empty_batch_list));
                        emptyList.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_DISMISS_PROGRESS:
                    // removeDialog discards the cached dialog, so the next showDialog builds a new
                    // one through onCreateDialog.
                    removeDialog(DIALOG_PROGRESS);
                    showProgressSpinner(false);
                    break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preferences hold which_ad, the flag that the ad block below flips on each launch.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_batchmode);
        mDialogs = new Dialogs(this);
        // The launching intent must carry a "path" extra naming the backup folder; the title and
        // the tar search both rely on it.
        mPath = getIntent().getExtras().getString("path");
        mBtnHome = (ImageButton) findViewById(R.id.Home);
        ImageButton btn01 = (ImageButton) findViewById(R.id.imgBtn01);
        ImageButton btn02 = (ImageButton) findViewById(R.id.imgBtn02);
        mBtnCheckAll = (ImageButton) findViewById(R.id.imgBtn03);
        mBtnRunBatch = (Button) findViewById(R.id.RUN_BATCH_CMD);
        final TextView titleText = (TextView) findViewById(R.id.titleBarText);
        mListView = (ListView) findViewById(R.id.listView);
        mRadioGroup = (RadioGroup) findViewById(R.id.RADIO_GROUP);
        mPbarSpinner = (ProgressBar) findViewById(R.id.Action_Bar_Progress);
        
        // Set theme background
        if (Integer.parseInt(AppManager.sAppTheme) == 1) {
            ((RelativeLayout) findViewById(R.id.BATCH_LIST_VIEW)).setBackgroundResource(R.drawable.bg);
        }
        
        // Set button images
        mBtnHome.setImageResource(R.drawable.ic_actionbar_app_manager);
        // Hide unnecessary buttons
        btn01.setVisibility(View.GONE);
        btn02.setVisibility(View.GONE);
        findViewById(R.id.sep01).setVisibility(View.GONE);
        findViewById(R.id.sep02).setVisibility(View.GONE);
        mBtnCheckAll.setImageResource(R.drawable.ic_actionbar_checked);
        // Set click listeners
        mBtnCheckAll.setOnClickListener(actionBarCheckListener);
        // Set title text
        titleText.setText(mPath.substring(mPath.lastIndexOf("/") + 1));
        titleText.setTypeface(AppManager.titleFont);
        mListView.setDivider(getResources().getDrawable(R.drawable.div));
        mListView.setSelector(R.drawable.home_bg);
        
        // Custom button
        mBtnRunBatch.setTypeface(AppManager.mainFont);
        mBtnRunBatch.setText(getString(R.string.btn_restore));
        
        // Get default ad image based on preference
        ImageView ad = (ImageView) findViewById(R.id.default_ad);
        if (StaticVariables.PRO_VERSION) {
            ad.setVisibility(View.GONE);
        } else {
            File hosts = new File("/system/etc/hosts");
            // The ad is set up only when the hosts file is longer than 500 bytes; otherwise the
            // view keeps its layout state and gets no click listener.
            if (hosts.length() > 500) {
                SharedPreferences.Editor editor = mPreferences.edit();
                int whichAd = mPreferences.getInt("which_ad", 0);
                int drawableId;
                // Alternates the ad on each launch. The stored value is flipped before the click,
                // so showing default_ad leaves 1 stored and opens com.valdaza.app.manager, and
                // romtoolbox_ad leaves 0 stored and opens com.valdaza.liberty.toolboxpro.
                if (whichAd == 0) {
                    editor.putInt("which_ad", 1);
                    drawableId = R.drawable.default_ad;
                } else {
                    editor.putInt("which_ad", 0);
                    drawableId = R.drawable.romtoolbox_ad;
                }
                // Committed before the listener exists, so the click handler reads the value that
                // was just flipped.
                editor.commit();
                ad.setImageResource(drawableId);
                ad.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String packageName;
                        if (mPreferences.getInt("which_ad", 0) == 0) {
                            packageName = "com.valdaza.liberty.toolboxpro";
                        } else {
                            packageName = "com.valdaza.app.manager";
                        }
                        AMUtil.openMarketDetails(RestoreFromNandroid.this, packageName);
                    }
                });
            }
        }
        
        mListView.setOnItemClickListener(listItemClickListener);
        mBtnHome.setOnClickListener(onHomeClickListener);
        mBtnRunBatch.setOnClickListener(runBatchClickListener);
        // Setup and set default check on radio buttons
        mRadioBtn01 = (RadioButton) findViewById(R.id.RADIO_BTN01);
        mRadioBtn02 = (RadioButton) findViewById(R.id.RADIO_BTN02);
        mRadioBtn03 = (RadioButton) findViewById(R.id.RADIO_BTN03);
        // The middle option starts selected, and since a RadioGroup lets the user switch but never
        // clear the choice, one option is always checked when restoring.
        mRadioBtn02.setChecked(true);
        
        // Start dialog
        showProgressSpinner(true);
        mDialogs.setDialogMessage(getString(R.string.dm_loading_apps));
        // The dialog is built by onCreateDialog with the loading message set just above.
        showDialog(DIALOG_PROGRESS);
        
        // Load apps
        loadApps.start();
    }
    
    /**
     * Runs on the loadApps thread. Finds the data tar in mPath, lists its entries with busybox
     * through a temporary shell script and output file, and turns every APK entry under data/app
     * into a row, marked installed when a package of the same name is in AppManager.sApps. Returns
     * an empty list when the folder cannot be listed, has no data tar, or the listing fails; the
     * result is always sorted by name.
     */
    private List<HashMap<String, Object>> getApksFromNandroid() {
        List<HashMap<String, Object>> apks = new ArrayList<HashMap<String, Object>>();
        File nandroidFiles = new File(mPath);
        File[] files = nandroidFiles.listFiles();
        if (files != null) {
            // Find the data tar file
            mTarFile = null;
            // The first file whose lower-cased name starts with "data" and ends with "tar" wins,
            // e.g. "data.ext4.tar" or "DATA.tar"; with several matches the one listFiles returns
            // first is used.
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (name.startsWith("data") && name.endsWith("tar")) {
                    mTarFile = file;
                    break;
                }
            }
            if (mTarFile != null) {
                File script = new File("/data/data/com.valdaza.app.manager/files/", "tmp.sh");
                File tmp = new File("/data/data/com.valdaza.app.manager/files/", "tmp.txt");
                Drawable icon;
                Drawable defaultIcon = getResources().getDrawable(R.drawable.sym_def_app_icon);
                String packageName;
                String name;
                boolean isInstalled;
                // Copied into a local list so the loop below walks its own snapshot rather than
                // iterating AppManager.sApps directly.
                List<App> allApps = new ArrayList<App>();
                if (AppManager.sApps != null) {
                    allApps.addAll(AppManager.sApps);
                }
                // Quote the tar path so the shell treats it as a single argument
                String cmd = String.format("%s tar tf '%s' > %s", "/data/data/com.valdaza.app.manager/files/busybox",
                        mTarFile.getPath().replace("'", "'\\''"), tmp);
                CMDHelper.writeNewFile(script.getAbsolutePath(), cmd);
                if (CMDHelper.sh.runWaitFor("sh " + script).success()) {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(tmp), 256);
                        String line;
                        while ((line = br.readLine()) != null) {
                            // The prefix test also accepts entries under directories such as
                            // data/app-private, as long as the entry ends in .apk.
                            if (line.startsWith("data/app") && line.endsWith(".apk")) {
                                String fileName = line.substring(line.lastIndexOf("/") + 1);
                                isInstalled = false;
                                icon = defaultIcon;
                                packageName = null;
                                name = fileName;
                                try {
                                    // The package name is the text before the last dash, e.g.
                                    // "com.example.foo-1.apk" gives "com.example.foo". Without a
                                    // dash lastIndexOf returns -1, substring throws, and the catch
                                    // below leaves packageName null and shows "foo.apk" as "foo".
                                    packageName = fileName.substring(0, fileName.lastIndexOf("-"));
                                    name = packageName;
                                    // A match replaces the package name with the installed app's
                                    // label and icon; otherwise the row keeps the default icon and
                                    // the package name as its label.
                                    for (App app : allApps) {
                                        if (app.getPackageName().equals(packageName)) {
                                            isInstalled = true;
                                            icon = app.getAppIcon();
                                            name = app.getAppName();
                                            break;
                                        }
                                    }
                                } catch (StringIndexOutOfBoundsException e) {
                                    name = fileName.replace(".apk", "");
                                }
                                HashMap<String, Object> hm = new HashMap<String, Object>();
                                hm.put("path", line);
                                hm.put("name", name);
                                hm.put("packageName", packageName);
                                hm.put("icon", icon);
                                hm.put("checked", false);
                                hm.put("isInstalled", isInstalled);
                                apks.add(hm);
                            }
                        }
                        br.close();
                    } catch (FileNotFoundException e) {
                        Log.d("Dialogs", tmp + " does not exist");
                    } catch (IOException e) {
                        Log.d("Dialogs", "Error reading " + tmp);
                    }
                }
                // Both temporary files are removed whether or not the script succeeded or the
                // listing could be read.
                script.delete();
                tmp.delete();
            }
        }
        Collections.sort(apks, new NameComparator("ASC"));
        return apks;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the progress dialog is known; any other id yields null.
        return (id == DIALOG_PROGRESS) ? mDialogs.createDialog(Dialogs.DIALOG_PROGRESS) : null;
    }
    // On click action bar check listener
    private View.OnClickListener actionBarCheckListener = new View.OnClickListener() {
        public void onClick(View v) {
            QuickActionBar quickaction = new QuickActionBar(RestoreFromNandroid.this);
            ActionItem action = new ActionItem();
            Resources res = getResources();
            
            // Add select missing app
            action.setTitle(getString(R.string.qa_select_missing_apps));
            action.setIcon(res.getDrawable(R.drawable.ind_not_installed));
            quickaction.addActionItem(action);
            
            // Add select all item
            action.setTitle(getString(R.string.qa_sel_all));
            action.setIcon(res.getDrawable(R.drawable.ic_quickaction_selectall));
            quickaction.addActionItem(action);
            
            // Add deselect all item
            action.setTitle(getString(R.string.qa_desel_all));
            action.setIcon(res.getDrawable(R.drawable.ic_quickaction_kill));
            quickaction.addActionItem(action);
            
            // show quick action bar
            quickaction.show(v);
            
            // Set on item click listener
            quickaction.setOnActionItemClickListener(new QuickActionBar.OnActionItemClickListener() {
                public void onItemClick(int position) {
                    // Checks exactly the rows that are not installed and unchecks the installed
                    // ones, so earlier selections are replaced, not added to.
                    if (position == 0) { // Select missing apps
                        for (HashMap<String, Object> apk : mApks) {
                            apk.put("checked", !(Boolean)apk.get("isInstalled"));
                        }
                        mAdapter.notifyDataSetChanged();
                    } else { // Select all or deselect all
                        // Position 1 checks every row; position 2, or any other position, clears
                        // them all.
                        checkAll(position == 1);
                    }
                }
            });
        }
    };
    // On click list item listener
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            HashMap<String, Object> apk = mAdapter.getItem(pos); 
            // Toggles the row's flag; notifyDataSetChanged redraws the checkbox from the map.
            apk.put("checked", !(Boolean)apk.get("checked"));
            mAdapter.notifyDataSetChanged();
        }
    };
    // On home icon click listener
    private View.OnClickListener onHomeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        };
    };
    // On run batch click listener
    private View.OnClickListener runBatchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            List<HashMap<String, Object>> apks = new ArrayList<HashMap<String, Object>>();
            // Only rows whose checked flag is true are passed on; the row maps themselves are
            // shared, not copied.
            for (HashMap<String, Object> apk : mApks) {
                if ((Boolean)apk.get("checked")) {
                    apks.add(apk);
                }
            }
            if (!apks.isEmpty()) {
                // These static fields are how the selection reaches AppManager, which reads them
                // when it handles the cmd_install_from_nandroid extra.
                AppManager.sNandroidPath = mTarFile.getAbsolutePath();
                AppManager.sApksFromNandroid = apks;
                AppManager.sAppsFromBatch = new ArrayList<App>();
                for (HashMap<String, Object> apk : apks) {
                    App app = new App();
                    // packageName may be null for entries whose file name had no dash.
                    app.setPackageName((String)apk.get("packageName"));
                    app.setAppName((String)apk.get("name"));
                    app.setAppIcon((Drawable)apk.get("icon"));
                    app.setVersionName("");
                    AppManager.sAppsFromBatch.add(app);
                }
                // The buttons map to modes out of order: first gives 0, second gives 2, third
                // gives 1. If none were checked sRestoreMode would keep its previous value.
                if (mRadioBtn01.isChecked()) {
                    AppManager.sRestoreMode = 0;
                } else if (mRadioBtn02.isChecked()) {
                    AppManager.sRestoreMode = 2;
                } else if (mRadioBtn03.isChecked()) {
                    AppManager.sRestoreMode = 1;
                }
                Intent i = new Intent(RestoreFromNandroid.this, AppManager.class);
                // CLEAR_TOP brings back an AppManager already in the task and finishes the
                // activities above it, this one included.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("cmd", "cmd_install_from_nandroid");
                startActivity(i);
            } else { // Nothing selected
                AMUtil.showToast(RestoreFromNandroid.this, getString(R.string.tst_nothing_selected), true);
            }
        }
    };
    
    /**
     * Swaps the home button and the progress spinner with animations. Hiding acts only while the
     * spinner is visible, so a second call with false changes nothing.
     */
    private void showProgressSpinner(boolean show) {
        if (show) {
            mBtnHome.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
            mBtnHome.setVisibility(View.GONE);
            mPbarSpinner.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in));
            mPbarSpinner.setVisibility(View.VISIBLE);
        } else if (mPbarSpinner.getVisibility() == View.VISIBLE) {
            mPbarSpinner.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
            mPbarSpinner.setVisibility(View.GONE);
            mBtnHome.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in));
            mBtnHome.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Sets the same flag on every row and redraws the list once.
     */
    private void checkAll(boolean checked) {
        for (HashMap<String, Object> apk : mApks) {
            apk.put("checked", checked);
        }
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Renders the shared row maps; its own mApks field is set through setListItems and must be set
     * before the list asks for a count.
     */
    private class ApkListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<HashMap<String, Object>> mApks;
     
        public ApkListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
     
        public int getCount() {
            return mApks.size();
        }
     
        public HashMap<String, Object> getItem(int position) {
            return mApks.get(position);
        }
     
        public long getItemId(int position) {
            return position;
        }
     
        /**
         * Reuses recycled row views through a ViewHolder stored in the view tag, so the child
         * lookups run only when a new view is inflated.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_app, null);
                holder = new ViewHolder();
                holder.mAppIcon = (ImageView) convertView.findViewById(R.id.App_Icon);
                holder.mAppName = (TextView) convertView.findViewById(R.id.App_Name);
                holder.mAppVer = (TextView) convertView.findViewById(R.id.App_Ver);
                holder.mAppSize = (TextView) convertView.findViewById(R.id.App_Size);
                holder.mAppRunningInd = (ImageView) convertView.findViewById(R.id.Running_App_Icon);
                holder.mIndicator01 = (ImageView) convertView.findViewById(R.id.Indicator01);
                holder.mIndicator02 = (ImageView) convertView.findViewById(R.id.Indicator02);
                holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.App_CheckBox);
        
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Returns null when asked for a position beyond the list.
            if (position >= mApks.size()) {
                return null;
            }
            
            HashMap<String, Object> apk = mApks.get(position);
            Drawable icon = (Drawable) apk.get("icon");
            String name = (String) apk.get("name");
            // The first indicator shows whether the package is installed; version, size, the
            // running marker and the second indicator are hidden for every row.
            int indicator01 = R.drawable.ind_not_installed;
            if ((Boolean)apk.get("isInstalled")) {
                indicator01 = R.drawable.ind_same_as_installed;
            }

            holder.setAppIcon(icon);
            holder.setAppName(name);
            holder.setAppVer();
            holder.setAppSize();
            holder.setRunningInd();
            holder.setIndicator01(indicator01);
            holder.setIndicator02();
            holder.setCheckBox(apk);
        
            return convertView;
        }
        
        public void setListItems(List<HashMap<String, Object>> list) {
            mApks = list;
        }
        
        private class ViewHolder {

            private ImageView mAppIcon, mIndicator01, mIndicator02, mAppRunningInd;
            private TextView mAppName, mAppVer, mAppSize;
            private CheckBox mCheckBox;

            public void setAppIcon(Drawable icon) {
                mAppIcon.setImageDrawable(icon);
            }

            public void setAppName(String name) {
                mAppName.setText(name);
                mAppName.setTypeface(AppManager.titleFont);
            }

            public void setAppVer() {
                mAppVer.setVisibility(View.GONE);
            }

            public void setAppSize() {
                mAppSize.setVisibility(View.GONE);
            }

            public void setRunningInd() {
                mAppRunningInd.setVisibility(View.GONE);
            }

            public void setIndicator01(int indicator) {
                mIndicator01.setImageResource(indicator);
            }

            public void setIndicator02() {
                mIndicator02.setVisibility(View.GONE);
            }

            /**
             * The listener is replaced before setChecked so that, on a recycled view, the old
             * listener cannot write this row's state into the previous row's map; the new listener
             * writes the same value back into this row, which is harmless.
             */
            public void setCheckBox(final HashMap<String, Object> apk) {
                mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                        apk.put("checked", isChecked);
                    }
                });
                mCheckBox.setChecked((Boolean)apk.get("checked"));
            }
        }
    }
    
    /**
     * Orders rows by lower-cased name, so "alpha" and "Beta" sort alphabetically instead of
     * putting upper case first.
     */
    private class NameComparator implements Comparator<HashMap<String, Object>> {
        String direction;
        
        public NameComparator(String direction) {    
            this.direction = direction;        
        }

        public int compare(HashMap<String, Object> hm1, HashMap<String, Object> hm2) {
            String s1 = ((String) hm1.get("name")).toLowerCase();
            String s2 = ((String) hm2.get("name")).toLowerCase();
            
            // Only the exact string "DESC" reverses the order; any other direction, including
            // null, sorts ascending.
            return "DESC".equals(direction) ? s2.compareTo(s1) : s1.compareTo(s2);
        }
    }
}
