/*
 * Drives the main screen's misc backup and restore dialogs and the screen that pulls apps out of a
 * recovery backup folder, then checks the real files on the host, the package list and the summary
 * notifications. Each test opens a dialog through menu item 5 and quickAction, taps rows, and then
 * polls with DeviceHost.settle until a file shows that the background work has finished. setUp
 * snapshots the Wi-Fi config file and tearDown writes it back, because the restore test overwrites
 * it. openCwm and restoreFromCwm are used in that order: the first lists a backup, and the second
 * selects rows and returns the intent that the main screen then runs.
 */
package com.valdaza.app.manager;

import static com.valdaza.app.manager.DialogsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.valdaza.app.manager.util.StaticVariables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Misc backup/restore (dialogs 18/19) and extracting apps from a CWM backup (24, RestoreFromNandroid). */
@RunWith(RobolectricTestRunner.class)
public class MiscAndNandroidTest {

	/**
	 * NOTES is taken from CommandsTest so both tests name the same installed package. WIFI is read
	 * and written through java.nio on the host path that the app's restore acts on, as the
	 * assertions after the restore show.
	 */
	private static final String NOTES = CommandsTest.NOTES, WIFI = "/data/misc/wifi/wpa_supplicant.conf";
	private AppManager am;
	/**
	 * Holds the file's bytes from before the test, so tearDown can undo the restore test's
	 * overwrite with "lost".
	 */
	private byte[] wifi;

	@Before
	public void setUp() throws Exception {
		// start() comes in through the static import from DialogsTest and supplies the main screen
		// that every step below drives.
		am = start();
		wifi = Files.readAllBytes(Paths.get(WIFI));
	}

	@After
	public void tearDown() throws Exception {
		// The restore leaves the file at mode 600 (asserted below), so tearDown resets the mode to
		// 660 as well as the contents.
		Files.write(Paths.get(WIFI), wifi);
		sh("chmod 660 " + WIFI);
		removeOwnApp();
	}

