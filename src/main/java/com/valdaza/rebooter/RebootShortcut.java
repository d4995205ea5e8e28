/*
 * One activity with two roles, picked by the intent action. For the launcher's create-shortcut
 * request it shows a dialog with a reboot option spinner and a name field, then broadcasts an
 * install request. That request's shortcut intent points back at this activity with the
 * EXECUTE_SHORTCUT action and the chosen option label. When such a shortcut is opened, the label
 * is matched against the same strings to run the matching reboot or show the reboot dialog, and
 * every path ends in finish().
 */
package com.valdaza.rebooter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdaza.apps.Drawables;
import com.valdaza.apps.Layouts;
import com.valdaza.apps.Strings;
import com.valdaza.apps.ViewIds;
import com.valdaza.apps.dialog.DialogBuilder;
import com.valdaza.apps.reboot.RebootType;
import com.valdaza.apps.reboot.Rebooter;

public class RebootShortcut extends Activity {
	/**
	 * Create shortcut on launcher
	 * 
	 * @param option
	 *            The reboot option the shortcut executes
	 * @param name
	 *            The name of the shortcut to use
	 * @return True if shortcut was successfully created
	 */
	final boolean createShortcut(String option, String name) {
		// Returns true as soon as the broadcast is sent; whether the launcher actually adds the
		// shortcut is not known here. Only an exception while building or sending gives false.
		boolean created = false;
		try {
			ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(RebootShortcut.this, Drawables.icon63);
			// The shortcut reopens this activity. The option travels as the localized label, so a
			// shortcut made under one language matches no label under another, and the activity
			// just finishes.
			Intent intentShortcut = new Intent(RebootShortcut.this, RebootShortcut.class);
			intentShortcut.setAction("com.valdaza.rebooter.EXECUTE_SHORTCUT");
			intentShortcut.putExtra("reboot_option", option);

			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentShortcut);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			// The shortcut intent, name and icon ride as extras on the launcher's install
			// broadcast.
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(intent);
			created = true;
		} catch (Exception e) {
			Log.e("RebootShortcut", "Failed creating reboot shortcut", e);
			created = false;
		}
		return created;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();
		// A launch with no action has nothing to do.
		if (action == null) {
			finish();
		} else if (action.equals(Intent.ACTION_CREATE_SHORTCUT)) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(Layouts.reboot_shortcut_dialog, null);
			final Spinner spinner = (Spinner) dialogView.findViewById(ViewIds.reboot_option_spinner);
			final EditText editText = (EditText) dialogView.findViewById(ViewIds.shortcut_name);
			// The selected spinner position indexes into this array, so its order decides which
			// label a position means.
			final String[] rebootOptions = { getString(Strings.reboot_menu), getString(Strings.reboot), getString(Strings.hot_reboot),
					getString(Strings.reboot_recovery), getString(Strings.reboot_bootloader), getString(Strings.shutdown), getString(Strings.restart_statusbar) };
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(RebootShortcut.this,
					android.R.layout.simple_spinner_item, rebootOptions);
			spinner.setAdapter(spinnerArrayAdapter);
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Choosing an option overwrites the name field with its label, replacing any
					// name typed before.
					editText.setText(rebootOptions[position]);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			DialogBuilder builder = new DialogBuilder(this).setIcon(Drawables.icon63).setTitle(Strings.create_shortcut).setView(dialogView);
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel and back both report RESULT_CANCELED to the launcher, so no shortcut
					// is added.
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			builder.setNegativeButton(Strings.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			builder.setPositiveButton(Strings.create, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int selection = spinner.getSelectedItemPosition();
					String shortcutName = editText.getText().toString();
					String finalName = selection < 0 || selection > rebootOptions.length ? 
							"Reboot" : rebootOptions[selection];
					if (shortcutName.equals("") || shortcutName == null) {
						// An empty name falls back to the option label, e.g. the shutdown label
						// when the field was cleared.
						shortcutName = finalName;
					}
					final boolean created = createShortcut(finalName, shortcutName);
					if (created) {
						// The result tells the launcher whether the install broadcast went out.
						setResult(RESULT_OK);
					} else {
						setResult(RESULT_CANCELED);
					}
					finish();
				}
			}).show();
		} else if (action.equals("com.valdaza.rebooter.EXECUTE_SHORTCUT")) {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				finish();
			} else {
				String choice = bundle.getString("reboot_option");
				if (choice == null) {
					finish();
				} else if (choice.equals(getString(Strings.reboot_menu))) {
					// The menu option shows the full reboot dialog and finishes only when the
					// dialog reports onFinish.
					RebootDialog rebootDialog = new RebootDialog(this);
					rebootDialog.setListener(new RebootListener() {
						@Override
						public void onFinish(int which, RebootOption option) {
							finish();
						}
					});
					rebootDialog.show();
				} else {
					// Each label maps to one RebootType; an unrecognized label runs nothing.
					if (choice.equals(getString(Strings.reboot))) {
						Rebooter.reboot(RebootType.Reboot);
					} else if (choice.equals(getString(Strings.hot_reboot))) {
						Rebooter.reboot(RebootType.Hot_Reboot);
					} else if (choice.equals(getString(Strings.reboot_recovery))) {
						Rebooter.reboot(RebootType.Special_Reboot_Recovery);
					} else if (choice.equals(getString(Strings.reboot_bootloader))) {
						Rebooter.reboot(RebootType.Reboot_Bootloader);
					} else if (choice.equals(getString(Strings.shutdown))) {
						Rebooter.reboot(RebootType.Shutdown);
					} else if (choice.equals(getString(Strings.restart_statusbar))) {
						Rebooter.reboot(RebootType.Restart_Statusbar);
					}
					// Finishes right after asking for the reboot.
					finish();
				}
			}
		} else {
			finish();
		}
	}
}
