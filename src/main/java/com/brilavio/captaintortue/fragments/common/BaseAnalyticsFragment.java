/*
 * Reports a screen view to the application's app tracker each time a subclass creates its view,
 * using the name the subclass returns from getScreenName. Subclasses must call super.onCreateView
 * for the report to happen.
 */
package com.brilavio.captaintortue.fragments.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.interfaces.IHasScreenName;

/*
 * Base class for fragments with screen tracking (override method getScreenName())
 */
public abstract class BaseAnalyticsFragment extends Fragment implements IHasScreenName
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		onFragmentShowed();
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	private void onFragmentShowed()
	{
		MainApplication.instance().onScreenShowed(getScreenName(), MainApplication.TrackerName.APP_TRACKER);
	}
}
