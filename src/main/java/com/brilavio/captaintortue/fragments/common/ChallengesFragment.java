/*
 * Shows progress toward the current season's workshop challenge. It displays the stored target, a
 * target pro-rated to today, workshops done and planned, last season's finished count and two
 * percentage pie charts. onCreateView binds the views and wires the buttons, then calls
 * updateAllContent. That method loads both challenges, the week weighting and the done and planned
 * counts from the database once, then fills the texts and pies. The edit dialog writes a new
 * target to the database, refreshes the display and uploads the challenge to the server.
 */
package com.brilavio.captaintortue.fragments.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.CommonHelper.SeasonType;
import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.model.objects.common.Challenge;
import com.brilavio.captaintortue.model.objects.workshops.Season;
import com.brilavio.captaintortue.server.Server;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ChallengesFragment extends BaseAnalyticsFragment {

	private static String TAG = ChallengesFragment.class.getSimpleName();
	private MainActivity activity;
	private Dialog dlgNumber;
	private TextView tvYearContent, tvDayContent, tvNbWorkshopsInSeason, tvNbWorkshopsFromToday, tvNbWorkshopsAchieved, tvNbWorkshopsPlanned, tvNbWorkshopsPreviousSeason, tvTarget, tvFirstOpen;
	private PieGraph pgYear, pgDay;
	private ScrollView svChartsContainer;
	private Challenge challenge, challengePrevious;
	/**
	 * Filled together with seasonWeeksModificator by calculateSeasonWeeksModificator, so they are
	 * only refreshed when that method runs.
	 */
	private int workshopsDone, workshopsPlanned;
	/**
	 * Zero means not yet computed; a stored weight of zero therefore makes every refresh recompute
	 * it and the counts.
	 */
	private double seasonWeeksModificator;

	@Override
	public String getScreenName() {
		return "Challenges";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Called so the base class reports the screen view; the view it returns is ignored in
		// favour of the inflated layout.
		super.onCreateView(inflater, container, savedInstanceState);
		activity = (MainActivity) getActivity();
		
		View view = inflater.inflate(R.layout.fragment_challenges, container, false);

		configureAllControls(view);
		configureBackButton(view);
		configureEdit(view);
		// Must run after configureAllControls because it writes into the views bound there, and it
		// loads the challenge that openEdit later reads.
		updateAllContent();

		return view;
	}

	private void configureAllControls(View view) {
		tvYearContent = (TextView) view.findViewById(R.id.tv_year_content);
		tvDayContent = (TextView) view.findViewById(R.id.tv_day_content);
		pgYear = (PieGraph) view.findViewById(R.id.pg_year);
		pgDay = (PieGraph) view.findViewById(R.id.pg_day);

		tvNbWorkshopsInSeason = (TextView) view.findViewById(R.id.tv_challenges_workshops_in_season);
		tvNbWorkshopsFromToday = (TextView) view.findViewById(R.id.tv_challenges_workshops_from_today);
		tvNbWorkshopsAchieved = (TextView) view.findViewById(R.id.tv_challenges_workshops_achieved);
		tvNbWorkshopsPlanned = (TextView) view.findViewById(R.id.tv_challenges_workshops_planned);
		tvNbWorkshopsPreviousSeason = (TextView) view.findViewById(R.id.tv_challenges_workshops_previous_season);
		tvTarget = (TextView) view.findViewById(R.id.tv_challenges_target);
		svChartsContainer = (ScrollView) view.findViewById(R.id.sv_challenges_charts_container);
		tvFirstOpen = (TextView) view.findViewById(R.id.tv_challenges_first_open);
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

	private void configureEdit(View view) {
		Button btnEdit = (Button) view.findViewById(R.id.btn_challenges_edit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEdit();
			}
		});
	}

	private void openEdit() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		View convertView = inflater.inflate(R.layout.dlg_number_pick, null);
		alertDialog.setView(convertView);
		alertDialog.setTitle(activity.getString(R.string.challenge_select));

		final NumberPicker np = (NumberPicker) convertView.findViewById(R.id.np_picker);
		np.setMinValue(0);
		np.setMaxValue(750);
		// The picker starts at the stored target, clamped by the picker to 0–750.
		np.setValue(challenge.challenge);

		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeDialog();
			}
		});

		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Get number of workshops and store into DB
				challenge.challenge = np.getValue();
				// CONFLICT_REPLACE makes saving over an existing row replace it instead of failing
				// the insert.
				DbHelper.getInstance().getWritableDatabase()
					.insertWithOnConflict("challenges", null,
							Challenge.getContentValuesWithId(challenge), SQLiteDatabase.CONFLICT_REPLACE);

				// Update charts content
				updateAllContent();
				closeDialog();
				// The upload reads the challenge and season back from the database rather than
				// using the in-memory fields.
				uploadDataToServer();
				
			}
		});

		dlgNumber = alertDialog.show();
	}
	
	private void closeDialog() {
		if (dlgNumber != null && dlgNumber.isShowing()) {
			dlgNumber.cancel();
			dlgNumber.dismiss();
		}
	}

	private void updateAllContent() {
		// Get challenge data from DB
		if(challenge == null)
			challenge = DbHelper.getChallenge(SeasonType.Current);
		if(challengePrevious == null)
			challengePrevious = DbHelper.getChallenge(SeasonType.Previous);
		
		// A zero target is treated as "no challenge set yet": the charts are hidden and the
		// first-open text is shown.
		if (challenge.challenge != 0) {
			updateVisibility(true);
		} else {
			updateVisibility(false);
		}
		
		if(seasonWeeksModificator == 0)
			calculateSeasonWeeksModificator();
		
		tvNbWorkshopsInSeason.setText(challenge.challenge + "");
		
		// Pro-rated target, e.g. a target of 120 with a modificator of 0.25 gives 30.
		int currentGoal = (int) Math.round(challenge.challenge * seasonWeeksModificator);
		tvNbWorkshopsFromToday.setText(currentGoal + "");
		
		tvNbWorkshopsAchieved.setText(workshopsDone + "");
		tvNbWorkshopsPlanned.setText(workshopsPlanned + "");
		
		// Add content for Season - 1
		int prevSeasonWorkshops = DbHelper.getNumberOfFinishedWorkshops(DbHelper.getSeason(SeasonType.Previous));

		tvNbWorkshopsPreviousSeason.setText(Integer.toString(prevSeasonWorkshops));

		double byYear = 0, byDay = 0;

		if (challenge.challenge != 0) {
			// Both operands are int, so the division truncates before widening to double, e.g. 7
			// done of 30 gives 700 / 30 = 23. The zero guards leave 0% instead of dividing by
			// zero.
			byYear = workshopsDone * 100 / challenge.challenge;
		}
		if (currentGoal != 0) {
			byDay = workshopsDone * 100 / currentGoal;
		}

		setPiesContent((int) byYear, (int) byDay);
	}

	private void calculateSeasonWeeksModificator() {
		// Set value for weeks modificator
		Season season = DbHelper.getSeason(SeasonType.Current);
		
		Date startSeason = DatesHelper.getFormattedDate(season.startDate, "yyyyMMdd");
		Calendar startCalendar = new GregorianCalendar();
		startCalendar.setTime(startSeason);
		
		Calendar nowCalendar = Calendar.getInstance();
		
		// Elapsed milliseconds since the season start, divided by one week (604,800,000 ms, which
		// fits in an int) and truncated to whole weeks, e.g. 10 days gives 1. Before the start
		// date the negative difference truncates toward zero.
		int weeks = (int) ((nowCalendar.getTimeInMillis() - startCalendar.getTimeInMillis() ) / (1000 * 60 * 60 * 24 * 7));
		
		// The database weight is a percentage turned into a fraction, e.g. 25 becomes 0.25.
		seasonWeeksModificator = DbHelper.getWeeksWeight(weeks, season.seasonCode)/100.0;
		
		// Calculate workshops done and planned
		workshopsDone = DbHelper.getNumberOfWorkshopsDoneForChallenges(season, nowCalendar);
		workshopsPlanned = DbHelper.getNumberOfWorkshopsPlannedForChallenges(season, nowCalendar);
	}

	private void setPiesContent(int percentageYear, int percentageDay) {

		// The labels show the real percentage, which can exceed 100; only the pie values are
		// capped below.
		tvYearContent.setText(String.format("%d", percentageYear) + "%");
		tvDayContent.setText(String.format("%d", percentageDay) + "%");

		// Cap pie values at 100%
		if (percentageYear > 100)
			percentageYear = 100;
		if (percentageDay > 100)
			percentageDay = 100;

		// Old slices are removed so repeated refreshes don't stack. Each pie gets a colored
		// completed slice and a transparent remainder summing to 100, e.g. 130% is labeled "130%"
		// but drawn as 100 and 0.
		pgYear.removeSlices();
		PieSlice yearCompleted = new PieSlice();
		yearCompleted.setColor(MainApplication.context().getResources().getColor(R.color.pink_dark));
		yearCompleted.setValue(percentageYear);
		pgYear.addSlice(yearCompleted);

		PieSlice yearRemaining = new PieSlice();
		yearRemaining.setColor(MainApplication.context().getResources().getColor(R.color.transparent));
		yearRemaining.setValue(100 - percentageYear);
		pgYear.addSlice(yearRemaining);

		pgDay.removeSlices();
		PieSlice dayCompleted = new PieSlice();
		dayCompleted.setColor(MainApplication.context().getResources().getColor(R.color.blue));
		dayCompleted.setValue(percentageDay);
		pgDay.addSlice(dayCompleted);

		PieSlice dayRemaining = new PieSlice();
		dayRemaining.setColor(MainApplication.context().getResources().getColor(R.color.transparent));
		dayRemaining.setValue(100 - percentageDay);
		pgDay.addSlice(dayRemaining);
	}

	// Update visibility on the charts depending on the data stored
	public void updateVisibility(boolean dataStored) {
		if (dataStored) {
			svChartsContainer.setVisibility(View.VISIBLE);
			tvFirstOpen.setVisibility(View.GONE);
		} else {
			svChartsContainer.setVisibility(View.GONE);
			tvFirstOpen.setVisibility(View.VISIBLE);
		}
	}
	
	private void uploadDataToServer() {
		Server.saveChallenges(activity, DbHelper.getChallenge(SeasonType.Current), DbHelper.getSeason(SeasonType.Current), new Server.SaveChallengesFinished()
		{
			@Override
			public void saveChallengesFinished(boolean challengesSaved)
			{
				// The toast reports whether the server accepted the challenge or returned an
				// error.
				CommonHelper.showToast(activity.getString(challengesSaved ? R.string.challenges_saved_on_server : R.string.server_error));
			}
		});
	}
}
