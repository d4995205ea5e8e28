package com.valdaza.app.manager;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

	@Before
	public void setUp() throws Exception {
		DeviceHost.setUp();
	}

	@Test
	public void scansAndListsInstalledApps() throws Exception {
		AppManager am = Robolectric.buildActivity(AppManager.class).setup().get();
		DeviceHost.settle(3000);
		assertEquals("App Manager", ((TextView) am.findViewById(R.id.titleBarText)).getText().toString());
		StringBuilder names = new StringBuilder();
		for (App app : AppManager.sApps) names.append(app.getPackageName()).append(' ');
		System.out.println("apps: " + names);
		assertTrue(names.toString().contains("com.example.notes"));
	}
}
