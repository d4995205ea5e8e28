package com.valdaza.app.manager;

import static com.valdaza.app.manager.DialogsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.valdaza.app.manager.util.StaticVariables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Misc backup/restore (dialogs 18/19) and extracting apps from a CWM backup (24, RestoreFromNandroid). */
@RunWith(RobolectricTestRunner.class)
public class MiscAndNandroidTest {

	private static final String WIFI = "/data/misc/wifi/wpa_supplicant.conf";
	private AppManager am;
	private byte[] wifi;

	@Before
	public void setUp() throws Exception {
		am = start();
		wifi = Files.readAllBytes(Paths.get(WIFI));
	}

	@After
	public void tearDown() throws Exception {
		Files.write(Paths.get(WIFI), wifi);
		sh("chmod 660 " + WIFI);
		removeOwnApp();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)));
	}

	@Test
	public void miscBackupThenRestorePutsTheFilesBack() throws Exception {
		am.onOptionsItemSelected(new RoboMenuItem(5));
		quickAction(0); // Misc backup
		Dialog backup = ShadowDialog.getLatestDialog();
		String items = rows(backup, R.id.listView);
		// everything starts checked; keep only Widgets and Wi-Fi
		for (String item : items.split("\\|"))
			if (!item.equals(am.getString(R.string.m_widgets)) && !item.equals(am.getString(R.string.m_wifi_access_points)))
				tap(backup, R.id.listView, item);
		backup.findViewById(R.id.positiveButton).performClick();
		File dir = new File(AppManager.sBackupLocation, "misc_backup");
		for (int i = 0; i < 40 && !new File(dir, "wifi_access_points.tar.gz").exists(); i++) DeviceHost.settle(250);
		DeviceHost.settle(500);
		assertEquals("[widgets.tar.gz, wifi_access_points.tar.gz]",
				java.util.Arrays.toString(new java.util.TreeSet<String>(java.util.Arrays.asList(dir.list())).toArray()));

		// the restore list offers only what was backed up
		Files.write(Paths.get(WIFI), "lost\n".getBytes());
		am.onOptionsItemSelected(new RoboMenuItem(5));
		quickAction(1); // Misc restore
		Dialog restore = ShadowDialog.getLatestDialog();
		assertEquals(am.getString(R.string.m_widgets) + "|" + am.getString(R.string.m_wifi_access_points) + "|",
				rows(restore, R.id.listView));
		tap(restore, R.id.listView, am.getString(R.string.m_widgets));
		restore.findViewById(R.id.positiveButton).performClick();
		for (int i = 0; i < 40 && read(WIFI).startsWith("lost"); i++) DeviceHost.settle(250);
		DeviceHost.settle(500);
		assertEquals(new String(wifi), read(WIFI));
		assertEquals("600", sh2("stat -c %a " + WIFI));
	}

	private static String sh2(String cmd) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", cmd).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	@Test
	public void cwmBackupAppIsListedAndHandedToTheMainScreen() throws Exception {
		// a CWM backup whose data tar holds this app's APK and data (with a marker file)
		File cwm = new File(StaticVariables.SDCARD, "clockworkmod/backup/2012-12-15.10.00.00");
		File stage = Files.createTempDirectory("cwm").toFile();
		assertEquals(0, sh("mkdir -p " + stage + "/data/app " + stage + "/data/data " + cwm
				+ " && cp /data/app/" + OWN + "-1.apk " + stage + "/data/app/"
				+ " && cp -a /data/data/" + OWN + " " + stage + "/data/data/"
				+ " && echo from-cwm > " + stage + "/data/data/" + OWN + "/files/state.txt"
				+ " && tar -C " + stage + " -cf " + cwm + "/data.ext4.tar data && rm -rf " + stage));
		assertEquals(0, sh("pm uninstall " + OWN + " >/dev/null"));

		am.onOptionsItemSelected(new RoboMenuItem(5));
		quickAction(2); // Extract from CWM backup
		Dialog chooser = ShadowDialog.getLatestDialog();
		tap(chooser, R.id.LISTVIEW, "2012-12-15.10.00.00");
		Intent start = shadowOf(am).getNextStartedActivity();
		assertEquals(cwm.getAbsolutePath(), start.getStringExtra("path"));

		ActivityController<RestoreFromNandroid> c = Robolectric.buildActivity(RestoreFromNandroid.class, start).setup();
		RestoreFromNandroid nandroid = c.get();
		DeviceHost.settle(2000);
		ListView list = (ListView) nandroid.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		@SuppressWarnings("unchecked")
		java.util.Map<String, Object> apk = (java.util.Map<String, Object>) list.getAdapter().getItem(0);
		assertEquals("data/app/" + OWN + "-1.apk", apk.get("path"));
		list.getOnItemClickListener().onItemClick(list, null, 0, 0); // select it
		nandroid.findViewById(R.id.RUN_BATCH_CMD).performClick(); // Restore (App + Data)

		Intent handOn = shadowOf(nandroid).getNextStartedActivity();
		assertEquals("cmd_install_from_nandroid", handOn.getStringExtra("cmd"));
		assertEquals(OWN, AppManager.sAppsFromBatch.get(0).getPackageName());
		am.onNewIntent(handOn);
		for (int i = 0; i < 60 && sh("grep -q '^" + OWN + " ' /data/system/pm-packages.list") != 0; i++)
			DeviceHost.settle(250);
		DeviceHost.settle(2500);
		assertEquals(0, sh("grep -q '^" + OWN + " ' /data/system/pm-packages.list"));
		assertEquals("from-cwm", read("/data/data/" + OWN + "/files/state.txt").trim());
		sh("rm -rf " + cwm);
	}
}
