/*
 * Lists the lookbooks stored in the local database in a grid whose item height is derived from the
 * screen width. Tapping an item reads its external PDF URL. When Server.fileExist reports the file
 * absent, the user confirms before the download. Otherwise it goes straight on. Both paths call
 * Server.downloadPdf, which hands the resulting file to the activity's PDF viewer or shows a
 * server error toast when the download is cancelled.
 */
package com.brilavio.captaintortue.fragments.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.adapters.LookbooksAdapter;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.server.Server;

import java.io.File;

public class LookbooksListFragment extends BaseAnalyticsFragment {

	private static String TAG = LookbooksListFragment.class.getSimpleName();
	private MainActivity activity;

	@Override
	public String getScreenName() {
		return "Lookbooks - liste";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		activity = (MainActivity) getActivity();
		
		View view = inflater.inflate(R.layout.fragment_lookbooks_list, container, false);

		configureBackButton(view);
		configureLookbooks(view);
		
		return view;
	}

	private void configureBackButton(View view) {
		Button btnBack = (Button) view.findViewById(R.id.btn_back);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
				DeviceHelper.closeKeyboard(activity);
			}
		});
	}

	private void configureLookbooks(View view) {
		final GridView gvLookbooks = (GridView) view.findViewById(R.id.gv_lookbooks);
		// Height from half the screen width divided by the image ratio, e.g. a width of 1080 px
		// and a ratio of 1.5 gives 540 / 1.5 = 360 px.
		int lookbookHeight = (int) ((DeviceHelper.getWidthPixels() / 2) / Constants.LOOKBOOK_IMAGE_RATIO);
		
		gvLookbooks.setAdapter(new LookbooksAdapter(activity, DbHelper.getLookbooks(), lookbookHeight));
		
		gvLookbooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is looked up from the grid's current adapter at tap time by its
				// position.
				final String pdfUrl = ((LookbooksAdapter) gvLookbooks.getAdapter()).getItemByPosition(position).externalUrl;
				
				// Confirmation is only asked when the file is reported absent, since that case
				// triggers a download; an existing file is opened through the same call without
				// asking.
				if(!Server.fileExist(pdfUrl)) {
					showConfirmDialog(pdfUrl);
				} else {
					tryToOpenOrDownloadFile(pdfUrl);
				}
				
				
			}
		});
	}

	private void showConfirmDialog(final String pdfUrl) {
		CommonHelper.showConfirmationDialog(activity, getResources().getString(R.string.lookbooks_confirm_message), new CommonHelper.ConfirmationListener() {
			
			@Override
			public void onPositivePressed() {
				tryToOpenOrDownloadFile(pdfUrl);
			}
			
			@Override
			public void onNegativePressed() {
				//DO NOTHING
			}
		});
		
	}

	private void tryToOpenOrDownloadFile(String pdfUrl)
	{
		// Both the open and the download case go through downloadPdf; success opens the returned
		// file, and cancellation shows the server error message.
		Server.downloadPdf(activity, pdfUrl, new Server.FileDownloaded()
		{
			@Override
			public void fileDownloaded(String fileUrl, File file)
			{
				activity.openPdf(file);      
			}

			@Override
			public void fileCancelled(String fileUrl)
			{
    			Toast.makeText(activity, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
