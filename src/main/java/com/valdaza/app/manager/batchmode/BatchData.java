/*
 * Binds a fragment's ListView to a list of batch-action labels and routes each row's Run button by
 * its label. The label is compared with four localized strings. The Dalvik-cache cleanup label
 * calls scanDalvikCache on the current BatchActivity, and the misc backup, misc restore and
 * nandroid-list labels open a Dialogs dialog. Any other label starts ListBatchItems with the label
 * itself as the batch_desc extra.
 */
package com.valdaza.app.manager.batchmode;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.app.manager.Dialogs;
import com.valdaza.app.manager.R;

import java.util.List;

public class BatchData {
	/**
	 * Static, so each new BatchData replaces it with the latest activity; the adapter keeps its
	 * own reference.
	 */
	private static Activity sActivity;	
	private BatchListAdapter mAdapter;
	/**
	 * Each BatchData has its own Dialogs, used for the misc backup, restore and nandroid dialogs
	 * opened from this list.
	 */
	private Dialogs mDialogs;	
	private ListView mListView;
	
	public BatchData(FragmentActivity act, ViewGroup viewGroup, List<String> batchItems) {
		sActivity = act;
		mDialogs = new Dialogs(act);
		mListView = (ListView) viewGroup.findViewById(R.id.listView);
		mAdapter = new BatchListAdapter(sActivity);

		mListView.setDivider(sActivity.getResources().getDrawable(R.drawable.div));
		mListView.setSelector(R.drawable.home_bg);

		mAdapter.setListItems(batchItems);
		mListView.setAdapter(mAdapter);
	}

	private class BatchListAdapter extends BaseAdapter {
		private Activity mActivity;
		private LayoutInflater mInflater;
		private List<String> items;

		public BatchListAdapter(Activity act) {
			mActivity = act;
			mInflater = LayoutInflater.from(act.getApplicationContext());
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled through the tag, so setBtn replaces the click listener on every
			// bind to match the label now shown.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_batch, null);
				holder = new ViewHolder();
				holder.mBtnRun = (Button) convertView.findViewById(R.id.BTN_RUN_BATCH);
				holder.mBatchDesc = (TextView) convertView.findViewById(R.id.BATCH_MODE_TEXT);
				convertView.setTag(holder);
			}
			else holder = (ViewHolder) convertView.getTag();
			String desc = items.get(position);
			holder.setDesc(desc);
			holder.setBtn(desc);
			return convertView;	
		}

		public void setListItems(List<String> items) {
			this.items = items;
		}
		
		private class ViewHolder {
			private Button mBtnRun;
			private TextView mBatchDesc;

			public void setDesc(String desc) {
				mBatchDesc.setText(desc);
			}

			public void setBtn(final String desc) {
				mBtnRun.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Matching uses the displayed text, so a label must equal its string
						// resource exactly in the current locale; a label that matches none falls
						// through to ListBatchItems.
						if (desc.equals(mActivity.getString(R.string.ba_clean_dalvik)))
							BatchActivity.getBatchActivity().scanDalvikCache();
						else if (desc.equals(mActivity.getString(R.string.qa_misc_backup)))
							mDialogs.createDialog(Dialogs.DIALOG_MISC_BACKUP).show();
						else if (desc.equals(mActivity.getString(R.string.qa_misc_restore)))
							mDialogs.createDialog(Dialogs.DIALOG_MISC_RESTORE).show();
						else if (desc.equals(mActivity.getString(R.string.qa_extract_from_cwr_backup)))
							mDialogs.createDialog(Dialogs.DIALOG_LIST_NANDROIDS).show();
						else {
							Intent i = new Intent(mActivity, ListBatchItems.class);
							i.putExtra("batch_desc", desc);
							mActivity.startActivity(i);
						}
					}
				});
			}
		}
	}
}
