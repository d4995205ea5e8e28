/*
 * Drives the app's dialogs through the same listeners a user's taps reach, on a device set up by
 * shell scripts. Each test starts with start(): it installs the sample app OWN, syncs the
 * framework with DeviceHost.setUp, builds the main activity and waits until OWN appears in the
 * first tab's list. tearDown uninstalls OWN, so backup and restore tests don't affect the shared
 * apps. The helpers find dialog rows by their text and call the list listeners directly, and
 * DeviceHost.settle lets background tasks finish between steps.
 */
package com.valdaza.app.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdaza.app.manager.util.StaticVariables;
import com.valdaza.app.manager.view.PopupDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Map;

/** The dialogs of Dialogs.java, opened as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private AppManager am;

	@Before
	public void setUp() throws Exception {
		// Every test gets a fresh device setup and activity.
		am = start();
	}

	@After
	public void tearDown() throws Exception {
		// Runs even after a failed test, so the next test's installOwnApp starts without OWN
		// installed.
		removeOwnApp();
	}

	/** The sample app these tests may back up, uninstall and restore, so the shared ones stay. */
	static final String OWN = "com.example.screens";

	/**
	 * Runs cmd through sh -c so pipes, redirects and ";" work, and returns its exit code.
	 */
	static int sh(String cmd) throws Exception {
		return new ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitFor();
	}

	static void installOwnApp() throws Exception {
		// other test runs may set the shared device up at the same moment: try again then
		for (int i = 0; i < 3 && sh("sh stubs/device/setup.sh " + OWN + " >/dev/null") != 0; i++) Thread.sleep(2000);
		// The trailing space in the pattern matches only OWN's own line, not a package whose name
		// merely starts with OWN.
		assertEquals(0, sh("grep -q '^" + OWN + " ' /data/system/pm-packages.list"));
	}

	static void removeOwnApp() throws Exception {
		// The exit code is ignored, so this also works when OWN was never installed or was already
		// removed.
		sh("pm uninstall " + OWN + " >/dev/null 2>&1; rm -rf /data/data/" + OWN);
	}

	/** Backs the app up from its long-press menu (app, data and link) and waits for the files. */
	static void backUp(AppManager am, String pkg) throws Exception {
		// Picks the backup row by its localized label, so the test follows the menu text rather
		// than its position.
		tap(longPress(pkg), R.id.ListItems, am.getString(R.string.btn_backup));
		// Waits up to 40 × 250 ms = 10 s for the data archive, then 500 ms more, before checking
		// the APK copy.
		for (int i = 0; i < 40 && !new File(AppManager.sBackupLocation, "app_data/" + pkg + ".tar.gz").exists(); i++)
			DeviceHost.settle(250);
		DeviceHost.settle(500);
		assertTrue(new File(AppManager.sBackupLocation, "user_apps/" + pkg + ".apk").exists());
	}

	/** Sets up the device and opens the main screen with its app list loaded. */
	static AppManager start() throws Exception {
		installOwnApp();
		DeviceHost.setUp();
		// setup() runs the create, start and resume steps, so the list fragment starts loading.
		AppManager am = Robolectric.buildActivity(AppManager.class).setup().get();
		DeviceHost.settle(3000);
		// Polls up to 60 × 250 ms = 15 s after the first 3 s, and returns even if OWN never shows
		// up; longPress then fails with the rows it found.
		for (int i = 0; i < 60 && !listed(OWN); i++) DeviceHost.settle(250);
		return am;
	}

	private static boolean listed(String pkg) {
		// The fragment field stays null until the list tab is created, and the adapter until the
		// list has loaded.
		if (AppManagerFragment.sDownloadedAppsData == null) return false;
		Adapter a = AppManagerFragment.sDownloadedAppsData.getListView().getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (((App) a.getItem(i)).getPackageName().equals(pkg)) return true;
		return false;
	}

	/** Long-presses the app's row in the first tab (dialog 6). */
	static Dialog longPress(String pkg) {
		ListView lv = AppManagerFragment.sDownloadedAppsData.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((App) lv.getAdapter().getItem(i)).getPackageName().equals(pkg)) {
				// Calls the listener with a null view and uses the row position as the id. The
				// dialog the listener opens is then the latest one.
				lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
				return ShadowDialog.getLatestDialog();
			}
		}
		StringBuilder all = new StringBuilder();
		for (App app : AppManager.sApps) all.append(app.getPackageName()).append(' ');
		throw new AssertionError(pkg + " not listed; rows " + lv.getAdapter().getCount() + ", apps " + all);
	}

	static String text(Object item) {
		// List rows are either maps holding their label under "text" or objects whose string form
		// is the label.
		return item instanceof Map ? String.valueOf(((Map<?, ?>) item).get("text")) : String.valueOf(item);
	}

	/** Taps the row whose text is label in the dialog's list. */
	static void tap(Dialog d, int listId, String label) {
		ListView lv = (ListView) d.findViewById(listId);
		Adapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (text(a.getItem(i)).equals(label)) {
				lv.getOnItemClickListener().onItemClick(lv, null, i, i);
				return;
			}
		}
		// The message lists every row's text, separated by "|", so a failing label is easy to
		// compare.
		throw new AssertionError(label + " not in " + rows(d, listId));
	}

	static String rows(Dialog d, int listId) {
		Adapter a = ((ListView) d.findViewById(listId)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) sb.append(text(a.getItem(i))).append('|');
		return sb.toString();
	}

	/** Taps the item at pos of the quick-action popup shown last. */
	static void quickAction(int pos) {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's content holds a container whose children are the action items, in order; pos
		// indexes those children.
		ViewGroup track = (ViewGroup) ((ViewGroup) w.getContentView()).getChildAt(0);
		track.getChildAt(pos).performClick();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void longPressDetailsShowsTheApp() throws Exception {
		tap(longPress("com.example.notes"), R.id.ListItems, am.getString(R.string.btn_details));
		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(details.isShowing());
		assertEquals("com.example.notes", text(details, R.id.PACKAGE_NAME));
		assertEquals("/data/app/com.example.notes-1.apk", text(details, R.id.APP_LOC));
		assertEquals("/data/data/com.example.notes", text(details, R.id.DATA_LOC));
		assertEquals("version 1.2", text(details, R.id.APP_VERSION));
		// the day pm installed its APK
		assertEquals(DateFormat.getDateInstance().format(new File("/data/app/com.example.notes-1.apk").lastModified()),
				text(details, R.id.DATE));
	}

	@Test
	public void shareCopiesTheListToTheClipboard() throws Exception {
		tap(longPress("com.example.notes"), R.id.ListItems, am.getString(R.string.btn_share));
		Dialog share = ShadowDialog.getLatestDialog();
		tap(share, R.id.ListItems, am.getString(R.string.btn_copylist));
		ClipboardManager cm = (ClipboardManager) am.getSystemService(Context.CLIPBOARD_SERVICE);
		// plain text, without the "Shared with" plug even though include_plug is on by default
		assertEquals("Notes: https://play.google.com/store/apps/details?id=com.example.notes",
				cm.getText().toString());
	}


	@Test
	public void sendAttachesTheApkOfABackedUpApp() throws Exception {
		backUp(am, OWN);
		// Registers a single zip-sending activity so that the send chooser offers a row labelled
		// Mail.
		Intent zip = new Intent(Intent.ACTION_SEND).setType("application/zip");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.example.mail";
		ri.activityInfo.name = "com.example.mail.Compose";
		ri.nonLocalizedLabel = "Mail";
		shadowOf(am.getPackageManager()).addResolveInfoForIntent(zip, ri);

		tap(longPress(OWN), R.id.ListItems, am.getString(R.string.btn_send));
		tap(ShadowDialog.getLatestDialog(), R.id.ListItems, "Mail");
		Intent sent = shadowOf(am).getNextStartedActivity();
		assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
		// The stream is OWN's installed APK, not the copy in the backup folder.
		assertEquals(Uri.parse("file:///data/app/" + OWN + "-1.apk"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void restoreOptionsAppReinstallsTheBackup() throws Exception {
		backUp(am, OWN);
		// Removes OWN through pm outside the app; the app still lists it, so its long-press menu
		// still offers restore.
		assertEquals(0, sh("pm uninstall " + OWN + " >/dev/null"));
		tap(longPress(OWN), R.id.ListItems, am.getString(R.string.btn_restore));
		Dialog options = ShadowDialog.getLatestDialog();
		options.findViewById(R.id.positiveButton).performClick(); // App
		// Waits up to 10 s for pm's list to show OWN again, and the assertion below fails if it
		// never does.
		for (int i = 0; i < 40 && sh("grep -q '^" + OWN + " ' /data/system/pm-packages.list") != 0; i++)
			DeviceHost.settle(250);
		assertEquals(0, AppManager.sRestoreMode);
		assertEquals(0, sh("grep -q '^" + OWN + " ' /data/system/pm-packages.list"));
		DeviceHost.settle(1000);
	}

	@Test
	public void fileBrowserExportsADatabaseTableToCsv() throws Exception {
		tap(longPress("com.example.notes"), R.id.ListItems, am.getString(R.string.btn_explore_data));
		Dialog browser = ShadowDialog.getLatestDialog();
		assertEquals("/data/data/com.example.notes", text(browser, R.id.FILE_PATH));
		// a file that is no database, whose size holds the digits of its year
		String journal = "/data/data/com.example.notes/databases/notes.db-journal";
		// Makes a 2020-byte file dated 2020-01-01 next to the database.
		sh("head -c 2020 /dev/zero > " + journal + "; touch -d 2020-01-01 " + journal);
		tap(browser, R.id.LISTVIEW, "databases");
		assertEquals("/data/data/com.example.notes/databases", text(browser, R.id.FILE_PATH));
		DeviceHost.settle(200); // the list lays its rows out
		tap(browser, R.id.LISTVIEW, "notes.db-journal");
		new File(journal).delete();
		// the next touch puts the window in touch mode, which lays the list out again
		((ListView) browser.findViewById(R.id.LISTVIEW)).onTouchModeChanged(true);
		// After the journal is deleted and the list is laid out again, the only row left is the
		// one leading up a level.
		assertEquals("..|", rows(browser, R.id.LISTVIEW));
		tap(browser, R.id.LISTVIEW, "..");
		// Opening the database lists its tables; tapping a table opens the export dialog.
		tap(browser, R.id.LISTVIEW, "notes.db");
		tap(browser, R.id.LISTVIEW, "items"); // the table
		Dialog export = ShadowDialog.getLatestDialog();
		assertEquals("items", text(export, R.id.title));
		assertEquals("_id|title|created|", rows(export, R.id.listView));
		// Tapping a column row toggles it, so _id is left out and the file holds only title and
		// created.
		tap(export, R.id.listView, "_id"); // leave this column out
		export.findViewById(R.id.positiveButton).performClick();

		File csv = new File(StaticVariables.SDCARD, "items.csv");
		// The header and two rows are compared after trimming, so a trailing newline doesn't
		// matter.
		assertEquals("title,created\nfirst,1330000000\nsecond,1330000100",
				new String(Files.readAllBytes(csv.toPath())).trim());
		Intent chooser = shadowOf(am).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/csv", send.getType());
		assertEquals(Uri.fromFile(csv), send.getParcelableExtra(Intent.EXTRA_STREAM));
		csv.delete();
	}

	@Test
	public void tarAndApkBrowsersListTheArchives() throws Exception {
		backUp(am, OWN);
		tap(longPress(OWN), R.id.ListItems, am.getString(R.string.btn_explore_backup));
		Dialog tar = ShadowDialog.getLatestDialog();
		assertEquals("TAR Explorer", text(tar, R.id.TITLEBAR_TEXT));
		// The three taps go down through data, data and OWN, the path under which the archive
		// stores the app's data directory.
		tap(tar, R.id.LISTVIEW, "data");
		tap(tar, R.id.LISTVIEW, "data");
		tap(tar, R.id.LISTVIEW, OWN);
		String rows = rows(tar, R.id.LISTVIEW);
		assertTrue(rows, rows.contains("shared_prefs|") && rows.contains("databases|"));
		assertFalse("cache is left out of the backup: " + rows, rows.contains("cache|"));

		tap(longPress(OWN), R.id.ListItems, am.getString(R.string.btn_explore_app));
		Dialog apk = ShadowDialog.getLatestDialog();
		assertEquals("ZIP Explorer", text(apk, R.id.TITLEBAR_TEXT));
		rows = rows(apk, R.id.LISTVIEW);
		assertTrue(rows, rows.contains("AndroidManifest.xml|") && rows.contains("res|"));
		DeviceHost.settle(500);
	}

	@Test
	public void backRunsTheBackListenerOncePerPress() throws Exception {
		// A one-element array lets the lambda change the count while the variable stays
		// effectively final.
		final int[] calls = { 0 };
		PopupDialog d = new PopupDialog.Builder(am).setTitle("Wait").setMessage("Working").setCancelable(false)
				.onBackPressed(dialog -> calls[0]++).create();
		d.show();
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Both key-down and key-up were sent, so a count of 1 shows that one press runs the
		// listener once.
		assertEquals(1, calls[0]);
		assertTrue(d.isShowing()); // not cancelable
	}

	@Test
	public void legendExplainsTheColours() throws Exception {
		am.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(2));
		String rows = rows(ShadowDialog.getLatestDialog(), R.id.listView);
		assertTrue(rows, rows.startsWith(am.getString(R.string.l_app_type) + "|" + am.getString(R.string.l_user_app)
				+ "|" + am.getString(R.string.l_system_app) + "|"));
	}

	@Test
	public void welcomeOffersToRateTheApp() throws Exception {
		Dialog welcome = null;
		// Searches every dialog shown since start, because later dialogs may have opened after the
		// welcome one; the last match wins.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.title) != null && "Welcome!".equals(text(d, R.id.title))) welcome = d;
		assertNotNull("welcome shown on the first start", welcome);
		welcome.findViewById(R.id.negativeButton).performClick(); // Rate App
		Intent market = shadowOf(am).getNextStartedActivity();
		assertTrue(market.toString(), market.getDataString().contains("com.valdaza.app.manager"));
	}

	@Test
	public void exitWhileATaskRunsAsksFirst() throws Exception {
		tap(longPress("com.example.notes"), R.id.ListItems, am.getString(R.string.btn_backup));
		// the backup task is still running: its end waits on the main looper
		am.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(5));
		quickAction(6); // Exit
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Exit?", text(ask, R.id.title));
		assertFalse(am.isFinishing());
		ask.findViewById(R.id.positiveButton).performClick(); // Yes
		assertTrue(am.isFinishing());
		// Lets the running backup finish before tearDown uninstalls OWN.
		DeviceHost.settle(3000);
	}
}
