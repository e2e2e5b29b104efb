/*
 * Draws each Caldroid calendar cell from the ci_calendar layout, with the day number in one text
 * view and a "." marker in a second. getView first colors the text by whether the date belongs to
 * the shown month. A selected date then overrides this with white text on pink. Otherwise the
 * background is grey for today or the default cell drawable. setDateWithEvents shows the marker
 * when the date has an entry in the Caldroid data's text color map.
 */
package com.brilavio.captaintortue.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.Map;

/*
 * Class for adapting each Caldroid cell to the custom cell (ci_calendar)
 */
public class CtgCaldroidGridAdapter extends CaldroidGridAdapter {

	
	public CtgCaldroidGridAdapter(Context context, int month, int year, Map<String, Object> caldroidData,
            Map<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
	}
	
	 @SuppressWarnings("unchecked")
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 	
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Cells are recycled, so a reused view still carries the previous date's text, colors
			// and background, and every one of them is set again below.
			if (convertView == null) 
		 		convertView = inflater.inflate(R.layout.ci_calendar, null);
			
			
			View cellView = convertView;
			TextView tv = (TextView) cellView.findViewById(R.id.tv_date);
			TextView tv_date2 = (TextView) cellView.findViewById(R.id.tv_date_2);
			// Cleared first because a recycled cell may still show the marker of another date;
			// setDateWithEvents only ever sets it, never clears it.
			tv_date2.setText("");
		 	
			
			// Get dateTime of this cell
	        DateTime dateTime = this.datetimeList.get(position);
	        Resources resources = context.getResources();
	        
	        // Set color of the dates in previous / next month
	        if (dateTime.getMonth() != month) {
	        	tv.setTextColor(resources.getColor(R.color.caldroid_darker_gray));
	        	tv_date2.setTextColor(resources.getColor(R.color.caldroid_darker_gray));
	        } else {
	        	tv.setTextColor(resources.getColor(R.color.black));
	        	tv_date2.setTextColor(resources.getColor(R.color.black));
	        }
	        
	        boolean shouldResetSelectedView = false;
	        
	        // Selection is checked before today, so a selected today shows pink rather than grey.
	        if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
	            cellView.setBackgroundColor(resources.getColor(R.color.pink));
	            tv.setTextColor(resources.getColor(R.color.white));
	        	tv_date2.setTextColor(resources.getColor(R.color.white));
	        } else {
	            shouldResetSelectedView = true;
	        }
	        
	        if (shouldResetSelectedView) {
	            // Reset cell background, highlighting today
	            DateTime today = getToday();
	            
	            if (dateTime.equals(today)) {
	                cellView.setBackgroundColor(resources.getColor(R.color.grey));
	            } else cellView.setBackground(resources.getDrawable(R.drawable.bgr_calendar_cell));
	        }

	        // Set text
	        tv.setText(dateTime.getDay().toString());
	        
	        setDateWithEvents(dateTime, tv_date2);
	        
		 	return cellView;
	 }

	/**
	 * Only the presence of a map entry for this date matters: the stored color value is read but
	 * never applied, so any date in the map gets a dot.
	 */
	private void setDateWithEvents(DateTime dateTime, TextView tv_date2) {

		// Any failure while reading the map, such as a failed cast, is printed and the cell is
		// left without a marker.
		try {
			Integer resourceId = null;
		 	
		 	// Mark dates that have a custom text color set
	        HashMap<DateTime, Integer> textColorForDateTime = (HashMap<DateTime, Integer>) caldroidData
	                .get("_textColorForDateTimeMap");
	        if (textColorForDateTime != null) {
	        	 resourceId = textColorForDateTime.get(dateTime);
	        	 if (resourceId != null) {
	            	tv_date2.setText(".");
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
