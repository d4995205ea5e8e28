/*
 * Drives three screens of the app under Robolectric and checks what they change outside the
 * screen. The component freezer is checked against a disable list read with a shell grep, the
 * ignore list against AMUtil's stored list, and the preferences against shared preferences and
 * static fields of AppManager. Every test begins from the AppManager that setUp starts, and
 * tearDown runs after each test, pass or fail. A screen reached from a tap is built from the
 * Intent the main activity started; the others are built directly. Where work finishes later, a
 * test polls or calls DeviceHost.settle before it asserts.
 */
package com.valdaza.app.manager;

import static com.valdaza.app.manager.DialogsTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.valdaza.app.manager.util.AMUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

/** AppFreezer, IgnoreList and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Kept for the Dropbox test, which checks that a link made or undone in a preferences screen
	 * also shows in this activity's mDropBoxHelper.
	 */
	private AppManager am;

	@Before
	public void setUp() throws Exception {
		// start() comes from DialogsTest through the static import, as do sh, tap, longPress,
		// quickAction, OWN and removeOwnApp.
		am = start();
	}

	@After
	public void tearDown() throws Exception {
		removeOwnApp();
	}

	/**
	 * Asks the device shell whether the entry is a whole line of pm-disabled.list. grep -q prints
	 * nothing, -x matches only whole lines and -F takes the entry literally, so exit status 0
	 * means the entry is listed. For example, the BootReceiver entry matches only a line that is
	 * exactly package/package.BootReceiver, not a line that merely contains it.
	 */
	private static boolean disabled(String entry) throws Exception {
		return sh("grep -qxF '" + entry + "' /data/system/pm-disabled.list") == 0;
	}

	@Test
	public void freezerTogglesAComponentWithPm() throws Exception {
		tap(longPress(OWN), R.id.ListItems, am.getString(R.string.btn_adv_freeze));
		// The menu item makes the main activity start the freezer. Its Intent is taken from the
		// shadow and the freezer is built from it, so the freezer gets whatever extras the main
		// activity put in.
		Intent start = org.robolectric.Shadows.shadowOf(am).getNextStartedActivity();
		AppFreezer freezer = Robolectric.buildActivity(AppFreezer.class, start).setup().get();
		// The component list is read only after this settle, once it has had time to load.
		DeviceHost.settle(1000);
		ListView list = (ListView) freezer.findViewById(R.id.List);
		StringBuilder names = new StringBuilder();
		int receiver = -1;
		// Joins every row's componentName with a trailing bar and notes the BootReceiver row. If
		// that row is missing, receiver stays -1, but the assertion on the names fails before the
		// index is used.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String name = (String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("componentName");
			names.append(name).append('|');
			if (name.endsWith(".BootReceiver")) receiver = i;
		}
		// sorted by class name, all three kinds
		assertEquals(OWN + ".BootReceiver|" + OWN + ".MainActivity|" + OWN + ".SyncService|", names.toString());
		// The same package/class form that disabled() looks for in the list file.
		String entry = OWN + "/" + OWN + ".BootReceiver";
		// Calls the click listener directly with a null row view, standing for a tap on the
		// BootReceiver row, so the listener must not need the view.
		list.getOnItemClickListener().onItemClick(list, null, receiver, receiver);
		// Polls at most 20 times with 250 ms settles, so the disable has up to about 5 seconds to
		// reach the list file.
		for (int i = 0; i < 20 && !disabled(entry); i++) DeviceHost.settle(250);
		assertTrue(disabled(entry));
		DeviceHost.settle(500);
		// After a further settle, the row's state in the adapter must also be FALSE, so the screen
		// follows the change and not just the file.
		assertEquals(Boolean.FALSE, ((Map<?, ?>) list.getAdapter().getItem(receiver)).get("state"));
		// A second click on the same row turns the component back on, and the loop waits until the
		// entry has left the list.
		list.getOnItemClickListener().onItemClick(list, null, receiver, receiver);
		for (int i = 0; i < 20 && disabled(entry); i++) DeviceHost.settle(250);
		assertFalse(disabled(entry));
	}

	@Test
	public void ignoreListAddsAndRemovesApps() throws Exception {
		IgnoreList screen = Robolectric.buildActivity(IgnoreList.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// Opens the picker of apps to add; the row positions used below come from the list after
		// quickAction(0) has filled it.
		screen.addFromList(screen.findViewById(R.id.btn01));
		quickAction(0); // downloaded apps
		int clock = -1;
		// Every offered app must be a non-system one, and a failure names the package. clock stays
		// -1 if com.example.clock is not offered.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			App app = (App) list.getAdapter().getItem(i);
			assertFalse(app.getPackageName(), app.isSystemApp());
			if (app.getPackageName().equals("com.example.clock")) clock = i;
		}
		list.getOnItemClickListener().onItemClick(list, null, clock, clock);
		screen.findViewById(R.id.btn01).performClick(); // Add
		// Only the selected row is added: clock is now stored and notes is not.
		assertTrue(AMUtil.getIgnoreList(screen).contains("com.example.clock"));
		assertFalse(AMUtil.getIgnoreList(screen).contains("com.example.notes"));

		screen.findViewById(R.id.btn03).performClick(); // Back to the ignore list
		// Each name is followed by a bar, so the check below cannot pass on a longer package name
		// that only begins with com.example.clock.
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.append(((App) list.getAdapter().getItem(i)).getPackageName()).append('|');
		assertTrue(shown.toString(), shown.toString().contains("com.example.clock|"));

		// Both the stored list and the shown list must end empty.
		screen.findViewById(R.id.btn02).performClick(); // Remove all
		assertTrue(AMUtil.getIgnoreList(screen).isEmpty());
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * Fires the preference's click listener by hand, as a tap would. A key that is not on the
	 * screen, or a preference without a listener, gives a NullPointerException.
	 */
	private static void click(AppManagerPreferences prefs, String key) {
		Preference p = prefs.getPreferenceScreen().findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void dropboxLinkSurvivesARestartAndUnlinks() throws Exception {
		// The controller is kept so the lifecycle can be driven by hand below.
		ActivityController<AppManagerPreferences> c = Robolectric.buildActivity(AppManagerPreferences.class).setup();
		AppManagerPreferences prefs = c.get();
		Preference login = prefs.getPreferenceScreen().findPreference("dropbox_login");
		assertEquals(prefs.getString(R.string.pt_login_dropbox), login.getTitle());
		click(prefs, "dropbox_login");
		// With the stub session no login screen opens, so a pause and resume stand for coming back
		// from it, after which the title must offer logging out.
		c.pause().resume(); // back from the sign-in
		assertEquals(prefs.getString(R.string.pt_logout_dropbox), login.getTitle());
		// Destroys this screen completely, so the next screen can learn of the link only from what
		// was stored.
		c.pause().stop().destroy();

		// a restart: new screens read the stored link
		AppManagerPreferences again = Robolectric.buildActivity(AppManagerPreferences.class).setup().get();
		// A fresh preferences screen shows the logout title, and the main activity's helper, which
		// has lived through the whole test, reports a link as well.
		assertEquals(prefs.getString(R.string.pt_logout_dropbox),
				again.getPreferenceScreen().findPreference("dropbox_login").getTitle());
		assertTrue(am.mDropBoxHelper.isLinked());

		// Clicking while linked unlinks: the title returns to login, the helper reports no link,
		// and the ACCESS_KEY entry of the "prefs" file is gone.
		click(again, "dropbox_login"); // unlink
		assertEquals(prefs.getString(R.string.pt_login_dropbox),
				again.getPreferenceScreen().findPreference("dropbox_login").getTitle());
		assertFalse(am.mDropBoxHelper.isLinked());
		assertNull(again.getSharedPreferences("prefs", 0).getString("ACCESS_KEY", null));
	}

	@Test
	public void marketAccountAndBackupFolderTakeEffect() throws Exception {
		AppManagerPreferences prefs = Robolectric.buildActivity(AppManagerPreferences.class).setup().get();
		click(prefs, "market_account");
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("owner@example.com", chooser.getListView().getAdapter().getItem(0));
		// The positive button is pressed without tapping a row, so the stored value shows that the
		// first account counts as chosen by default.
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DeviceHost.settle(100);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(prefs);
		assertEquals("owner@example.com", sp.getString("market_account", null));

		File folder = new File(prefs.getCacheDir(), "MyBackups");
		// commit writes at once. The asserts right after it show that the change takes effect as
		// soon as the preference is written: the static backup location moves and its user_apps
		// folder exists.
		sp.edit().putString("backup_folder", folder.getAbsolutePath()).commit();
		assertEquals(folder.getAbsolutePath(), AppManager.sBackupLocation);
		assertTrue(new File(folder, "user_apps").isDirectory());
		// Data backups of a package sit under app_data as package.tar.gz, for example
		// MyBackups/app_data/com.example.notes.tar.gz.
		assertEquals(new File(folder, "app_data/com.example.notes.tar.gz"), AMUtil.getBackupFile("DATA", "com.example.notes"));

		sp.edit().putString("dropbox_remote_folder", "Phone").commit();
		// The remote folder gets a slash on both sides, so Phone becomes /Phone/.
		assertEquals("/Phone/", AppManager.sDropboxFolder);
	}
}
