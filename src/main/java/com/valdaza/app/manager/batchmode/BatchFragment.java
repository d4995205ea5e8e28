/*
 * Shows one page of batch actions: the pager position stored in the fragment arguments picks a
 * fixed list of labels, which BatchData then binds to the inflated ListView. Positions 0 to 7 each
 * have a list, and any other position gives null. Because the position is kept in the arguments
 * and not in a field, a fragment recreated by the framework rebuilds the same page.
 */
package com.valdaza.app.manager.batchmode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.app.manager.R;

import java.util.ArrayList;
import java.util.List;

public final class BatchFragment extends Fragment {

	/**
	 * Called by BatchActivity's pager adapter with the page index; only that index is stored.
	 */
	public static BatchFragment newInstance(int position) {
		final BatchFragment fragment = new BatchFragment();
		final Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; BatchData finds the listView inside this layout.
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.listview_main, null);
		int position = getArguments().getInt("position");
		List<String> batchItems = getBatchItems(getActivity().getApplicationContext(), position);
		// The BatchData object is not kept, since the ListView holds its adapter and the adapter's
		// listeners reach the activity.
		new BatchData(getActivity(), view, batchItems);
		return view;
	}
	
	/**
	 * Row order in each case is the order on screen. Some labels also serve as dispatch keys in
	 * BatchData: ba_clean_dalvik in case 6 starts the Dalvik-cache scan, qa_misc_backup in case 0
	 * opens a dialog, and so do qa_misc_restore and qa_extract_from_cwr_backup in case 1; the
	 * remaining labels open ListBatchItems.
	 */
	private List<String> getBatchItems(Context context, int currentTab) {
		List<String> batchItems = new ArrayList<String>();
		switch (currentTab) {
		case 0:
			batchItems.add(context.getString(R.string.ba_backup_user));
			batchItems.add(context.getString(R.string.ba_backup_system));
			batchItems.add(context.getString(R.string.ba_backup_all));
			batchItems.add(context.getString(R.string.ba_backup_new_data));
			batchItems.add(context.getString(R.string.ba_backup_new_ver));
			batchItems.add(context.getString(R.string.ba_backup_new_apps));
			batchItems.add(context.getString(R.string.qa_misc_backup));
			break;
		case 1:
			batchItems.add(context.getString(R.string.ba_restore_missing));
			batchItems.add(context.getString(R.string.ba_restore_system_data));
			batchItems.add(context.getString(R.string.ba_restore_new_ver));
			batchItems.add(context.getString(R.string.ba_restore_all));
			batchItems.add(context.getString(R.string.qa_misc_restore));
			batchItems.add(context.getString(R.string.qa_extract_from_cwr_backup));
			break;
		case 2:
			batchItems.add(context.getString(R.string.ba_uninstall_user));
			batchItems.add(context.getString(R.string.ba_uninstall_backups));
			batchItems.add(context.getString(R.string.ba_uninstall_non_backups));
			batchItems.add(context.getString(R.string.ba_uninstall_system));
			break;
		case 3:
			batchItems.add(context.getString(R.string.ba_delete_uninstalled));
			batchItems.add(context.getString(R.string.ba_delete_system));
			batchItems.add(context.getString(R.string.ba_delete_user));
			batchItems.add(context.getString(R.string.ba_delete_all));
			break;
		case 4:
			batchItems.add(context.getString(R.string.ba_move_to_sd));
			batchItems.add(context.getString(R.string.ba_move_to_phone));
			break;
		case 5:
			batchItems.add(context.getString(R.string.ba_freeze_user));
			batchItems.add(context.getString(R.string.ba_freeze_system));
			batchItems.add(context.getString(R.string.ba_unfreeze_user));
			batchItems.add(context.getString(R.string.ba_unfreeze_system));
			break;
		case 6:
			batchItems.add(context.getString(R.string.ba_wipe_user));
			batchItems.add(context.getString(R.string.ba_wipe_system));
			batchItems.add(context.getString(R.string.ba_wipe_all));
			batchItems.add(context.getString(R.string.ba_clean_dalvik));
			break;
		case 7:
			batchItems.add(context.getString(R.string.ba_link_user));
			batchItems.add(context.getString(R.string.ba_link_system));
			batchItems.add(context.getString(R.string.ba_backup_link));
			batchItems.add(context.getString(R.string.ba_remove_link));
			batchItems.add(context.getString(R.string.ba_auto_update));
			batchItems.add(context.getString(R.string.ba_remove_auto_update));
			break;
		// Any position outside 0 to 7 returns null instead of a list.
		default:
			batchItems = null;
			break;
		}
		return batchItems;
	}
}
