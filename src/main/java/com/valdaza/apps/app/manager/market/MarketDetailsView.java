/*
 * Builds a market details screen for one app package, merging data from the installed package with
 * market data. Market data comes either from a companion package, reached through broadcast
 * intents and a registered response receiver, or from background loader threads. The constructor
 * binds every view and applies typefaces, then checks for the companion package. If it is present,
 * it registers the receiver and may start an authentication activity with request code 3.
 * loadPackage and loadPackageInfo wait until onAuthenticationResult has recorded a first check in
 * the preferences. The render methods read the shared fields app, permissions and
 * screenshotIntent, so those must be filled before they run, and release unregisters the receiver.
 */
package com.valdaza.apps.app.manager.market;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.e.a.b.d_2;
import com.e.a.b.e_2;
import com.valdaza.apps.DrawableIds;
import com.valdaza.apps.LayoutIds;
import com.valdaza.apps.MenuIds;
import com.valdaza.apps.StringIds;
import com.valdaza.apps.app.manager.activities.MarketDetailsActivity;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.utils.AppUtils;
import com.valdaza.apps.app.manager.utils.PermissionItem;
import com.valdaza.apps.dialogs.AlertDialogBuilder;
import com.valdaza.apps.screenshots.ScreenshotViewer;
import com.valdaza.apps.util.fonts.FontUtils;
import com.valdaza.apps.views.AbstractAppView;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MarketDetailsView extends AbstractAppView {
	
	/**
	 * Shared by every instance and created when the class first loads, so it is bound to the
	 * looper of the thread that loaded the class.
	 */
	static final Handler uiHandler = new Handler();
	
	/**
	 * The constructor passes this a value built from the context before showScreenshots hands it
	 * URLs and views.
	 */
	protected com.e.a.b.f imageLoader = com.e.a.b.f.a();
	
	SharedPreferences prefs;
	
	/**
	 * Rendered by showPermissions; when the list is empty that method hides the whole permissions
	 * section.
	 */
	List<PermissionItem> permissions;
	HashMap<String, AppInfo> appsByPackage;
	
	/**
	 * Non-null only when the package is installed on this device; updateInstallButton uses it to
	 * choose between the installed label and the market price, and to decide whether the share
	 * button is shown.
	 */
	PackageInfo packageInfo;
	/**
	 * Market data for the package; showAppDetails, showComments, requestComments and
	 * requestScreenshots all dereference it, so it must be set before they run.
	 */
	AppInfo app;
	/**
	 * After a null load this holds the localized no-package-name string instead of a real package,
	 * and showErrorDialog then uses it as the label.
	 */
	String packageName;
	
	Typeface titleTypeface;
	Typeface labelTypeface;
	Typeface valueTypeface;
	
	LayoutInflater inflater;
	Animation fadeInAnimation;
	Animation fadeOutAnimation;
	ImageView iconView;
	TextView titleView;
	TextView developerView;
	private Button installButton;
	ImageButton shareButton;
	ProgressBar screenshotProgress;
	LinearLayout screenshotsLayout;
	RatingBar ratingBar;
	/**
	 * Names in the order addScreenshot accepted them, matching the byte-array extras stored in
	 * screenshotIntent under the same names.
	 */
	List<String> screenshotNames;
	TextView downloadsView;
	TextView updatedView;
	TextView versionView;
	TextView sizeView;
	TextView descriptionView;
	RelativeLayout descriptionLayout;
	ImageView descriptionArrow;
	TextView whatsNewView;
	RelativeLayout whatsNewLayout;
	ImageView whatsNewArrow;
	LinearLayout commentsLayout;
	RelativeLayout websiteLayout;
	RelativeLayout emailLayout;
	RelativeLayout videoLayout;
	LinearLayout permissionsLayout;
	LinearLayout extraLayout;
	LinearLayout relatedLayout;

	private d_2 displayOptions;

	/**
	 * True only when the companion package was found in the constructor; it decides whether
	 * release unregisters the receiver and whether refresh registers it.
	 */
	private boolean receiverRegistered;
	boolean reviewsExpanded;
	boolean similarAppsExpanded;

	/**
	 * Checked once in the constructor and never rechecked, so installing the companion package
	 * later has no effect on an existing view.
	 */
	private boolean googlePlayApiInstalled;

	/**
	 * Starts from the stored preference and is overwritten by onAuthenticationResult; together
	 * with the companion flag and the use_appaware_api preference it picks the data source.
	 */
	private boolean marketAuthenticated;
	
	/**
	 * Created fresh by requestScreenshots; addScreenshot puts each screenshot's bytes into it as
	 * an extra, so requestScreenshots must run before any addScreenshot call.
	 */
	Intent screenshotIntent;
	
	/**
	 * Uses the root view of the activity's window as the container handed to the superclass.
	 */
	public MarketDetailsView(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content)
				.getRootView());
	}

	/**
	 * Field initializers such as the click listeners and the response receiver run right after
	 * super(context, root) and before this body, so they are already non-null when the body uses
	 * them.
	 */
	private MarketDetailsView(Context context, ViewGroup root) {
		super(context, root);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		permissions = new ArrayList<PermissionItem>();
		screenshotNames = new ArrayList<String>();
		appsByPackage = new HashMap<String, AppInfo>();

		final AssetManager assets = context.getAssets();

		titleTypeface = FontUtils.getTitleTypeface(assets);
		labelTypeface = FontUtils.getLabelTypeface(assets);
		valueTypeface = FontUtils.getValueTypeface(assets);

		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

		// App info
		iconView = (ImageView) findViewById(MenuIds.app_icon);
		titleView = (TextView) findViewById(MenuIds.app_title);
		developerView = (TextView) findViewById(MenuIds.app_developer);
		installButton = (Button) findViewById(MenuIds.install_button);
		shareButton = (ImageButton) findViewById(MenuIds.share_button);
		screenshotProgress = (ProgressBar) findViewById(MenuIds.screenshots_progress);
		screenshotsLayout = (LinearLayout) findViewById(MenuIds.screenshots_layout);
		ratingBar = (RatingBar) findViewById(MenuIds.rating_bar);
		downloadsView = (TextView) findViewById(MenuIds.downloads);
		updatedView = (TextView) findViewById(MenuIds.updated);
		versionView = (TextView) findViewById(MenuIds.version);
		sizeView = (TextView) findViewById(MenuIds.size);

		descriptionView = (TextView) findViewById(MenuIds.description_text);
		descriptionLayout = (RelativeLayout) findViewById(MenuIds.description_layout);
		descriptionArrow = (ImageView) findViewById(MenuIds.description_expand);
		whatsNewView = (TextView) findViewById(MenuIds.whats_new_text);
		whatsNewLayout = (RelativeLayout) findViewById(MenuIds.whats_new_layout);
		whatsNewArrow = (ImageView) findViewById(MenuIds.whats_new_expand);

		commentsLayout = (LinearLayout) findViewById(MenuIds.comments_list);

		websiteLayout = (RelativeLayout) findViewById(MenuIds.website_layout);
		emailLayout = (RelativeLayout) findViewById(MenuIds.email_layout);
		videoLayout = (RelativeLayout) findViewById(MenuIds.video_layout);

		permissionsLayout = (LinearLayout) findViewById(MenuIds.permissions_list);

		extraLayout = (LinearLayout) findViewById(MenuIds.extra_layout);
		relatedLayout = (LinearLayout) findViewById(MenuIds.related_layout);

		// Set font typeface for these views
		FontUtils.applyTypeface(titleTypeface, titleView, developerView, installButton,
				downloadsView, updatedView, sizeView);
		// Set font typeface for these layouts including each text view
		FontUtils.applyTypefaceToIds(rootView, titleTypeface, MenuIds.screenshots_header,
				MenuIds.description_header, MenuIds.whats_new_header, MenuIds.reviews_header,
				MenuIds.permissions_header, MenuIds.developer_header, MenuIds.related_header);
		FontUtils.applyTypefaceToIds(rootView, valueTypeface, MenuIds.email_text,
				MenuIds.website_text, MenuIds.video_text);
		FontUtils.applyTypeface(labelTypeface, descriptionView, whatsNewView);

		imageLoader.a(com.e.a.b.g.a(context));

		displayOptions = new e_2()
				.a().c().e();

		installButton.setOnClickListener(installClickListener);
		shareButton.setOnClickListener(shareClickListener);

		// Without the companion package an info dialog is shown at most once per installation,
		// because the flag is committed right after the dialog is shown, not when a button is
		// pressed.
		googlePlayApiInstalled = isGooglePlayApiInstalled(getPackageManager());
		if (!googlePlayApiInstalled) {
			if (!prefs.getBoolean("showed_api_info_dialog", false)) {
				new AlertDialogBuilder(this.context).setCancelable(false).setCanceledOnTouchOutside(false)
						.setTitle(StringIds.google_play_api_title)
						.setMessage(StringIds.google_play_api_message)
						.setPositiveButton(StringIds.button_ok, new ApiInfoConfirmListener(this))
						.setNegativeButton(StringIds.button_cancel, new ApiInfoCancelListener(this)).show();

				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("showed_api_info_dialog", true);
				prefsEditor.commit();
			}
		} else {
			// The receiver is only registered in this branch, and the flag records it so that
			// release unregisters only what was registered.
			registerResponseReceiver();
			receiverRegistered = true;

			final Activity activity = getActivity();
			marketAuthenticated = prefs.getBoolean("is_market_api_authenticated", false);
			// Authentication is requested when no check has ever been recorded or the last one
			// failed, so a stored failure makes it run again each time the screen opens. Request
			// code 3 is the one onAuthenticationResult accepts. If there is no activity, nothing
			// is started.
			if (!prefs.getBoolean("checked_for_authentication", false) || !marketAuthenticated) {
				if (activity != null) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(
							"com.valdaza.apps.google.play.api",
							"com.valdaza.apps.google.play.api.MarketApiActivity"));
					intent.putExtra("request_code", 3);
					activity.startActivityForResult(intent, 3);
				}
			}
		}
	}
	
	/**
	 * Passes the package under the extra key package_name to the details activity.
	 */
	public static void startDetailsActivity(Context context, String packageName) {
		Intent intent = new Intent(context, MarketDetailsActivity.class);
		intent.putExtra("package_name", packageName);
		context.startActivity(intent);
	}
	
	private View.OnClickListener installClickListener = new InstallClickListener(this);
	
	private View.OnClickListener shareClickListener = new ShareClickListener(this);

	private BroadcastReceiver responseReceiver = new MarketResponseReceiver(this);

	/**
	 * A null argument ends in the error dialog. Otherwise the package is recorded and its local
	 * icon, title and size are shown at once, and then a market source is chosen. While the
	 * companion is installed but no authentication check is recorded, the method only logs and
	 * returns; onAuthenticationResult calls it again after the first check. Example: installed,
	 * checked and not authenticated leads to the loader thread.
	 */
	private void loadPackageInfo(PackageInfo packageInfo) {
		if (packageInfo == null) {
			packageName = getString(StringIds.no_package_name);
			showErrorDialog();
		} else {
			this.packageInfo = packageInfo;
			packageName = packageInfo.packageName;

			loadLocalAppInfo();

			final boolean checkedAuthentication = prefs.getBoolean("checked_for_authentication", false);
			if (googlePlayApiInstalled && !checkedAuthentication) {
				Log.i("MarketDetails", "Waiting for authentication check before loading.");
			} else {
				// The companion path needs all three conditions; for example, authenticated with
				// use_appaware_api set to true still falls through to the loader thread.
				if (marketAuthenticated
						&& googlePlayApiInstalled
						&& !prefs.getBoolean("use_appaware_api", false)) {
					Log.i("MarketDetails", "Loading market data with Google Play API");
					queryAppInfo();
				} else {
					Log.i("MarketDetails", "Loading market data with AppAware API");
					this.packageInfo = packageInfo;
					packageName = packageInfo.packageName;

					loadLocalAppInfo();

					// The thread is given this view and is started right away, so it runs in
					// parallel with the rest of the UI setup.
					new InstalledAppLoadThread(this)
							.start();
				}
			}
		}
	}

	/**
	 * Request code 6; the app id is sent both as appid and as sender_id.
	 */
	void requestAppIcon(String appId) {
		Intent intent = new Intent();
		intent.setAction("com.valdaza.apps.google.play.api.ACTION_GET_APP_ICON");
		intent.setPackage("com.valdaza.apps.google.play.api");
		intent.putExtra("request_code", 6);
		intent.putExtra("appid", appId);
		intent.putExtra("sender_id", appId);
		context.sendBroadcast(intent);
	}

	/**
	 * Rebuilds the list from scratch on every call, so calling it again with showAll true replaces
	 * the three-item list with all items. The texts, ratings, authors and dates lists are read at
	 * the same index, so they must be at least as long as texts. A null comments object hides the
	 * section.
	 */
	void showComments(boolean showAll) {
		RelativeLayout commentsSection = (RelativeLayout) findViewById(MenuIds.reviews_section);
		if (app.comments != null) {
			if (commentsSection.getVisibility() != View.VISIBLE) {
				commentsSection.setVisibility(View.VISIBLE);
				commentsSection.startAnimation(fadeInAnimation);
			}
			commentsLayout.removeAllViews();
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			for (int i = 0; i < app.comments.texts.size(); i++) {
				View item = inflater.inflate(LayoutIds.market_comment_item, commentsLayout, false);
				TextView authorView = (TextView) item.findViewById(MenuIds.comment_author);
				RatingBar commentRating = (RatingBar) item.findViewById(MenuIds.rating_bar);
				TextView dateView = (TextView) item.findViewById(MenuIds.comment_date);
				TextView textView = (TextView) item.findViewById(MenuIds.comment_text);
				textView.setText(app.comments.texts.get(i));
				// intValue drops any fraction, so a rating of 3.7 is drawn as 3.
				commentRating.setRating(app.comments.ratings.get(i).intValue());
				authorView.setText(app.comments.authors.get(i));
				dateView.setText(dateFormat.format(app.comments.dates.get(i)));
				FontUtils.applyTypeface(titleTypeface, authorView, dateView);
				FontUtils.applyTypeface(labelTypeface, textView);
				commentsLayout.addView(item);
				// Only the first three comments are shown until expanded
				if (!showAll && i >= 2) {
					break;
				}
			}
			// With exactly three comments, all three are shown and there is no button; with five,
			// three are shown followed by the show-more button and a divider.
			if (!showAll && app.comments.texts.size() > 3) {
				TextView showMore = new TextView(context);
				showMore.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				showMore.setGravity(Gravity.CENTER);
				showMore.setTextSize(24f);
				showMore.setTypeface(titleTypeface);
				showMore.setClickable(true);
				showMore.setText(StringIds.show_more);
				showMore.setBackgroundResource(DrawableIds.list_selector);
				commentsLayout.addView(showMore);
				LinearLayout divider = new LinearLayout(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				// The divider is 1 pixel tall and inset by one dp-converted pixel on each side.
				int margin = dpToPx(1f);
				params.setMargins(margin, 0, margin, 0);
				divider.setLayoutParams(params);
				divider.setBackgroundColor(0xFF4D4D4D);
				commentsLayout.addView(divider);
				showMore.setOnClickListener(new ShowAllCommentsClickListener(this));
			}
			return;
		}
		commentsSection.setVisibility(View.GONE);
	}

	/**
	 * Null data is ignored. A decode failure, including running out of memory, is logged and
	 * leaves the current icon in place. If decodeByteArray returns null for bytes it cannot read,
	 * the icon is cleared.
	 */
	void setAppIcon(byte[] data) {
		if (data != null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				options.inPurgeable = true;
				options.inDither = false;
				options.inInputShareable = true;
				options.inTempStorage = new byte[12288];
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				iconView.setImageBitmap(bitmap);
			} catch (OutOfMemoryError e) {
				Log.e("MarketDetails", "Failed loading app icon", e);
			} catch (Exception e) {
				Log.e("MarketDetails", "Failed loading app icon", e);
			}
		}
	}

	/**
	 * Every slot is 177dp high. A landscape bitmap (width greater than height) gets a 283dp slot
	 * and any other gets 100dp, so 800x480 gives 283dp and 480x800 gives 100dp. If the bytes
	 * cannot be decoded, the null bitmap throws inside the try; this is logged and nothing is
	 * stored or added.
	 */
	void addScreenshot(byte[] data, String name) {
		if (data != null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				options.inPurgeable = true;
				options.inDither = false;
				options.inInputShareable = true;
				options.inTempStorage = new byte[12288];
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int height = (int) convertDpToPixel(177f, context);
				int defaultWidth = (int) convertDpToPixel(100f, context);
				int padding = (int) convertDpToPixel(2f, context);
				// Landscape screenshots get a wider slot
				int width = bitmap.getHeight() < bitmap.getWidth()
						? (int) convertDpToPixel(283f, context) : defaultWidth;
				// Stored before the view is added, so even a screenshot whose view fails later is
				// already part of the viewer intent.
				screenshotIntent.putExtra(name, data);
				screenshotNames.add(name);
				ImageView view = new ImageView(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				view.setPadding(padding, 0, padding, 0);
				view.setLayoutParams(params);
				view.setImageBitmap(bitmap);
				screenshotsLayout.addView(view);
				view.setOnClickListener(new ScreenshotClickListener(this, name));
				// The fade-out only starts while the progress bar still reports itself visible.
				if (screenshotProgress.getVisibility() == View.VISIBLE) {
					fadeOutAnimation.setAnimationListener(new ScreenshotProgressFadeOutListener(this));
					screenshotProgress.startAnimation(fadeOutAnimation);
				}
			} catch (OutOfMemoryError e) {
				Log.e("MarketDetails", "Failed setting screenshot", e);
			} catch (Exception e) {
				Log.e("MarketDetails", "Failed setting screenshot", e);
			}
		}
	}

	/**
	 * Lookup with no flags; a missing package shows up as NameNotFoundException and yields false.
	 */
	private static boolean isGooglePlayApiInstalled(PackageManager pm) {
		try {
			return pm.getPackageInfo("com.valdaza.apps.google.play.api", 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Unlike the other requests, this one sends no request_code, and its sender id is the query
	 * itself prefixed with QUERY:.
	 */
	void queryMarket(String query) {
		Intent intent = new Intent();
		String senderId = "QUERY:" + query;
		intent.setAction("com.valdaza.apps.google.play.api.ACTION_QUERY_MARKET");
		intent.setPackage("com.valdaza.apps.google.play.api");
		intent.putExtra("query", query);
		intent.putExtra("sender_id", senderId);
		context.sendBroadcast(intent);
	}

	/**
	 * Follows the same rules as showComments: rebuilt on each call, three items when collapsed,
	 * and the show-more button only when more than three exist. An empty list hides the section.
	 */
	void showPermissions(boolean showAll) {
		LinearLayout permissionsSection = (LinearLayout) findViewById(MenuIds.permissions_section);
		if (!permissions.isEmpty()) {
			if (permissionsSection.getVisibility() != View.VISIBLE) {
				permissionsSection.setVisibility(View.VISIBLE);
				permissionsSection.startAnimation(fadeInAnimation);
			}
			permissionsLayout.removeAllViews();
			int count = 0;
			for (PermissionItem permission : permissions) {
				View item = inflater.inflate(LayoutIds.permission_item, permissionsLayout, false);
				View levelView = item.findViewById(MenuIds.permission_level);
				TextView labelView = (TextView) item.findViewById(MenuIds.permission_label);
				TextView summaryView = (TextView) item.findViewById(MenuIds.permission_description);
				// Dangerous and signature levels get their own indicator drawable, and every other
				// value gets the normal one.
				switch (permission.info.protectionLevel) {
					case PermissionInfo.PROTECTION_DANGEROUS:
						levelView.setBackgroundResource(DrawableIds.permission_dangerous);
						break;
					case PermissionInfo.PROTECTION_SIGNATURE:
						levelView.setBackgroundResource(DrawableIds.permission_signature);
						break;
					default:
						levelView.setBackgroundResource(DrawableIds.permission_normal);
						break;
				}
				String label = permission.loadLabel(getPackageManager());
				// Upper-cases only the first character; the label must be non-empty, because
				// substring(0, 1) throws on an empty string, and that exception is not caught
				// here.
				labelView.setText(label.substring(0, 1).toUpperCase() + label.substring(1));
				summaryView.setText(permission.loadDescription(getPackageManager()));
				permissionsLayout.addView(item);
				labelView.setTypeface(labelTypeface);
				summaryView.setTypeface(valueTypeface);
				permissions.size();
				LinearLayout divider = new LinearLayout(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				int margin = dpToPx(1f);
				params.setMargins(margin, 0, margin, 0);
				divider.setLayoutParams(params);
				divider.setBackgroundColor(0xFF4D4D4D);
				permissionsLayout.addView(divider);
				// Unlike in comments, a divider follows every permission item, and count is
				// checked after the item and its divider are both added.
				count++;
				// Only the first three permissions are shown until expanded
				if (!showAll && count >= 3) {
					break;
				}
			}
			if (!showAll && permissions.size() > 3) {
				TextView showMore = new TextView(context);
				showMore.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				showMore.setGravity(Gravity.CENTER);
				showMore.setTextSize(24f);
				showMore.setTypeface(titleTypeface);
				showMore.setClickable(true);
				showMore.setText(StringIds.show_more);
				showMore.setBackgroundResource(DrawableIds.list_selector);
				permissionsLayout.addView(showMore);
				LinearLayout divider = new LinearLayout(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				int margin = dpToPx(1f);
				params.setMargins(margin, 0, margin, 0);
				divider.setLayoutParams(params);
				divider.setBackgroundColor(0xFF4D4D4D);
				permissionsLayout.addView(divider);
				showMore.setOnClickListener(new ShowAllPermissionsClickListener(this));
			}
			return;
		}
		permissionsSection.setVisibility(View.GONE);
	}

	static void onResponseHandled() {
		// Intentionally empty.
	}

	/**
	 * Requires app to be set. A zero size leaves whatever local size loadLocalAppInfo showed.
	 * Description and recent-changes text have their newlines turned into br tags and are then
	 * parsed as HTML, so markup in that text is rendered. Any text of seven or more lines shows an
	 * expand arrow.
	 */
	void showAppDetails() {
		titleView.setText(app.title);
		titleView.setSelected(true);
		developerView.setText(app.developer);
		versionView.setText("Version " + app.version);
		updatedView.setText(app.updated);
		updateInstallButton();
		if (app.size != 0L) {
			sizeView.setVisibility(View.VISIBLE);
			sizeView.setText(Formatter.formatFileSize(context, app.size));
		}
		// Default rating used when the market value can't be parsed
		float rating = 4.5f;
		try {
			rating = Float.parseFloat(app.rating);
		} catch (Exception e) {
		}
		ratingBar.setVisibility(View.VISIBLE);
		ratingBar.setRating(rating);
		// Grouped using the default locale, so 1234567 shows as 1,234,567 under a US English
		// locale.
		downloadsView.setText(NumberFormat.getInstance().format((double) app.downloads));
		if (app.description != null && !app.description.equals("")) {
			// split drops trailing empty strings, so trailing newlines do not count toward the
			// six-line threshold.
			int lineCount = app.description.split("\n").length;
			String html = app.description.replaceAll("\n", "<br>");
			descriptionView.setText(Html.fromHtml(html));
			if (lineCount > 6) {
				descriptionArrow.setVisibility(View.VISIBLE);
			}
			descriptionLayout.setOnClickListener(new DescriptionClickListener(this));
		} else {
			descriptionLayout.setVisibility(View.GONE);
		}
		if (app.recentChanges != null && !app.recentChanges.equals("")) {
			int lineCount = app.recentChanges.split("\n").length;
			String html = app.recentChanges.replaceAll("\n", "<br>");
			whatsNewView.setText(Html.fromHtml(html));
			if (lineCount > 6) {
				whatsNewArrow.setVisibility(View.VISIBLE);
			}
			whatsNewLayout.setOnClickListener(new WhatsNewClickListener(this));
		} else {
			whatsNewLayout.setVisibility(View.GONE);
		}
		RelativeLayout detailsSection = (RelativeLayout) findViewById(MenuIds.details_section);
		detailsSection.setVisibility(View.VISIBLE);
		detailsSection.startAnimation(fadeInAnimation);
		// An empty website, email or video hides both its row and the divider beside it.
		if (app.website != null && !app.website.equals("")) {
			((TextView) findViewById(MenuIds.website_text)).setText(app.website);
			websiteLayout.setOnClickListener(new WebsiteClickListener(this));
		} else {
			websiteLayout.setVisibility(View.GONE);
			findViewById(MenuIds.website_divider).setVisibility(View.GONE);
		}
		if (app.email != null && !app.email.equals("")) {
			((TextView) findViewById(MenuIds.email_text)).setText(app.email);
			emailLayout.setOnClickListener(new EmailClickListener(this));
		} else {
			emailLayout.setVisibility(View.GONE);
			findViewById(MenuIds.email_divider).setVisibility(View.GONE);
		}
		if (app.promoVideo != null && !app.promoVideo.equals("")) {
			// A thumbnail is fetched only for URLs that contain both youtube and watch?v=; other
			// video URLs are shown as text only.
			if (app.promoVideo.contains("youtube") && app.promoVideo.contains("watch?v=")) {
				new VideoThumbnailThread(this).start();
			}
			((TextView) findViewById(MenuIds.video_text)).setText(app.promoVideo);
			videoLayout.setOnClickListener(new VideoClickListener(this));
		} else {
			videoLayout.setVisibility(View.GONE);
			findViewById(MenuIds.video_divider).setVisibility(View.GONE);
		}
		new ExtraDetailsThread(this).start();
		// Tries the Sherlock activity, then the Sherlock fragment activity, then a plain activity.
		// The plain activity is only used on Honeycomb or later, where
		// Activity.invalidateOptionsMenu exists.
		SherlockActivity sherlockActivity = getSherlockActivity();
		if (sherlockActivity != null) {
			sherlockActivity.invalidateOptionsMenu();
		} else {
			SherlockFragmentActivity fragmentActivity = getSherlockFragmentActivity();
			if (fragmentActivity != null) {
				fragmentActivity.invalidateOptionsMenu();
			} else {
				Activity activity = getActivity();
				if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					activity.invalidateOptionsMenu();
				}
			}
		}
	}

	/**
	 * Each call registers the same receiver object for the three companion actions: response,
	 * failure and finished.
	 */
	private void registerResponseReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valdaza.apps.google.play.api.ACTION_SEND_RESPONSE");
		filter.addAction("com.valdaza.apps.google.play.api.ACTION_RESPONSE_FAILED");
		filter.addAction("com.valdaza.apps.google.play.api.ACTION_FINISHED");
		context.registerReceiver(responseReceiver, filter);
	}

	/**
	 * Screenshots are numbered from 1 to screenshotCount, one broadcast each, with request code 4.
	 * The sender id joins app id and number with no separator, so app id x with number 12 gives
	 * get_screenshot:x12. A count of 0 sends nothing but still replaces screenshotIntent, dropping
	 * any earlier extras.
	 */
	void requestScreenshots() {
		screenshotIntent = new Intent(context, ScreenshotViewer.class);
		for (int i = 1; i <= app.screenshotCount; i++) {
			String senderId = "get_screenshot:" + app.appId + i;
			Intent intent = new Intent();
			intent.setAction("com.valdaza.apps.google.play.api.ACTION_GET_SCREENSHOT");
			intent.setPackage("com.valdaza.apps.google.play.api");
			intent.putExtra("request_code", 4);
			intent.putExtra("appid", app.appId);
			intent.putExtra("sender_id", senderId);
			intent.putExtra("screenshot_number", String.valueOf(i));
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Request code 1; sends the current packageName, so that field must be set before this is
	 * called.
	 */
	private void queryAppInfo() {
		Intent query = new Intent();
		query.setAction("com.valdaza.apps.google.play.api.ACTION_QUERY_PACKAGE");
		query.setPackage("com.valdaza.apps.google.play.api");
		query.putExtra("request_code", 1);
		query.putExtra("package", packageName);
		query.putExtra("sender_id", "get_appinfo:" + packageName);
		context.sendBroadcast(query);
	}

	/**
	 * Asks for the first ten comments, starting at index 0, with request code 5.
	 */
	void requestComments() {
		Intent intent = new Intent();
		intent.setAction("com.valdaza.apps.google.play.api.ACTION_GET_COMMENTS");
		intent.setPackage("com.valdaza.apps.google.play.api");
		intent.putExtra("appid", app.appId);
		intent.putExtra("sender_id", "get_comments:" + app.appId);
		intent.putExtra("entries_count", 10);
		intent.putExtra("start_index", 0);
		intent.putExtra("request_code", 5);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Does nothing when the package is not installed. The size shown is the APK file length plus
	 * the odex file length when AppUtils returns one. Any exception stops partway, leaving the
	 * views that were already set.
	 */
	final void loadLocalAppInfo() {
		if (packageInfo != null) {
			try {
				Drawable icon = packageInfo.applicationInfo.loadIcon(getPackageManager());
				iconView.setImageDrawable(icon);
				String title = packageInfo.applicationInfo.loadLabel(getPackageManager())
						.toString();
				titleView.setText(title);
				titleView.setSelected(true);
				File sourceDir = new File(packageInfo.applicationInfo.sourceDir);
				File odex = AppUtils.getOdexFile(packageInfo.applicationInfo.sourceDir);
				long size = sourceDir.length();
				if (odex != null) {
					size += odex.length();
				}
				sizeView.setText(Formatter.formatFileSize(context, size));
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The installed label takes priority over the market price. If neither packageInfo nor app is
	 * set, the text is left unchanged but the button is still made visible. The share button
	 * appears only for installed packages and is hidden otherwise.
	 */
	final void updateInstallButton() {
		if (installButton != null) {
			if (packageInfo != null) {
				installButton.setText(StringIds.installed);
			} else if (app != null) {
				installButton.setText(app.price);
			}
			if (installButton.getVisibility() != View.VISIBLE) {
				installButton.setVisibility(View.VISIBLE);
				installButton.startAnimation(fadeInAnimation);
			}
			if (packageInfo != null && shareButton.getVisibility() != View.VISIBLE) {
				shareButton.setVisibility(View.VISIBLE);
				shareButton.startAnimation(fadeInAnimation);
			}  else if(packageInfo == null && shareButton.getVisibility() == View.VISIBLE) {
				shareButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Adds a 360x48dp image slot with a click listener to the banner layout; no image is set here.
	 */
	void addBanner() {
		int height = (int) convertDpToPixel(48f, context);
		int width = (int) convertDpToPixel(360f, context);
		ImageView view = new ImageView(context);
		view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		((LinearLayout) findViewById(MenuIds.banner_layout)).addView(view);
		view.setOnClickListener(new BannerClickListener(this));
	}

	/**
	 * Unregisters only if the constructor registered the receiver.
	 */
	public final void release() {
		if (receiverRegistered) {
			context.unregisterReceiver(responseReceiver);
		}
	}

	/**
	 * Ignores any request code other than 3. Every result except RESULT_CANCELED counts as
	 * authenticated. wasChecked is read before the flag is written, so loading resumes only after
	 * the very first recorded check, which is the case where loadPackage and loadPackageInfo
	 * returned early. After a failure the dialog is shown and loading goes on with
	 * marketAuthenticated false, which picks the loader-thread path.
	 */
	public final void onAuthenticationResult(int requestCode, int resultCode) {
		if (requestCode == 3) {
			marketAuthenticated = resultCode != Activity.RESULT_CANCELED;
			boolean wasChecked = prefs.getBoolean("checked_for_authentication", false);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("is_market_api_authenticated", marketAuthenticated);
			prefsEditor.putBoolean("checked_for_authentication", true);
			prefsEditor.commit();
			if (!marketAuthenticated) {
				new AlertDialogBuilder(context).setCancelable(false).setCanceledOnTouchOutside(false)
						.setTitle(StringIds.authentication_failed_title)
						.setMessage(StringIds.authentication_failed_message)
						.setPositiveButton(StringIds.button_retry, new AuthFailedConfirmListener(this))
						.setNegativeButton(StringIds.button_cancel, new AuthFailedCancelListener(this)).show();
			}
			// When the earlier load found the package installed, it is resumed through
			// loadPackageInfo; otherwise the stored name goes through loadPackage.
			if (!wasChecked) {
				if (packageInfo != null) {
					loadPackageInfo(packageInfo);
				} else if (packageName != null) {
					loadPackage(packageName);
				}
			}
		}
	}
	
	/**
	 * A null name ends in the error dialog. The same authentication wait as in loadPackageInfo
	 * applies. An installed package is handed to loadPackageInfo with its permissions. A package
	 * missing on this device is fetched from the companion package or by PackageLoadThread, using
	 * the same three-condition choice.
	 */
	public final void loadPackage(String name) {
		if (name == null) {
			packageName = getString(StringIds.no_package_name);
			showErrorDialog();
		} else {
			boolean checkedAuthentication = prefs.getBoolean("checked_for_authentication", false);
			if (googlePlayApiInstalled && !checkedAuthentication) {
				Log.i("MarketDetails", "Waiting for authentication check before loading.");
			} else {
				try {
					loadPackageInfo(getPackageManager().getPackageInfo(name, PackageManager.GET_PERMISSIONS));
				} catch (PackageManager.NameNotFoundException e) {
					packageName = name;
					if (marketAuthenticated && googlePlayApiInstalled
							&& !prefs.getBoolean("use_appaware_api", false)) {
						Log.i("MarketDetails", "Loading market data with Google Play API");
						queryAppInfo();
					} else {
						Log.i("MarketDetails", "Loading market data with AppAware API");
						packageName = name;
						// Initialize get package task.
						new PackageLoadThread(this)
								.start();
					}
				}
			}
		}
	}

	/**
	 * A null or empty array hides the screenshot section. Every slot has a fixed size of
	 * 100x177dp, unlike addScreenshot, which widens landscape images. Each click listener gets the
	 * full URL array and the slot's index.
	 */
	public final void showScreenshots(String[] screenshots) {
		if (screenshots == null || screenshots.length == 0) {
			Log.i("MarketDetails", "No screenshots for this app");
			findViewById(MenuIds.screenshots_section).setVisibility(View.GONE);
			return;
		}
		final int defaultHeight = (int) convertDpToPixel(177f, context);
		final int defaultWidth = (int) convertDpToPixel(100f, context);
		final int padding = (int) convertDpToPixel(2f, context);

		if (screenshotProgress.getVisibility() == View.VISIBLE) {
			// The fade-out starts before any slot is added, and only when the progress bar is
			// still visible.
			fadeOutAnimation.setAnimationListener(new ProgressFadeOutListener(this));
			screenshotProgress.startAnimation(fadeOutAnimation);
		}

		int index = 0;
		for (final String url : screenshots) {
			final ImageView view = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(defaultWidth, defaultHeight);
			view.setPadding(padding, 0, padding, 0);
			view.setLayoutParams(params);
			screenshotsLayout.addView(view);

			view.setOnClickListener(new ScreenshotUrlClickListener(this, screenshots, index));
			imageLoader.a(url, view, displayOptions, new ScreenshotLoadingListener(this, view, url));

			index++;
		}
	}
	
	/**
	 * Re-reads whether the package is installed, for example after an install or uninstall, and
	 * updates the install and share buttons to match. The receiver is registered again when the
	 * constructor registered it.
	 */
	public final void refresh() {
		if (receiverRegistered) {
			registerResponseReceiver();
		}

		try {
			packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}

		updateInstallButton();
	}
	
	/**
	 * Retry is wired to the negative button and OK to the positive one. The label is packageName
	 * when packageInfo is null; otherwise it is the installed app's label.
	 */
	public final void showErrorDialog() {
		String label = getFormattedString(StringIds.failed_loading_details, new Object[] {packageInfo == null ? packageName : packageInfo.applicationInfo.loadLabel(getPackageManager())});
		new AlertDialogBuilder(context)
			.setTitle(StringIds.error_title)
			.setMessageText(label)
			.setPositiveButton(StringIds.button_ok, new ErrorDialogConfirmListener(this))
			.setNegativeButton(StringIds.button_retry, new ErrorDialogCancelListener(this))
			.show();
	}
}
