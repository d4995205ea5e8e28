/*
 * Builds the launcher activity once, waits, and then reads the view tree instead of asserting
 * anything. Text is gathered by walking the tree with all() and keeping only shown views, so lists
 * on pager pages that are not visible, and hidden status views, drop out. The picture is made by
 * drawing the activity's decor view into a bitmap. When a dialog is showing, a dim layer and the
 * dialog's own decor are drawn centred over it, because the dialog's window is not part of the
 * activity's decor. NATIVE graphics mode is what makes these draw calls produce real pixels.
 */
package com.valdaza.app.manager;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): opens the launcher AppManager under Robolectric as a user would, on the
 * device stand-in with its sample apps (DeviceHost), waits until the list has loaded, prints what
 * the screen shows and saves a PNG of it as ${buildDir}/start.png. Run it with
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * It is not a test: its name does not end in Test, so a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// Must run before the activity is built, so the activity starts against the prepared
		// device.
		DeviceHost.setUp();
		AppManager am = Robolectric.buildActivity(AppManager.class).setup().get();
		// Long.getLong reads the system property start.millis with a default of 4000, for example
		// -Dstart.millis=8000 for a slower load.
		DeviceHost.settle(Long.getLong("start.millis", 4000));

		System.out.println("== App Manager (launcher AppManager) ==");
		System.out.println("title: " + text(am.findViewById(R.id.titleBarText)));
		ViewPager pager = (ViewPager) am.findViewById(R.id.viewpager);
		ViewGroup tabs = (ViewGroup) am.findViewById(R.id.swipeytabs);
		// The adapter may still be null, and the tab strip may have fewer children than the
		// current index; either case skips the line. Page 0 of 3 prints as (1 of 3).
		if (pager.getAdapter() != null && tabs.getChildCount() > pager.getCurrentItem())
			System.out.println("tab: " + text(tabs.getChildAt(pager.getCurrentItem()))
					+ " (" + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + ")");
		// Only ListViews on screen are printed, which means those on the current page. getCount
		// counts every row in the adapter, while the children are only the rows laid out, so "40
		// rows" may print with ten lines under it.
		for (View v : all(pager)) {
			if (!(v instanceof ListView) || !onScreen(v)) continue;
			ListView list = (ListView) v;
			System.out.println("list: " + list.getCount() + " rows");
			for (int i = 0; i < list.getChildCount(); i++) System.out.println("  " + texts(list.getChildAt(i)));
		}
		System.out.println("storage: " + texts(am.findViewById(R.id.linearbar)));
		// Each status view is printed only while it is shown.
		for (int id : new int[] { R.id.Empty_List, R.id.A_info, R.id.SCAN_LOADING, R.id.SCAN_MSG })
			if (onScreen(am.findViewById(id))) System.out.println("shown: " + text(am.findViewById(id)));
		// getLatestDialog can return a dialog that has since been dismissed, which is why
		// isShowing is checked before printing and drawing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));

		// The screen: the activity's window, and a showing dialog over it, dimmed as on a phone.
		View decor = am.getWindow().getDecorView();
		// The decor must already be laid out by setup, since createBitmap rejects a width or
		// height of 0. At w360dp-h640dp and xhdpi, which is 2 pixels per dp, the display is 720 by
		// 1280.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// Dims only when the dialog asks for it; a dimAmount of 0.6, for instance, gives black
			// at alpha 153 over the activity.
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
				canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			// Centres the dialog: on a 720 px wide screen, a 600 px wide dialog is moved right by
			// 60 px. save and restore keep the shift from lasting past this draw.
			canvas.save();
			canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		// buildDir defaults to target, relative to the working folder. The absolute form is what
		// gets printed, and it gives the file a parent folder to create.
		File png = new File(System.getProperty("buildDir", "target"), "start.png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
	}

	/**
	 * getGlobalVisibleRect is false when no part of the view is visible, for example a pager page
	 * that has been scrolled off.
	 */
	private static boolean onScreen(View v) {
		return v != null && v.isShown() && v.getGlobalVisibleRect(new Rect());
	}

	/**
	 * Gives an empty string for null or for any view that is not a TextView.
	 */
	private static String text(View v) {
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	/** The texts of the shown TextViews under a view, in order, joined by " | ". */
	private static String texts(View root) {
		// A WebView holds no TextViews, so its URL stands in for it. Blank texts are skipped, and
		// newlines become spaces to keep the result on one line.
		StringBuilder sb = new StringBuilder();
		for (View v : all(root))
			if (v instanceof WebView && v.isShown())
				sb.append(sb.length() > 0 ? " | " : "").append("[web page " + ((WebView) v).getUrl() + "]");
			else if (v instanceof TextView && v.isShown() && text(v).trim().length() > 0)
				sb.append(sb.length() > 0 ? " | " : "").append(text(v).trim().replace('\n', ' '));
		return sb.toString();
	}

	/** A view and all views under it, depth first, in drawing order. */
	private static List<View> all(View root) {
		// For a ListView the children are only its laid-out rows, so rows scrolled out of view
		// never appear.
		List<View> views = new ArrayList<View>();
		views.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(all(((ViewGroup) root).getChildAt(i)));
		return views;
	}
}
