package com.brilavio.captaintortue.fragments.planing;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.model.objects.workshops.Workshop;
import com.brilavio.captaintortue.server.Alerts;
import com.brilavio.captaintortue.server.Async;
import com.brilavio.captaintortue.server.Server;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class create, show and allows you to edit information relative to an event/appointment
 */
public class EventEditFragment extends BaseAnalyticsFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    public static final String STARTS_TAG = "STARTS_TAG";
    public static final String ENDS_TAG = "ENDS_TAG";
    private static String TAG = EventEditFragment.class.getSimpleName();
    // This is the event we get from the server and we are going to send modifications to the server
    private Workshop event;

    // Current activity (shorthand)
    private MainActivity activity;

    // ID event
    private int eventId;
    private int eventType;

    // UI Controls
    private EditText etTitle;
    private EditText etLocation;
    private EditText etComment;
    private RelativeLayout rlStarts;
    private RelativeLayout rlEnds;
    private TextView tvStarts;
    private TextView tvEnds;

    @Override
    public String getScreenName() {
        return "Modification événement";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_event_edit, container, false);

        // Get the ID of the event passed trough arguments
        eventId = getArguments().getInt("id");
        eventType = getArguments().getInt("type");

        // Configure the app
        configureBackButton(view);
        // Controls must be bound before configureEvent fills them. The event must exist before the
        // picker and delete handlers use it.
        configureAllControls(view);
        configureEvent(view);
        configureDatesPickers();
        configureSave(view);
        configureDelete(view);

        return view;
    }

    /**
     * <b>configureBackButton</b><br>
     * Configure back button of the fragment
     *
     * @param view The current view of the fragment. We need this parameter because is the one containing the control
     */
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

    /**
     * <b>configureAllControls</b><br>
     * Configure all controls in the layout
     *
     * @param view The view
     */
    private void configureAllControls(View view) {
        etTitle = (EditText) view.findViewById(R.id.et_event_title);
        etLocation = (EditText) view.findViewById(R.id.et_event_location);
        etComment = (EditText) view.findViewById(R.id.et_event_comment);
        rlStarts = (RelativeLayout) view.findViewById(R.id.rl_event_starts);
        rlEnds = (RelativeLayout) view.findViewById(R.id.rl_event_ends);
        tvStarts = (TextView) view.findViewById(R.id.tv_event_starts_time);
        tvEnds = (TextView) view.findViewById(R.id.tv_event_ends_time);
    }

    /**
     * <b>configureEvent</b><br>
     * Configure all variable relative to choose or create an event
     *
     * @param view The current view of the fragment. We need this parameter because is the one containing the control
     */
    private void configureEvent(View view) {
        // An id of 0 marks a new event. The same test decides create versus update on the server
        // and whether delete is offered.
        if (eventId == 0) {  // If is a new event

            loadDefaultEventInformation();
            ((TextView) view.findViewById(R.id.tv_edit_event_title)).setText(R.string.new_event);
        } else {
            loadExistingEventInformation();
            ((TextView) view.findViewById(R.id.tv_edit_event_title)).setText(R.string.edit_event);
        }

        //Show information on the corresponding views
        etTitle.setText(event.name);
        etLocation.setText(event.location);
        etComment.setText(event.comment);
        configureDates();
    }


    /**
     * <b>configureDates</b><br>
     * Refres all dates on the interface
     */
    private void configureDates() {
        tvStarts.setText(event.getStartsAtWithTime());
        tvEnds.setText(event.getEndsAtWithTime());
    }

    /**
     * <b>loadDefaultEventInformation</b><br>
     * Create a new default event (not real yet)
     */
    private void loadDefaultEventInformation() {
        // Set the event with the parameters sent
        event = new Workshop();
        event.typeId = eventType;

        // Starts now and ends 3 hours later
        Calendar calendar = Calendar.getInstance();
        // The new event starts at the current time, rounded down to the minute by the yyyyMMddHHmm
        // format.
        event.startsAt = DatesHelper.getFormattedDate(calendar.getTime(), "yyyyMMddHHmm");
        // For example, with a DEFAULT_LENGTH of 3, a start of 202403051430 gives an end of
        // 202403051730. The add rolls over days and months as needed.
        calendar.add(Calendar.HOUR, Workshop.DEFAULT_LENGTH);
        event.endsAt = DatesHelper.getFormattedDate(calendar.getTime(), "yyyyMMddHHmm");
    }

    /**
     * <b>loadExistingEventInformation</b><br>
     * Get the current event information from the database
     */
    private void loadExistingEventInformation() {
        // A row with this id must exist. An empty result makes get(0) throw.
        event = Workshop.getList(DbHelper.getById("workshops", eventId)).get(0);
    }

    /**
     * <b>configureDatesPickers</b><br>
     * Configure the callback for the pickers and date selection
     */
    private void configureDatesPickers() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buffers are cleared before a picker opens. onTimeSet then treats a
                // non-empty startsNew as "editing the start" and anything else as "editing the
                // end", so a value left over from an earlier selection would send the time to the
                // wrong field.
                startsNew = "";
                endsNew = "";
                switch (v.getId()) {
                    case R.id.rl_event_starts:
                        showPickers(STARTS_TAG);
                        break;
                    case R.id.rl_event_ends:
                        showPickers(ENDS_TAG);
                        break;
                }
            }
        };

        rlStarts.setOnClickListener(onClickListener);
        rlEnds.setOnClickListener(onClickListener);
    }


    /**
     * <b>showPickers</b><br>
     * Show the dialog to select date and time when and event start or ends
     *
     * @param tag The tag of the dialog (to know if we set the start or the end of the event)
     */
    private void showPickers(String tag) {
        Calendar calendar = Calendar.getInstance();
        if (tag.equals(STARTS_TAG)) {
            // The picker opens on the date currently held by the event, not on today.
            calendar.setTime(event.getStartsAtDate());
        } else {
            calendar.setTime(event.getEndsAtDate());
        }
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), false);
        datePickerDialog.show(activity.getSupportFragmentManager(), tag);
    }

    // We set this properties in the onDateSet to know witch part we are modifying, date or time
    private String startsNew;
    private String endsNew;

    /**
     * <b>onDateSet</b><br>
     * Callback when user select a date
     *
     * @param datePickerDialog The picker selecting a date
     * @param year  The year selected
     * @param month The month selected
     * @param day   The day selected
     */
    @Override
    public void onDateSet(com.fourmob.datetimepicker.date.DatePickerDialog datePickerDialog, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        if (datePickerDialog.getTag().equals(EventEditFragment.STARTS_TAG)) {
            // Builds the date half of a yyyyMMddHHmm string. Month is 0-based in the picker, so
            // 2024, 2, 5 gives "20240305". onTimeSet then appends "1430" to make "202403051430".
            startsNew = String.format("%02d%02d%02d", year, month + 1, day);
            calendar.setTime(event.getStartsAtDate());
        } else {
            endsNew = String.format("%02d%02d%02d", year, month + 1, day);
            calendar.setTime(event.getEndsAtDate());
        }
        // The time picker is preset from the event's current hour and minute, so only the date
        // part has been replaced at this point.
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);
        // The time picker reuses the date picker's tag, so start and end stay separate across the
        // two dialogs.
        timePickerDialog.show(activity.getSupportFragmentManager(), datePickerDialog.getTag());
    }

    /**
     * <b>onTimeSet</b><br>
     * Callback when user select time
     *
     * @param view      The time picker that is setting
     * @param hourOfDay Hour selected
     * @param minute    Minute selected
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // This only works because onDateSet fills exactly one of the two buffers per selection and
        // the click handler clears both before each one.
        if (!TextUtils.isEmpty(startsNew)) {
            // Add time to date
            startsNew = String.format("%s%02d%02d", startsNew, hourOfDay, minute);
            event.startsAt = startsNew;
        } else {
            endsNew = String.format("%s%02d%02d", endsNew, hourOfDay, minute);
            event.endsAt = endsNew;
        }

        // Clear working variables
        startsNew = "";
        endsNew = "";
        // The correction must run before configureDates, so the text views show the adjusted end
        // rather than the one just picked.
        confirmDates();
        configureDates();
    }

    /**
     * <b>confirmDates</b><br>
     * Confirm if the end date is not before the starts date, in that case, set the end date to starts date + 3 hours
     */
    private void confirmDates() {
        // Applies only when the end is strictly before the start. Equal times are kept. The end
        // then becomes start plus Workshop.DEFAULT_LENGTH hours.
        if (event.getEndsAtDate().before(event.getStartsAtDate())) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(event.getStartsAtDate());
            calendar.add(Calendar.HOUR, Workshop.DEFAULT_LENGTH);
            event.endsAt = DatesHelper.getFormattedDate(calendar.getTime(), "yyyyMMddHHmm");
        }
    }

    /**
     * <b>configureSave</b><br>
     * Configure the save button to check, save and update in the server and locally
     *
     * @param view The view
     */
    private void configureSave(View view) {
        Button btnSave = (Button) view.findViewById(R.id.btn_event_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceHelper.closeKeyboard(activity);
                // When the title is empty, nothing is copied into the event and nothing is sent.
                if (checkMandatoryFields()) {
                    // Save the information entered in our event object
                    saveToEventObject();

                    final ProgressDialog progressDialog = Alerts.loadingDialog(activity);
                    progressDialog.show();
                    saveOnServer(progressDialog, new Server.SaveEventsFinished() {
                        @Override
                        public void saveEventsFinished(Workshop event) {
                            // From here on, the device copy is written from the object the server
                            // callback supplies, not from the one edited on screen.
                            EventEditFragment.this.event = event;
                            // The local save starts only from the server callback, so nothing is
                            // written on the device unless that callback fires.
                            saveOnDevice(progressDialog);
                        }
                    });
                }
            }
        });
    }

    /**
     * <b>checkMandatoryFields</b><br>
     * @return If all mandatory fields are correctly complete
     */
    private boolean checkMandatoryFields() {
        boolean isValid = true;
        if (TextUtils.isEmpty(etTitle.getText().toString())) {
            Alerts.showError(activity, getString(R.string.title_is_mandatory));
            isValid = false;
        }
        return isValid;
    }

    /**
     * <b>saveToEventObject</b><br>
     * Save all changes in the user interface to an event object
     */
    private void saveToEventObject() {
        event.name = etTitle.getText().toString();
        event.location = etLocation.getText().toString();
        event.comment = etComment.getText().toString();
    }

    /**
     * <b>saveOnServer</b><br>
     * Save the event on the server
     *
     * @param progressDialog  The dialog which is processing this operation
     * @param saveEventsFinished The callback when saving is finished
     */
    private void saveOnServer(ProgressDialog progressDialog, Server.SaveEventsFinished saveEventsFinished) {
        // The create-or-update choice follows the id the screen was opened with, not event.id.
        if (eventId == 0) {
            // Create a new event
            Server.saveNewEvent(activity, event, progressDialog, saveEventsFinished);
        } else {
            // Modify an existing event
            Server.saveExistingEvent(activity, event, progressDialog, saveEventsFinished);
        }


    }

    /**
     * <b>saveOnDevice</b><br>
     * Save the event on the device in the internal sqlite an on the native calendar
     *
     * @param progressDialog The progress dialog during the operation
     */
    private void saveOnDevice(final ProgressDialog progressDialog) {
        new Async<Void, Boolean>(activity, progressDialog) {
            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                // The calendar is written first, so a localId assigned by the insert is already on
                // the event when its values go to the local database.
                saveToLocalCalendar();
                saveToLocalDatabase();
                return true;
            }

            @Override
            protected void operationCompleted(Boolean result) {
                progressDialog.hide();
                progressDialog.dismiss();
                if (result) {
                    activity.onBackPressed();
                }
            }
        }.execute();

    }

    /**
     * <b>saveToLocalCalendar</b><br>
     * Save the current event to the local calendar
     */
    private void saveToLocalCalendar() {
        ContentResolver cr = activity.getContentResolver();
        ContentValues values = new ContentValues();
        Calendar calendar = Calendar.getInstance();
        // DTSTART and DTEND are epoch milliseconds from the parsed start and end. The device's
        // default time zone is stored alongside them.
        calendar.setTime(event.getStartsAtDate());
        values.put(CalendarContract.Events.DTSTART, calendar.getTimeInMillis());
        calendar.setTime(event.getEndsAtDate());
        values.put(CalendarContract.Events.DTEND, calendar.getTimeInMillis());
        values.put(CalendarContract.Events.TITLE, event.name);
        values.put(CalendarContract.Events.DESCRIPTION, event.comment);
        values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        if (event.localId == 0) {
            // Save the event and keep the new ID in the event object
            Uri eventSaved = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            // The insert returns a URI whose last path segment is the new row's ID. A localId of 0
            // means the event has never been put in the native calendar.
            event.localId = Long.parseLong(eventSaved.getLastPathSegment());
        } else {
            // The update is limited to the single row whose _ID matches localId.
            cr.update(CalendarContract.Events.CONTENT_URI, values, CalendarContract.Events._ID + " = " + event.localId, null);
        }
    }

    /**
     * <b>saveToLocalDatabase</b><br>
     * Save the current event on the local database
     */
    private void saveToLocalDatabase() {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        // An id of 0 means there is no local row yet, so insert. Otherwise the row is updated in
        // place by _id.
        if (event.id == 0) {
            // Save new event
            db.insertWithOnConflict("workshops", null, Workshop.getContentValues(event), SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // Update exsting event
            db.updateWithOnConflict("workshops", Workshop.getContentValues(event), "_id = " + event.id, null, SQLiteDatabase.CONFLICT_REPLACE);
        }

    }


    /**
     * <b>configureDelete</b><br>
     * Configure the delete button to delete information
     *
     * @param view The view
     */
    private void configureDelete(View view) {
        LinearLayout llDeleteContainer = (LinearLayout) view.findViewById(R.id.ll_delete_container);
        // Only existing events can be deleted. For a new one, the whole container is hidden.
        if (eventId != 0) {
            llDeleteContainer.setVisibility(View.VISIBLE);
            Button btnDelete = (Button) view.findViewById(R.id.btn_event_delete);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceHelper.closeKeyboard(activity);
                    CommonHelper.showConfirmationDialog(activity, String.format(getResources().getString(R.string.delete_confirmation), event.getName()), new CommonHelper.ConfirmationListener() {
                        @Override
                        public void onPositivePressed() {
                            final ProgressDialog dialog = Alerts.loadingDialog(activity);
                            dialog.show();
                            deleteFromServer(dialog, new Server.DeleteEventFinished() {
                                @Override
                                public void deleteEventFinished() {
                                    // The device copies are removed only after the server delete
                                    // reports completion.
                                    deleteEventFromDevice(dialog);
                                }
                            });
                        }

                        @Override
                        public void onNegativePressed() {

                        }
                    });
                }
            });
        } else {
            llDeleteContainer.setVisibility(View.GONE);
        }
    }

    /**
     * <b>deleteEventFromDevice</b><br>
     * Delete the event from the internal SQLite an the native calendar
     *
     * @param dialog The dialog showing that something is happening during the delete operations
     */
    private void deleteEventFromDevice(final ProgressDialog dialog) {
        new Async<Void, Boolean>(activity, dialog) {
            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                deleteFromLocalCalendar();
                deleteFromLocalDatabase();
                return true;
            }

            @Override
            protected void operationCompleted(Boolean result) {
                // Navigation happens whether or not the local delete succeeded, since result is
                // not checked.
                activity.goBackToPlanningFragment();
                CommonHelper.closeDialog(dialog);
            }
        }.execute();
    }

    /**
     * <b>deleteFromServer</b><br>
     * Delete the current event from the server
     *
     * @param progressDialog The progress dialog during the operation
     * @param listener       The callback to let know the caller that operation has finished
     */
    private void deleteFromServer(ProgressDialog progressDialog, Server.DeleteEventFinished listener) {
        Server.deleteEvent(activity, event, progressDialog, listener);
    }

    /**
     * <b>deleteFromLocalCalendar</b><br>
     * Delete the event on the native calendar
     */
    private void deleteFromLocalCalendar() {
        // Events that never reached the native calendar (localId 0) are skipped here.
        if (event.localId != 0) {
            ContentResolver cr = activity.getContentResolver();
            cr.delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID + " = " + event.localId, null);
        }
    }

    /**
     * <b>deleteFromLocalDatabase</b><br>
     * Delete from the internal SQLite
     */
    private void deleteFromLocalDatabase() {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        db.delete("workshops", "_id = " + event.id, null);
    }
}
