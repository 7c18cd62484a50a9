// Thin layer over the served com.roomorama:caldroid 3.0.1 (not a copy of it), written from the app's calls
// (fragment/ScheduleCalendarFragment): the listener under the maker's package name com.caldroid.
package com.caldroid;

/**
 * Date taps and month changes of a CaldroidFragment (onSelectDate, onChangeMonth, ... as roomorama's).
 */
public abstract class CaldroidListener extends com.roomorama.caldroid.CaldroidListener {
}
