/*
 * Builds a themed dialog from one inflated layout, in which the title, icon, list, spinner,
 * checkbox, three buttons, web view and message or custom content are each shown or hidden
 * according to what the Builder's chained setters stored. The setters only record values, and
 * create() reads them to configure the views. The click, row and Back-key handlers read the
 * listener fields and mCancelable from the Builder each time they fire, so changing those later
 * still affects a dialog already made. A message, when set, takes the place of any custom content
 * view. The static sIsChecked is shared by every dialog this class creates.
 */
package com.valdaza.app.manager.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valdaza.app.manager.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PopupDialog extends Dialog {
	
	/**
	 * One value for all dialogs: create() sets it to the builder's initial checkbox state, and any
	 * dialog's checkbox listener overwrites it on each toggle, so it holds whichever write came
	 * last.
	 */
	public static boolean sIsChecked;
	/**
	 * create() passes R.style.Dialog here; the theme id goes straight to Dialog.
	 */
	public PopupDialog(Context context, int theme) {
		super(context, theme);
	}
	public PopupDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String checkboxText, positiveButtonText, negativeButtonText, neutralButtonText;
		private boolean checkboxChecked, showSpinner, positiveButtonBackground, negativeButtonBackground, neutralButtonBackground;
		/**
		 * url doubles as inline HTML: create() loads it as an address only if it starts with http
		 * or ends with html, and otherwise renders the string itself as markup.
		 */
		private String message, title, url;
		private String[] listItems;
		private Drawable[] listIcons;
		/**
		 * Read by the Back-key handler on each release rather than copied in create(), so a later
		 * setCancelable still applies; defaults to false.
		 */
		boolean mCancelable;
		/**
		 * Used only when icon is null, since a Drawable from setIcon(Drawable) takes precedence; 0
		 * when never set.
		 */
		private int imageResource;
		private Drawable icon;
		private View contentView;
		private boolean hideDiv;
		private boolean overrideLoading;
		OnClickListener neutralButtonClickListener,		
				positiveButtonClickListener,
				negativeButtonClickListener,
				itemClickListener;
		DialogInterface.OnDismissListener onDismissListener;
		
		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Resolves the text immediately through the context, so the resource must exist when this
		 * runs, not when the dialog is built.
		 */
		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}
		
		public Builder showSpinner(boolean show) {
			this.showSpinner = show;
			return this;
		}
		
		public Builder hideDivider(boolean hide) {
			hideDiv = hide;
			return this;
		}
		
		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}
		
		public boolean onKeyUp(int keyCode, KeyEvent event) {
		    return keyCode == KeyEvent.KEYCODE_CALL
		            && event.isTracking() && !event.isCanceled();
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}
		
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setIcon(Drawable image) {
			icon = image;
			return this;
		}
		
		public Builder setIcon(int resource) {
			imageResource = resource;
			return this;
		}
		
		public Builder setCheckboxMsg(String checkboxTxt) {
			checkboxText = checkboxTxt;
			return this;
		}
		
		/**
		 * Leaves overrideLoading as it was; use the two-argument form to change it.
		 */
		public Builder setWebView(String url) {
			this.url = url;
			return this;
		}
		
		public Builder setWebView(String url, boolean override) {
			this.url = url;
			overrideLoading = override;
			return this;
		}
		
		/**
		 * Unlike setCheckboxMsg, which leaves checkboxChecked unchanged (false unless set here),
		 * this also sets the box's starting state.
		 */
		public Builder setCheckbox(String checkboxTxt, boolean isChecked) {
			checkboxText = checkboxTxt;
			checkboxChecked = isChecked;
			return this;
		}
		
		public Builder setContentView(View v) {
			contentView = v;
			return this;
		}
		
		public Builder setPositiveButton(int text, OnClickListener listener) {
			positiveButtonText = (String) context.getText(text);
			positiveButtonClickListener = listener;
			return this;
		}
		
		/**
		 * alert picks the btn_main background for this button in create(); the resource-id
		 * overload leaves that flag as it was.
		 */
		public Builder setPositiveButton(String text, boolean alert,
				OnClickListener listener) {
			positiveButtonBackground = alert;
			positiveButtonText = text;
			positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNeutralButton(int text, OnClickListener listener) {
			neutralButtonText = (String) context.getText(text);
			neutralButtonClickListener = listener;
			return this;
		}
		
		public Builder setNeutralButton(String text, boolean alert, OnClickListener listener) {
			neutralButtonBackground = alert;
			neutralButtonText = text;
			neutralButtonClickListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(int text, OnClickListener listener) {
			negativeButtonText = (String) context.getText(text);
			negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * The listener is not registered as a dismiss listener. The key handler in create() calls
		 * it on each Back release before checking mCancelable, so it runs even when the dialog
		 * stays open.
		 */
		public Builder onBackPressed(DialogInterface.OnDismissListener listener) {
			onDismissListener = listener;
			return this;
		}
		
		public interface OnDismissListener {
			public void onDismiss(DialogInterface dialog);
		}

		public Builder setNegativeButton(String text, boolean alert, OnClickListener listener) {
			negativeButtonBackground = alert;
			negativeButtonText = text;
			negativeButtonClickListener = listener;
			return this;
		}
		
		public Builder setItems(int arrayId, OnClickListener listener) {
			listItems = context.getResources().getStringArray(arrayId);
			itemClickListener = listener;
			return this;
		}

		public Builder setItems(String[] items, OnClickListener listener) {
			listItems = items;
			itemClickListener = listener;
			return this;
		}
		
		/**
		 * icons is indexed in step with items, so it must have at least as many entries or
		 * create() throws; null icons gives the plain text list.
		 */
		public Builder setItems(String[] items, Drawable[] icons, OnClickListener listener) {
			listItems = items;
			listIcons = icons;
			itemClickListener = listener;
			return this;
		}
		
		/**
		 * Call once all setters are done. Every call inflates a new layout and resets sIsChecked.
		 */
		public PopupDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final PopupDialog dialog = new PopupDialog(context, R.style.Dialog);

			// Inflated with a null parent, so the root gets its size only from the full-width,
			// wrap-height params passed to addContentView.
			View layout = inflater.inflate(R.layout.dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.title)).setText(title);
			((TextView) layout.findViewById(R.id.title)).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sonysketch.ttf"));
			// With neither setter called, imageResource is 0 and setBackgroundResource(0) leaves
			// the icon view with no background.
			if (icon != null) layout.findViewById(R.id.dialog_icon).setBackgroundDrawable(icon);
			else layout.findViewById(R.id.dialog_icon).setBackgroundResource(imageResource);
			
			dialog.setOnKeyListener(new OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface d, int keyCode,
						KeyEvent event) {
					// The back listener runs once, on the key's release. Returning true when not
					// cancelable consumes the key so the dialog stays open.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						if (onDismissListener != null) onDismissListener.onDismiss(d);
						if (!mCancelable) return true;
					}
					return false;
				}});
			
			// Listview
			if (listItems != null) {
				// A list dialog hides the whole button row, so buttons set alongside items are
				// never visible.
				layout.findViewById(R.id.btns).setVisibility(View.GONE);
				ListView lv = (ListView) layout.findViewById(R.id.ListItems);
				// Each row becomes a map keyed text and img, bound to text1 and img, with
				// ListViewBinder setting the Drawable. Example: items {A, B} with icons {x, y}
				// give {text=A, img=x} and {text=B, img=y}.
				if (listIcons != null) {
					ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
				    for (int i = 0; i < listItems.length; i++) {
				    	HashMap<String, Object> hm = new HashMap<String, Object>();
				    	hm.put("text", listItems[i]);
				    	hm.put("img", listIcons[i]);
				    	items.add(hm);
				    }
				    SimpleAdapter adapter = new SimpleAdapter(dialog.getContext(), 
							items, R.layout.list_item_item, new String[] { "text", "img" }, new int[] { R.id.text1, R.id.img });
					adapter.setViewBinder(new ListViewBinder());
					lv.setAdapter(adapter);
					lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					lv.setDivider(context.getResources().getDrawable(R.drawable.div));
					lv.setDividerHeight(1);
					lv.setPadding(0, 15, 0, 15);
				} else {
					// Without icons each string fills one list_dialog row and no divider is drawn.
					lv.setAdapter(new ArrayAdapter<String>(dialog.getContext(), R.layout.list_dialog, listItems));
		            lv.setDivider(null);
				}
				lv.setSelector(R.drawable.trans);
				// A transparent cache hint keeps scrolling from painting a solid colour behind the
				// rows.
				lv.setCacheColorHint(Color.TRANSPARENT);
				// The row position becomes the which argument, so for items {A, B, C} tapping B
				// calls onClick(dialog, 1); the dialog is not dismissed here, which is left to the
				// listener.
				if (itemClickListener != null) ((ListView) layout.findViewById(R.id.ListItems)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
		                @Override
		                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		                	itemClickListener.onClick(dialog, position);
		                }
		                
		            });
			} else
				layout.findViewById(R.id.ListItems).setVisibility(View.GONE);
			
			// Loading Spinner
			if (showSpinner) {
				layout.findViewById(R.id.dialogProgress).setVisibility(View.VISIBLE);
 			} else layout.findViewById(R.id.dialogProgress).setVisibility(View.GONE);
			
			// Checkbox
			CheckBox cb = ((CheckBox) layout.findViewById(R.id.checkbox));
			// Reset on every create(), even when no checkbox is shown, so a dialog built without
			// setCheckbox leaves sIsChecked false.
			sIsChecked = checkboxChecked;
			if (checkboxText != null) {
				layout.findViewById(R.id.checkboxLayout).setVisibility(View.VISIBLE);
				((TextView) layout.findViewById(R.id.checkboxMsg)).setText(checkboxText);
				// Set before the listener is attached; sIsChecked already holds this initial
				// value.
				cb.setChecked(checkboxChecked);
				// Attached after setChecked, so the initial value does not trigger it; later
				// toggles write straight to the shared static field.
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						sIsChecked = isChecked;
					}});
			} else cb.setVisibility(View.GONE);

			// Buttons
			if (positiveButtonText != null) {
				// The same pattern repeats for all three buttons: a text makes the button visible,
				// alert picks btn_main, and the Typeface is loaded from assets again for each one.
				if (positiveButtonBackground)
					layout.findViewById(R.id.positiveButton).setBackgroundResource(R.drawable.btn_main);
				((Button) layout.findViewById(R.id.positiveButton)).setText(positiveButtonText);
				((Button) layout.findViewById(R.id.positiveButton)).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sonysketch.ttf"));
				// With no listener the button still shows, but clicking it does nothing and does
				// not close the dialog.
				if (positiveButtonClickListener != null) layout.findViewById(R.id.positiveButton)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						positiveButtonClickListener.onClick(dialog,
								DialogInterface.BUTTON_POSITIVE);
						}});
			} else layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
			if (neutralButtonText != null) {
				if (neutralButtonBackground)
					layout.findViewById(R.id.neutralButton).setBackgroundResource(R.drawable.btn_main);
				((Button) layout.findViewById(R.id.neutralButton)).setText(neutralButtonText);
				((Button) layout.findViewById(R.id.neutralButton)).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sonysketch.ttf"));
				// Clicks report DialogInterface.BUTTON_NEUTRAL so one listener can serve several
				// buttons.
				if (neutralButtonClickListener != null) layout.findViewById(R.id.neutralButton)
						.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						neutralButtonClickListener.onClick(dialog,
								DialogInterface.BUTTON_NEUTRAL);
						}});
			} else layout.findViewById(R.id.neutralButton).setVisibility(View.GONE);
			if (negativeButtonText != null) {
				if (negativeButtonBackground)
					layout.findViewById(R.id.negativeButton).setBackgroundResource(R.drawable.btn_main);
				((Button) layout.findViewById(R.id.negativeButton)).setText(negativeButtonText);
				((Button) layout.findViewById(R.id.negativeButton)).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sonysketch.ttf"));
				// Clicks report DialogInterface.BUTTON_NEGATIVE; as with the others, the listener
				// is read from the Builder at click time.
				if (negativeButtonClickListener != null) layout.findViewById(R.id.negativeButton)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								negativeButtonClickListener.onClick(dialog,
										DialogInterface.BUTTON_NEGATIVE);
								}});
			} else layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
			
			// WebView
			WebView wv = (WebView) layout.findViewById(R.id.WebView);
			if (url != null) {
				wv.setVisibility(View.VISIBLE);
				wv.setBackgroundColor(Color.TRANSPARENT);
				// Only with setWebView(url, true): a link not starting with http is loaded inside
				// this WebView and consumed, while an http or https link returns false and the
				// WebView loads it itself. The parameter url shadows the Builder field here.
				if (overrideLoading) {
					wv.setWebViewClient(new WebViewClient() {
					    @Override
					    public boolean shouldOverrideUrlLoading(WebView view, String url) {
					    	if(!url.startsWith("http")) {
					    		view.loadUrl(url);
					    		return true;
					        }
					        return false;
					    }
					});
				}
				// Example: a value starting with http, or ending in html such as help.html, is
				// loaded as an address, while <b>Hi</b> matches neither and is passed to loadData
				// as text/html.
				if (url.startsWith("http") || url.endsWith("html")) {
					wv.loadUrl(url);
				} else wv.loadData(url, "text/html", null);
			} else wv.setVisibility(View.GONE);

			// Text message
			if (message != null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
				((TextView) layout.findViewById(R.id.message)).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/default.ttf"));
			} else if (contentView != null) {
					((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
					((LinearLayout) layout.findViewById(R.id.content)).addView(contentView,
							new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// Hidden only on request; otherwise the title divider keeps the visibility set in the
			// layout.
			if (hideDiv) layout.findViewById(R.id.title_divider).setVisibility(View.GONE);
			// Called once every section has been configured, so the window shows the fully
			// prepared layout.
			dialog.setContentView(layout);
			return dialog;
		}
		
	}

}
