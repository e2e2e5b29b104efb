/*
 * Lets the user create a workshop or edit an existing one. The "id" argument picks the mode: zero
 * builds a new workshop, and any other value loads that row from the local "workshops" table and
 * locks every field except the dates. The date and time pickers write workshop.startsAt in
 * yyyyMMddHHmm form and recompute endsAt. Save copies the form into the workshop, sends it to the
 * server by one of three paths, stores the returned workshop locally and goes back. Delete removes
 * the workshop on the server first and then locally. The shared state is the workshop, the chosen
 * hostess in customer, and startsNew, which carries the picked date from the date callback to the
 * time callback.
 */
package com.brilavio.captaintortue.fragments.planing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.model.objects.contacts.Customer;
import com.brilavio.captaintortue.model.objects.workshops.Season;
import com.brilavio.captaintortue.model.objects.workshops.Workshop;
import com.brilavio.captaintortue.server.Alerts;
import com.brilavio.captaintortue.server.Server;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WorkshopEditFragment extends BaseAnalyticsFragment implements DatePickerDialog.OnDateSetListener,TimePickerDialog.OnTimeSetListener {
	
	private static String TAG = WorkshopEditFragment.class.getSimpleName();
	/**
	 * Tag for the date picker dialog; the time picker reuses it through the date picker's
	 * getTag().
	 */
	public final static String STARTS_TAG = "STARTS_TAG";
	private MainActivity activity;
	private Workshop workshop;
	/**
	 * Taken from the "id" argument; Bundle.getInt returns 0 for a missing key, which selects the
	 * new-workshop mode.
	 */
	private int eventId;
	
	private EditText etLocation;
	private EditText etComment;
	private RelativeLayout rlStarts;
	private RelativeLayout rlEnds;
	private TextView tvStarts;
	private TextView tvEnds;
	private Button btnSave;
	/**
	 * Built in two steps: onDateSet writes yyyyMMdd and onTimeSet appends HHmm. It is empty at
	 * every other time, and onTimeSet only changes the start when it is non-empty.
	 */
	private String startsNew;
	private TextView tvHostessName;
	private LinearLayout llHostess;
	/**
	 * Hostess chosen for the workshop; null until one is picked or found.
	 */
	private Customer customer;
	private Switch swEmails;
	private Button btnDelete;
	private LinearLayout llDeleteContainer;
	private Dialog dlgHostess;


	/**
	 * Start and end days before editing, with the time stripped. They are set only for existing
	 * workshops and are read by checkDateChanged.
	 */
	private Date beforeEditingStart, beforeEditingFinish;

	@Override
	public String getScreenName() {
		return "Ateliers - modification";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		activity = ((MainActivity)getActivity());

		View root = inflater.inflate(R.layout.fragment_workshop_edit, container, false);
		eventId = getArguments().getInt("id");
		// The order matters: configureAllControls must bind the views before configureWorkshop
		// fills them. configureWorkshop must assign workshop before configureEmails and
		// configureDelete read it.
		configureBackButton(root);
		configureAllControls(root);
		configureWorkshop(root);
		configureDatesPickers();
		configureEmails();
		configureSave();
		configureDelete();
		return root;
	}

	private void configureBackButton(View root) {
		Button btnBack = (Button)root.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
				DeviceHelper.closeKeyboard(activity);
			}
		});
	}

	private void configureAllControls(View root) {
		etLocation = (EditText)root.findViewById(R.id.et_workshop_location);
		etComment = (EditText)root.findViewById(R.id.et_workshop_comment);
		rlStarts = (RelativeLayout)root.findViewById(R.id.rl_workshop_starts);
		rlEnds = (RelativeLayout)root.findViewById(R.id.rl_workshop_ends);
		tvStarts = (TextView)root.findViewById(R.id.tv_workshop_starts_time);
		tvEnds = (TextView)root.findViewById(R.id.tv_workshop_ends_time);
		tvHostessName = (TextView)root.findViewById(R.id.tv_workshop_hostess_name);
		llHostess = (LinearLayout)root.findViewById(R.id.ll_workshop_hostess);
		swEmails = (Switch)root.findViewById(R.id.sw_email);
		btnSave = (Button)root.findViewById(R.id.btn_workshop_save);
		btnDelete = (Button)root.findViewById(R.id.btn_workshop_delete);
		llDeleteContainer = (LinearLayout)root.findViewById(R.id.ll_delete_container);
	}

	private void configureWorkshop(View root) {
		// A new workshop shows no stored dates, and its location is filled only when a hostess id
		// was passed. An existing one shows its stored location and dates.
		if(eventId == 0){
			loadDefaultWorkshopInformation();
			((TextView)root.findViewById(R.id.tv_edit_workshop_title)).setText(R.string.new_workshop);
		}else{
			disableToChangeExistingWorkshop(root);
			loadExistingWorkshopInformation();
			((TextView)root.findViewById(R.id.tv_edit_workshop_title)).setText(R.string.edit_workshop);
			etLocation.setText(workshop.location);
			configureDates();
		}
		// Runs in both branches because workshop is assigned in each of them.
		etComment.setText(workshop.comment);
		configureHostes();
	}

	private void disableToChangeExistingWorkshop(View root) {
		// Overlay that swallows taps on the locked fields of an existing workshop and shows a
		// toast saying only the dates can be changed.
		final LinearLayout llDisableScreen = (LinearLayout)root.findViewById(R.id.ll_disable_screen);
		llDisableScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(activity, R.string.can_modify_only_dates, Toast.LENGTH_SHORT).show();
			}
		});
		final LinearLayout llMainContentContainer = (LinearLayout)root.findViewById(R.id.main_content_container);
		ViewTreeObserver vto = llMainContentContainer.getViewTreeObserver();
		// The overlay takes the content container's layout params after the first layout pass. The
		// listener then removes itself, so this runs once.
		vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				llDisableScreen.setLayoutParams(llMainContentContainer.getLayoutParams());
				llMainContentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	private void configureDates() {
		tvStarts.setText(workshop.getStartsAtWithTime());
		tvEnds.setText(workshop.getEndsAtWithTime());
	}

	private void configureHostes() {
		updateHostesName();
		llHostess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceHelper.closeKeyboard(activity);
				selectHostes();
			}
		});
	}

	private void updateLocation() {
		// Replaces whatever location was typed with the hostess's full address each time a hostess
		// is applied.
		if(customer != null)
			etLocation.setText(customer.getFullAddress());
	}

	private void updateHostesName() {
		if(customer != null)
			tvHostessName.setText(customer.getFullName());
	}

	private void selectHostes() {
		// names[i] is the name of hostessList.get(i), so the clicked position maps straight back
		// to the customer.
		final ArrayList<Customer> hostessList = Customer.getList(DbHelper.getHostesWithClientsAsHostes());
		
		String[] names = new String[hostessList.size()];
		for(int i=0; i<hostessList.size(); i++){
			names[i] = hostessList.get(i).getFullName();
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		View convertView = activity.getLayoutInflater().inflate(R.layout.dlg_list, null);
		alertDialog.setView(convertView);
		alertDialog.setTitle(getString(R.string.hostess));
		
		ListView lv = (ListView) convertView.findViewById(R.id.lv_dlg);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				applyHostes(hostessList.get(position));
				closeDialog();
			}
		});
		
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeDialog();
			}
		});
		// The reference is kept so that closeDialog can close the dialog from the item click as
		// well as from Cancel.
		dlgHostess = alertDialog.show();
	}
	
	private void closeDialog(){
		if(dlgHostess != null && dlgHostess.isShowing()){
			dlgHostess.cancel();
			dlgHostess.dismiss();
		}
	}

	private void applyHostes(Customer customer) {
		this.customer = customer;
		updateHostesName();
		updateLocation();
	}

	private void loadDefaultWorkshopInformation() {
		workshop = new Workshop();
		workshop.typeId = Workshop.TYPE_CTG;
		workshop.status = Workshop.STATUS_ACTUAL;
		workshop.setEmailConfirmation(true);
		int customerId = getArguments().getInt("hostess_id");
		if(customerId != 0){
			// Preselects the hostess passed as "hostess_id"; the id is expected to match a stored
			// customer row.
			this.customer = Customer.getList(DbHelper.getById("customers", customerId)).get(0);
			updateLocation();
		}else{
			this.customer = null;
		}
	}

	private void loadExistingWorkshopInformation() {
		workshop = Workshop.getList(DbHelper.getById("workshops", eventId)).get(0);
		// Snapshot taken before any picker runs, so later edits can be compared with the stored
		// days.
		beforeEditingStart = workshop.getStartsAtDateWithoutTime();
		beforeEditingFinish = workshop.getEndsAtDateWithoutTime();
		// Looks the hostess up by code_client. Any exception, such as an empty result, leaves
		// customer null and the hostess name untouched.
		try{
			customer = Customer.getList(DbHelper.getByParameter("customers", "code_client", workshop.customerCuno)).get(0);	
		}catch(Exception e){
			customer = null;
		}
	}
	
	private void configureDatesPickers() {
		// Only the start row opens the pickers; the end is derived from the start in confirmDates.
		rlStarts.setOnClickListener(getClickListenerForDate());
	}

	private View.OnClickListener getClickListenerForDate() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any leftover date so that only this pick's onDateSet can fill startsNew.
				startsNew = "";
				showPickers();
			}
		};
	}
	
	private Boolean isEmptyStartDate(){
		return tvStarts.getText().toString().equals("");
	}
	
	private void showDateErrorMessage(){
		Alerts.showError(activity, getString(R.string.workshop_error_message_start_date_is_empty));
	}
	
	private void showPickers(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(workshop.getStartsAtDate());
		// Opens the picker on the current start day. Calendar months start at 0, and onDateSet
		// adds 1 when it formats them.
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
		datePickerDialog.show(activity.getSupportFragmentManager(), STARTS_TAG);
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Pads each part to two digits: month index 2 becomes "03" and day 5 becomes "05", giving
		// yyyyMMdd.
		startsNew = String.format("%02d%02d%02d", year, monthOfYear+1, dayOfMonth);
		calendar.setTime(workshop.getStartsAtDate());
		// The time picker opens on the current start's hour and minute, and its callback lands in
		// onTimeSet.
		TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);
		timePickerDialog.show(activity.getSupportFragmentManager(), datePickerDialog.getTag());
	}

	@Override
	public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
		if(!TextUtils.isEmpty(startsNew)){
			// Appends HHmm, so 9:05 adds "0905", completing the yyyyMMddHHmm form that
			// confirmDates also uses for endsAt.
			startsNew = String.format("%s%02d%02d", startsNew, hourOfDay, minute);
			workshop.startsAt = startsNew;
		}
		// confirmDates runs while startsNew is still set, so a newly picked start always resets
		// the end. startsNew is cleared only afterwards.
		confirmDates();
		configureDates();
		startsNew = "";
	}
	
	private void confirmDates() {
		// The end is recomputed when it falls before the start or when a start was just picked. It
		// becomes the start plus DEFAULT_LENGTH hours, and Calendar rolls it into the next day if
		// needed.
		if(workshop.getEndsAtDate().before(workshop.getStartsAtDate()) || !TextUtils.isEmpty(startsNew)){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(workshop.getStartsAtDate());
			calendar.add(Calendar.HOUR, Workshop.DEFAULT_LENGTH);
			workshop.endsAt = DatesHelper.getFormattedDate(calendar.getTime(), "yyyyMMddHHmm");
		}
	}

	private void configureEmails() {
		swEmails.setChecked(workshop.getEmailConfirmation());
	}

	private void configureSave() {
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceHelper.closeKeyboard(activity);
				// The start date is checked first, then the hostess; nothing is saved unless both
				// checks pass.
				if(isEmptyStartDate()){
					showDateErrorMessage();
				}else if(validateHostes()){
					applyEnteredData();
					saveToServer();
				}else{
					Alerts.showError(activity, getString(R.string.hostes_are_required));
				}
			}
		});

	}

	private boolean validateHostes() {
		// Existing workshops pass without a hostess; a new one needs one chosen.
		return (workshop.id != 0) ? true : customer != null;
	}

	private void applyEnteredData() {
		workshop.location = etLocation.getText().toString();
		workshop.setEmailConfirmation(swEmails.isChecked());
		// With no hostess the customer code is stored as an empty string.
		workshop.customerCuno = (customer != null) ? customer.codeClient : "";
		workshop.comment = etComment.getText().toString();
	}
	
	private void saveToServer() {
		final ProgressDialog progressDialog = Alerts.loadingDialog(activity);
		// Three paths: a new workshop is created; a workshop whose start or end day changed is
		// deleted on the server and created again; a workshop with only a time change is updated
		// in place.
		if(workshop.id == 0)
			Server.saveNewWorkshop(activity, workshop, progressDialog, new Server.SaveNewWorkshopFinished() {
				@Override
				public void saveNewWorkshopFinished(Workshop result) {
					saveToLocalDatabase(result);
					finishSaving(progressDialog);

					// Reports the creation to MainApplication with the login stored in
					// preferences.
					MainApplication.instance().onCreateWorkshop(PreferenceHelper.getFromPref("PREF_LOGIN"));
				}
			});
		else if(checkDateChanged())
		{
			// A date change is saved by deleting the server copy and creating it again
			Workshop workshopFromDatabase = Workshop.getList(DbHelper.getById("workshops", workshop.id)).get(0);
			if(workshopFromDatabase != null) {
				Server.deleteWorkshop(activity, workshopFromDatabase, progressDialog, new Server.DeleteWorkshopFinished() {
					@Override
					public void deleteWorkshopFinished(Boolean result) {
						// The save is started from inside the delete callback, so the new copy is
						// sent only after the delete has reported back.
						Server.saveExistingWorkshopAfterDateChanges(activity, workshop, progressDialog, new Server.SaveExistingWorkshopFinished() {
							@Override
							public void saveExistingWorkshopFinished(Workshop result) {
								saveToLocalDatabase(result);
								finishSaving(progressDialog);

								MainApplication.instance().onEditWorkshop(PreferenceHelper.getFromPref("PREF_LOGIN"));
							}
						});
					}
				});
			}
		}
		else
			Server.saveExistingWorkshopAfterTimeChanges(activity, workshop, progressDialog, new Server.SaveExistingWorkshopFinished() {
				@Override
				public void saveExistingWorkshopFinished(Workshop result) {
					saveToLocalDatabase(result);
					finishSaving(progressDialog);

					MainApplication.instance().onEditWorkshop(PreferenceHelper.getFromPref("PREF_LOGIN"));
				}
			});
	}

	private void finishSaving(ProgressDialog progressDialog) {
		// Dismisses the progress dialog before leaving the screen.
		progressDialog.dismiss();
		activity.onBackPressed();
	}

	private boolean checkDateChanged() {
		// Compares days only: moving a start from 10:00 to 14:00 on the same day returns false.
		// Moving either the start or the end to another day returns true.
		Date dateFinishWorkshop = workshop.getEndsAtDateWithoutTime();
		Date dateStartWorkshop = workshop.getStartsAtDateWithoutTime();

		return (!TextUtils.equals(DatesHelper.getFormattedDate(dateFinishWorkshop, "yyyyMMdd"),DatesHelper.getFormattedDate(beforeEditingFinish, "yyyyMMdd")) ||
				!TextUtils.equals(DatesHelper.getFormattedDate(dateStartWorkshop, "yyyyMMdd"), DatesHelper.getFormattedDate(beforeEditingStart, "yyyyMMdd")));
	}

	private void saveToLocalDatabase(Workshop workshop) {
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		if(workshop.id == 0){
			// Uses the id of the workshop returned by the server: 0 means insert, and any other
			// value updates the row with that _id.
			db.insertWithOnConflict("workshops", null, Workshop.getContentValues(workshop), SQLiteDatabase.CONFLICT_REPLACE);
		}else{
			db.updateWithOnConflict("workshops", Workshop.getContentValues(workshop), "_id = " + workshop.id, null, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	private void configureDelete() {
		// A new workshop has nothing to delete, so the delete section is hidden.
		if(workshop.id == 0)
			llDeleteContainer.setVisibility(View.GONE);
		else
		{
			llDeleteContainer.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DeviceHelper.closeKeyboard(activity);
					// The confirmation text is a format string that receives the workshop name.
					String sureQuestion = String.format(getResources().getString(R.string.delete_confirmation), workshop.getName());
					CommonHelper.showConfirmationDialog(activity, sureQuestion, new CommonHelper.ConfirmationListener() {

						@Override
						public void onPositivePressed() {
							deleteFromServer();
						}
						@Override
						public void onNegativePressed() {}
					});
				}
			});
		}
	}

	private void deleteFromServer() {
		// Sends the copy stored locally rather than the edited fields in memory.
		Workshop workshopFromDatabase = Workshop.getList(DbHelper.getById("workshops", workshop.id)).get(0);
		if(workshopFromDatabase != null) {
			final ProgressDialog progressDialog = Alerts.loadingDialog(activity);
			Server.deleteWorkshop(activity, workshopFromDatabase, progressDialog, new Server.DeleteWorkshopFinished() {
				@Override
				public void deleteWorkshopFinished(Boolean result) {
					// The local row is removed only after the server callback, then the screen
					// returns to the planning fragment.
					deleteFromLocalDatabase();
					activity.goBackToPlanningFragment();
					progressDialog.dismiss();

					MainApplication.instance().onDeleteWorkshop(PreferenceHelper.getFromPref("PREF_LOGIN"));
				}
			});
		}
	}
	
	private void deleteFromLocalDatabase(){
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		// Removes the row matching the workshop id this screen was opened with.
		db.delete("workshops", "_id = " + workshop.id, null);
	}

	private String getSeason() {
		// Takes the season code of the first season row returned for the workshop's start date.
		return Season.getList(DbHelper.getSeason(workshop.getStartsAtDate())).get(0).seasonCode;
	}
}