	/**
	 * Decodes with the platform default charset, the same one new String(wifi) uses, so the
	 * content comparison decodes both sides alike.
	 */
	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)));
	}

	/** The text of the summary notification with this id. */
	private String summary(int id) {
		// Reads the text from Robolectric's record of posted notifications. If nothing was posted
		// under that id, the lookup yields null and the chained call throws instead of failing an
		// assertion.
		NotificationManager nm = (NotificationManager) am.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void miscBackupThenRestorePutsTheFilesBack() throws Exception {
		am.onOptionsItemSelected(new RoboMenuItem(5));
		quickAction(0); // Misc backup
		Dialog backup = ShadowDialog.getLatestDialog();
		// rows joins each row's text followed by "|"; for example, two rows A and B give "A|B|".
		// That is why the string is split on the escaped bar here and why the restore list below
		// ends with a bar.
		String items = rows(backup, R.id.listView);
		// everything starts checked; keep only Widgets, Wi-Fi and Bookmarks (this phone has no
		// browser, so that archive can't be written)
		for (String item : items.split("\\|"))
			if (!item.equals(am.getString(R.string.m_widgets)) && !item.equals(am.getString(R.string.m_wifi_access_points))
					&& !item.equals(am.getString(R.string.m_bookmarks)))
				tap(backup, R.id.listView, item);
		// Each tap toggles a row, so the loop has unchecked everything except the three kept items
		// before the run starts.
		backup.findViewById(R.id.positiveButton).performClick();
		File dir = new File(AppManager.sBackupLocation, "misc_backup");
		// Polls at most 40 times 250 ms, about 10 s, for the Wi-Fi archive. The extra 500 ms then
		// lets the remaining archives and the summary notification land.
		for (int i = 0; i < 40 && !new File(dir, "wifi_access_points.tar.gz").exists(); i++) DeviceHost.settle(250);
		DeviceHost.settle(500);
		// Only Widgets and Wi-Fi count: Bookmarks was selected but could not be archived.
		assertEquals("Items backed up: 2", summary(5672));
		// tar leaves an empty archive for the missing files
		new File(dir, "bookmarks.tar.gz").delete();
		// dir.list() has no fixed order, so the names go through a TreeSet to sort them before
		// comparing.
		assertEquals("[widgets.tar.gz, wifi_access_points.tar.gz]",
				java.util.Arrays.toString(new java.util.TreeSet<String>(java.util.Arrays.asList(dir.list())).toArray()));

		// the restore list offers only what was backed up; an archive that can't be read fails
		Files.write(Paths.get(WIFI), "lost\n".getBytes());
		// A widgets archive that is not a tar makes that item's restore fail. The count of 1 in
		// the restore summary depends on this.
		Files.write(new File(dir, "widgets.tar.gz").toPath(), "not a tar".getBytes());
		am.onOptionsItemSelected(new RoboMenuItem(5));
		quickAction(1); // Misc restore
		Dialog restore = ShadowDialog.getLatestDialog();
		// Bookmarks is absent because its archive was deleted above, so the restore list is built
		// from the archives present in the folder.
		assertEquals(am.getString(R.string.m_widgets) + "|" + am.getString(R.string.m_wifi_access_points) + "|",
				rows(restore, R.id.listView));
		restore.findViewById(R.id.positiveButton).performClick();
		// Waits up to about 10 s for the marker text "lost" to be replaced by the restored file.
		for (int i = 0; i < 40 && read(WIFI).startsWith("lost"); i++) DeviceHost.settle(250);
		DeviceHost.settle(500);
		assertEquals(new String(wifi), read(WIFI));
		assertEquals("600", sh2("stat -c %a " + WIFI));
		// Only Wi-Fi counts, because the widgets restore failed on the corrupt archive.
		assertEquals("Items restored: 1", summary(5673));
	}

	/**
	 * Unlike sh, whose result is compared against 0 as an exit code, this returns the command's
	 * trimmed stdout and ignores its exit status. It reads all output before waitFor, so the child
	 * cannot stall on a full pipe.
	 */
	private static String sh2(String cmd) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", cmd).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	/** Opens the CWM restore screen on that intent, once it has listed the backup's apps. */
	private static RestoreFromNandroid openCwm(Intent start) throws Exception {
		RestoreFromNandroid nandroid = Robolectric.buildActivity(RestoreFromNandroid.class, start).setup().get();
		// A fixed 2 s wait with no polling. If the listing is slower, the adapter counts checked
		// afterwards would come up short.
		DeviceHost.settle(2000);
		return nandroid;
	}

	/** On the CWM restore screen, selects the apps at these rows, picks the mode and runs it. */
	private static Intent restoreFromCwm(RestoreFromNandroid nandroid, int radioButton, int... rows) {
		ListView list = (ListView) nandroid.findViewById(R.id.listView);
		// Row numbers are adapter positions, so passing 0 and 1 selects both listed apps.
		for (int row : rows) list.getOnItemClickListener().onItemClick(list, null, row, 0); // select it
		((RadioButton) nandroid.findViewById(radioButton)).setChecked(true);
		nandroid.findViewById(R.id.RUN_BATCH_CMD).performClick();
		// Returns the activity intent that the run button started, or null if it started none.
		return shadowOf(nandroid).getNextStartedActivity();
	}

	@Test
	public void cwmBackupAppIsListedAndHandedToTheMainScreen() throws Exception {
		// a CWM backup whose data tar holds this app's and Notes' APK and data (with a marker file)
		File cwm = new File(StaticVariables.SDCARD, "clockworkmod/backup/2012-12-15.10.00.00");
		File stage = Files.createTempDirectory("cwm").toFile();
		// tar -C on the staging folder stores entries under "data/", which is why the listed paths
		// below begin with "data/app/". cp -a keeps owners and modes. The marker overwrites the
		// copy only, so finding it after the restore proves the data came from the archive.
		// Because of the && chain, an exit code of 0 means every step ran.
		assertEquals(0, sh("mkdir -p " + stage + "/data/app " + stage + "/data/data " + cwm
				+ " && cp /data/app/" + OWN + "-1.apk /data/app/" + NOTES + "-1.apk " + stage + "/data/app/"
				+ " && cp -a /data/data/" + OWN + " /data/data/" + NOTES + " " + stage + "/data/data/"
				+ " && echo from-cwm > " + stage + "/data/data/" + OWN + "/files/state.txt"
				+ " && tar -C " + stage + " -cf " + cwm + "/data.ext4.tar data && rm -rf " + stage));
		// Removing the app forces the restore to reinstall it, which the pm-packages.list check
		// below confirms.
		assertEquals(0, sh("pm uninstall " + OWN + " >/dev/null"));

		am.onOptionsItemSelected(new RoboMenuItem(5));
		quickAction(2); // Extract from CWM backup
		Dialog chooser = ShadowDialog.getLatestDialog();
		tap(chooser, R.id.LISTVIEW, "2012-12-15.10.00.00");
		Intent start = shadowOf(am).getNextStartedActivity();
		// The chooser hands the selected backup folder's absolute path to the restore screen in
		// the "path" extra.
		assertEquals(cwm.getAbsolutePath(), start.getStringExtra("path"));

		RestoreFromNandroid nandroid = openCwm(start);
		ListView list = (ListView) nandroid.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		List<String> paths = new ArrayList<String>();
		// Each adapter item is a Map whose "path" entry is the APK's path inside the archive.
		for (int i = 0; i < 2; i++) paths.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("path"));
		int own = paths.indexOf("data/app/" + OWN + "-1.apk");
		// The listing order is not fixed, so the other entry sits at 1 - own. For example, own = 0
		// puts Notes at 1. The failure message prints both paths.
		assertEquals(paths.toString(), "data/app/" + NOTES + "-1.apk", paths.get(1 - own));
		Intent handOn = restoreFromCwm(nandroid, R.id.RADIO_BTN02, own); // Restore (App + Data)
		assertEquals("cmd_install_from_nandroid", handOn.getStringExtra("cmd"));
		assertEquals(OWN, AppManager.sAppsFromBatch.get(0).getPackageName());
		// Delivers the hand-on intent back to the main screen, which runs the batch that
		// sAppsFromBatch now holds.
		am.onNewIntent(handOn);
		// Polls up to 60 times 250 ms, about 15 s. The trailing space in the pattern stops a
		// longer package name that starts with OWN from matching.
		for (int i = 0; i < 60 && sh("grep -q '^" + OWN + " ' /data/system/pm-packages.list") != 0; i++)
			DeviceHost.settle(250);
		DeviceHost.settle(2500);
		assertEquals(0, sh("grep -q '^" + OWN + " ' /data/system/pm-packages.list"));
		assertEquals("from-cwm", read("/data/data/" + OWN + "/files/state.txt").trim());

		// Data only, of both apps: the files come back owned by each app, and both count
		File notesState = new File("/data/data/" + NOTES + "/files/state.txt");
		notesState.delete();
		// Reopens the screen from the same start intent, because a fresh activity lists the backup
		// again. The Notes marker then returns only if the data-only restore writes Notes' files.
		am.onNewIntent(restoreFromCwm(openCwm(start), R.id.RADIO_BTN03, 0, 1));
		for (int i = 0; i < 60 && !notesState.exists(); i++) DeviceHost.settle(250);
		DeviceHost.settle(2500);
		for (String pkg : new String[] { OWN, NOTES }) {
			// The second space-separated field of the package record is read as the uid, and it
			// must equal the numeric owner of the restored file. The package name is the failure
			// message.
			String uid = CommandsTest.pmRecord(pkg).split(" ")[1];
			assertEquals(pkg, uid, CommandsTest.sh("stat -c %u /data/data/" + pkg + "/files/state.txt"));
		}
		// Both apps are counted even though neither APK was reinstalled in data-only mode.
		assertEquals("Apps restored: 2", summary(5676));
		sh("rm -rf " + cwm);
	}
}
