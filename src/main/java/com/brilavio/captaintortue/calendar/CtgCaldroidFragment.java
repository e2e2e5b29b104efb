/*
 * Makes the Caldroid calendar build each month grid with the custom cell adapter, and lets callers
 * empty the per-date text color map.
 */
package com.brilavio.captaintortue.calendar;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class CtgCaldroidFragment extends CaldroidFragment{

	//Caldroid initialization customization
	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year)
	{
	    return new CtgCaldroidGridAdapter(getActivity(), month, year, getCaldroidData(), extraData);
	}
	
	public void clearTextColorForDateTimeMap()
	{
		textColorForDateTimeMap.clear();
	}
}
