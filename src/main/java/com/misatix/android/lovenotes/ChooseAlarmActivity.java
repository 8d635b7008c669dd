/*
 * Lets the user edit an alarm's on/off state, method, repetition, date, time, snooze interval and
 * calendar-entry choice, then returns them to the caller as result extras. onCreate reads the
 * extras into fields and the static calendar, and wires listeners on the pickers, spinners and
 * switches. onResume pushes the calendar into the time picker and calendar view and only then sets
 * bAcceptTimeChanges, which the date, time and method listeners check; onPause clears it again.
 * alarmType packs the alarm method into its low three bits and the repetition index above them,
 * with 0 meaning off. onSaveButtonClick is reached by the save button, the action bar home item
 * and the back key; it copies the pickers into the calendar, stores the snooze and calendar-event
 * defaults in shared preferences and finishes with RESULT_OK.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.CalendarView.OnDateChangeListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements OnDateChangedListener itself, so datepicker.init(..., this) in onCreate and in the
 * calendar-view listener routes date picker changes to onDateChanged.
 */
public class ChooseAlarmActivity extends Activity implements OnDateChangedListener
{
	/**
	 * Static so the edited date and time survive the activity being recreated; onDestroy clears it
	 * unless the activity is only being recreated, so the next fresh start reads the time from the
	 * extras again.
	 */
	private static Calendar calendar = null;
	/**
	 * Read from EXTRA_ID, -1 when absent, and sent back unchanged as EXTRA_ID in the result.
	 */
	private long idFromIntent = -1;
	/**
	 * Bits 0-2 hold the method (1 vibrate, 2 sound, as set by the method spinner handler) and the
	 * bits from 3 up hold the repetition spinner position; 0 means the alarm is off. Example:
	 * repetition position 2 with sound gives (2 << 3) | 2 = 18.
	 */
	private int alarmType = 0;
	/**
	 * Ringtone URI string or null. Although static, onCreate overwrites it from EXTRA_ALARM_SOUND
	 * on every creation, so a pick made before the activity is recreated is replaced by the extra.
	 */
	private static String chosenRingtone;
	/**
	 * Written back as EXTRA_SNOOZE_INTERVAL and as the defaultSnoozeInterval preference; 0 means
	 * snooze off, and the spinner produces 5, 10, 15, 20, 30, 45, 60 or 120.
	 */
	private int snoozeInterval = 10;
	private boolean createCalendarEvent = false;

	DatePicker datepicker;
	CheckBox checkboxCalendar;
	TimePicker timepicker;
	/**
	 * False from creation until the end of onResume and again after onPause, so values the code
	 * itself pushes into the widgets are not copied back into calendar or alarmType.
	 */
	boolean bAcceptTimeChanges;
	/**
	 * Set only when some installed activity answers ACTION_EDIT for calendar events; the on/off
	 * listeners use it so turning the alarm on enables the checkbox only in that case.
	 */
	boolean checkboxCalendarAllowed = false;

	/**
	 * Copies the date picker's date into calendar and mirrors it into the calendar view. The gate
	 * is closed while the view is moved, so the view's own onSelectedDayChange does not write back
	 * and re-init the date picker. As in onResume, it sets an earlier moment first and then
	 * calendar's exact moment.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		if(calendar != null && bAcceptTimeChanges)
		{
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			if(Build.VERSION.SDK_INT >= 11)
			{
				CalendarView calendarView = (CalendarView)findViewById(R.id.calendarView1);
				if(calendarView != null)
				{
					bAcceptTimeChanges = false;

					calendarView.setDate(calendar.getTimeInMillis() - 1702967296L);
					calendarView.setDate(calendar.getTimeInMillis());

					bAcceptTimeChanges = true;
				}
			}
		}
	}

	/**
	 * Rebuilds the method spinner from the alarm_methods resource and appends the chosen
	 * ringtone's title as an extra entry when chosenRingtone resolves. Called from onCreate, after
	 * a switch to vibrate or a failed picker launch, and after each ringtone pick, so the list
	 * follows chosenRingtone.
	 */
	void setAlarmMethods()
	{
		Spinner alarmMethods = (Spinner)findViewById(R.id.alarmMethod);
		String alarmMethodStrings[] = getResources().getStringArray(R.array.alarm_methods);
		if(chosenRingtone != null)
		{
			String tmp[] = new String[alarmMethodStrings.length + 1];
			System.arraycopy(alarmMethodStrings, 0, tmp, 0, alarmMethodStrings.length);
			// getRingtone yields null when the URI cannot be resolved; then chosenRingtone is
			// cleared, so the result later carries no sound.
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(chosenRingtone));
			if(ringtone != null)
			{
				tmp[alarmMethodStrings.length] = ringtone.getTitle(this);
				alarmMethodStrings = tmp;
			}
			else
				chosenRingtone = null;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.multiline_spinner_dropdown_item, R.id.TextView01, alarmMethodStrings);
		alarmMethods.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// default to the first entry
		int sel = 0;

		// show the chosen ringtone entry unless the alarm only vibrates (the method bits are 1)
		if(chosenRingtone != null && (alarmType & 7) != 1)
			sel = 2;

		// Position 2 is where the code expects the ringtone title. Example: alarmType 0x12 (sound)
		// with a ringtone selects 2, while alarmType 0x11 (vibrate) selects 0.
		alarmMethods.setSelection(sel);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("ChooseAlarmActivity", "onCreate()");

		setContentView(R.layout.choose_alarm);

		// onCreate bekommt einen Intent
		Intent intent = getIntent();
		// Bundle
		Bundle extras = intent.getExtras();
		// Callers must start this activity with extras: getExtras() returns null otherwise, and
		// this line would throw.
		idFromIntent = extras.getLong("EXTRA_ID", -1);
		alarmType = extras.getInt("EXTRA_ALARM_TYPE", 0);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// if the snooze interval extra is missing (e.g. for existing alarms),
		// fall back to the default snooze interval stored in the preferences
		final int defaultSnoozeInterval = sp.getInt("defaultSnoozeInterval", 10);
		snoozeInterval = extras.getInt("EXTRA_SNOOZE_INTERVAL", defaultSnoozeInterval);

		// A missing or zero EXTRA_ALARM_TIME means no time yet; below it defaults to one minute
		// from now.
		long timeInMillis = extras.getLong("EXTRA_ALARM_TIME", 0);
		chosenRingtone = extras.getString("EXTRA_ALARM_SOUND");

		// The calendar is seeded only when null, so after a configuration change the static
		// calendar keeps the user's edits and the extras' time is ignored.
		if(calendar == null)
		{
			// establish a new calendar
			calendar = new GregorianCalendar();

			// If we dont have an alarm from the bundle, set a current alarm
			if(timeInMillis > 0L)
			{
				// set it from the bundle
				calendar.setTimeInMillis(timeInMillis);
			} else
			{
				// or set it to the current time plus one minute
				calendar.setTimeInMillis(System.currentTimeMillis() + 60000L);
			}
		}

		datepicker = (DatePicker)findViewById(R.id.date);
		timepicker = (TimePicker)findViewById(R.id.time);

		final TextView alarmText = (TextView)findViewById(R.id.alarmText);
		// Each widget's enabled state follows alarmType > 0, that is, whether the alarm is on; the
		// on/off listeners below repeat the same updates.
		alarmText.setEnabled(alarmType > 0);

		final Spinner alarmMethod = (Spinner)findViewById(R.id.alarmMethod);
		setAlarmMethods();
		// Overrides the selection made in setAlarmMethods: position 0 when the method bits are 1,
		// otherwise position 2.
		if(alarmType > 0)
		{
			int n = alarmType & 7;
			int sel = 2;
			// vibration only
			if(n == 1)
				sel = 0;
			alarmMethod.setSelection(sel);
		}
		alarmMethod.setEnabled(alarmType > 0);

		// Position 0 switches the method to vibrate. Position 1 switches it to sound and launches
		// the system picker for notification tones, whose answer arrives in onActivityResult.
		// Other positions leave alarmType unchanged.
		alarmMethod.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if(bAcceptTimeChanges)
				{
					// if we do not have an alarm set, we must not allow
					// to change the method
					if(!alarmMethod.isEnabled())
						return;

					// Masking with 0xf8 keeps the repetition bits and replaces the method: 0x12
					// (repetition 2, sound) becomes (0x12 & 0xf8) | 1 = 0x11.
					int sel = position;
					// Vibrate reported again, as the spinner does after each rebuild, changes
					// nothing and rebuilds nothing.
					if(sel == 0 && (alarmType & 7) != 1)
					{
						// vibrate
						alarmType = (alarmType & 0xf8) | 1;
						// we might have a ringtone previously set but we don't need to
						// ask for a ringtone if that's not the new alarm method
						setAlarmMethods();
					} else if(sel == 1)
					{
						// sound
						alarmType = (alarmType & 0xf8) | 2;

						// If no activity handles ACTION_RINGTONE_PICKER, startActivityForResult
						// throws; that is caught below and falls back to vibrate.
						try
						{
							Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
							// This request code must equal the one checked in onActivityResult.
							startActivityForResult(intent, 1631);
						} catch(Exception e)
						{
							// if the ringtone picker is not available, set alarm methods to Vibrate
							alarmType = (alarmType & 0xf8) | 1;
							// we might have a ringtone previously set but we don't need to
							// ask for a ringtone if that's not the new alarm method
							setAlarmMethods();
						}
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}

		});

		final TextView repetitionText = (TextView)findViewById(R.id.repetitionText);
		repetitionText.setEnabled(alarmType > 0);

		final Spinner repetitionType = (Spinner)findViewById(R.id.repetitionType);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.multiline_spinner_dropdown_item, R.id.TextView01, getResources().getStringArray(R.array.repetition_types));
		repetitionType.setAdapter(adapter2);
		repetitionType.setEnabled(alarmType > 0);
		if(alarmType > 0)
		{
			// The repetition index is everything above the three method bits: 18 >> 3 = 2.
			int n = alarmType >> 3;
			repetitionType.setSelection(n);
		}

		repetitionType.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				int sel = position;
				// Keeps the method bits and stores the position above them; position 1 disables
				// the date picker. This listener has no gate, so with the alarm off, position 0
				// keeps alarmType at 0.
				alarmType = (alarmType & 7) | ((sel) << 3);
				datepicker.setEnabled(alarmType > 0 && sel != 1);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		if(datepicker != null)
		{
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			datepicker.setEnabled(alarmType > 0);
			// init sets the shown date and registers this activity as its change listener.
			datepicker.init(year, month, day, this);
		}

		if(timepicker != null)
		{
			timepicker.setOnTimeChangedListener(new OnTimeChangedListener()
			{
				public void onTimeChanged(TimePicker timepickerInner, int hour, int minute)
				{
					Log.d("ChooseAlarmActivity", "timepicker.onTimeChanged");

					if(bAcceptTimeChanges && calendar != null)
					{
						// Only hour and minute are changed; the date stays as set by the date
						// picker or the calendar view.
						calendar.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());
						calendar.set(Calendar.MINUTE, timepicker.getCurrentMinute());
					}
				}
			});
		}

		if(Build.VERSION.SDK_INT >= 11)
		{
			CalendarView calendarView = (CalendarView)findViewById(R.id.calendarView1);
			if(calendarView != null)
			{
				calendarView.setEnabled(alarmType > 0);
				calendarView.setDate(calendar.getTimeInMillis());
				calendarView.setOnDateChangeListener(new OnDateChangeListener()
				{
					@Override
					public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
					{
						if(bAcceptTimeChanges)
						{
							// Copies the tapped day into calendar and re-inits the date picker, so
							// both widgets show the same date and the listener stays registered.
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, month);
							calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

							datepicker.init(year, month, dayOfMonth, ChooseAlarmActivity.this);
						}
					}
				});
			}
		}

		final TextView snoozeText = (TextView)findViewById(R.id.snoozeText);
		final Spinner snoozeIntervalSpinner = (Spinner)findViewById(R.id.snoozeInterval);

		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, R.layout.multiline_spinner_dropdown_item, R.id.TextView01, getResources().getStringArray(R.array.snooze_interval));
		snoozeIntervalSpinner.setAdapter(adapter3);
		// Snooze controls are live only while the alarm is on and snooze is non-zero.
		snoozeIntervalSpinner.setEnabled(alarmType > 0 && snoozeInterval > 0);
		snoozeText.setEnabled(alarmType > 0 && snoozeInterval > 0);
		
		snoozeIntervalSpinner.setBackgroundColor(0xcbcbcb);

		// Maps a snooze value to its spinner position, the inverse of the listener below: 120
		// gives 7, 60 gives 6, 45 gives 5 and 30 gives 4. Any other value gives value/5 - 1, so 10
		// gives 1 and 20 gives 3.
		if(snoozeInterval > 0)
		{
			int n;
			if(snoozeInterval == 120)
				n = 7;
			else if(snoozeInterval == 60)
				n = 6;
			else if(snoozeInterval == 45)
				n = 5;
			else if(snoozeInterval == 30)
				n = 4;
			else
				n = (snoozeInterval / 5)-1;
			snoozeIntervalSpinner.setSelection(n);
		}

		snoozeIntervalSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Position to value: positions 0 to 3 give 5 + position*5 (position 2 gives 15),
				// and positions 4 to 7 give 30, 45, 60 and 120.
				int sel = position;
				if(sel == 7)
					sel = 120;
				else if(sel == 6)
					sel = 60;
				else if(sel == 5)
					sel = 45;
				else if(sel == 4)
					sel = 30;
				else
					sel = 5+(sel*5);
				snoozeInterval = sel;
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// The checkbox starts from the last saved choice.
		createCalendarEvent = sp.getBoolean("alarmCreateCalendarEvent", false);

		checkboxCalendar = (CheckBox)findViewById(R.id.checkboxCalendar);
		if(checkboxCalendar != null)
		{
			PackageManager pm = getPackageManager();
			Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
			calendarIntent.setType("vnd.android.cursor.item/event");
			// An empty list leaves the checkbox unchecked, its enabled state untouched and
			// checkboxCalendarAllowed false.
			List<ResolveInfo> list = pm.queryIntentActivities(calendarIntent, 0);

			if(list.size() > 0)
			{
				checkboxCalendarAllowed = true;
				checkboxCalendar.setChecked(createCalendarEvent);
				checkboxCalendar.setEnabled(alarmType > 0);
			}
		}

		// When no toggleButton is found, the else branch looks for Switch widgets instead; both
		// branches install the same on/off and snooze logic.
		ToggleButton toggleButton = (ToggleButton)findViewById(R.id.toggleButton);
		if(toggleButton != null)
		{
			toggleButton.setChecked(alarmType > 0);
			toggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Turning on keeps an existing alarmType and sets 1 (vibrate, repetition 0)
					// only when it was 0; turning off drops method and repetition together.
					if(isChecked)
					{
						if(alarmType < 1)
							alarmType = 1;
					} else
					{
						alarmType = 0;
					}
					alarmText.setEnabled(alarmType > 0);
					alarmMethod.setEnabled(alarmType > 0);
					repetitionText.setEnabled(alarmType > 0);
					repetitionType.setEnabled(alarmType > 0);
					datepicker.setEnabled(alarmType > 0);
					if(Build.VERSION.SDK_INT >= 11)
					{
						CalendarView calendarView = (CalendarView)findViewById(R.id.calendarView1);
						if(calendarView != null)
							calendarView.setEnabled(alarmType > 0);
					}
					timepicker.setEnabled(alarmType > 0);
					checkboxCalendar.setEnabled(alarmType > 0 && checkboxCalendarAllowed);

					ToggleButton snoozeToggleButton = (ToggleButton)findViewById(R.id.toggleSnooze);
					snoozeToggleButton.setEnabled(alarmType > 0);
					// The snooze toggle is re-synced from snoozeInterval each time the alarm is
					// switched.
					snoozeToggleButton.setChecked(snoozeInterval > 0);
					snoozeIntervalSpinner.setEnabled(alarmType > 0 && snoozeInterval > 0);
					snoozeText.setEnabled(alarmType > 0 && snoozeInterval > 0);
				}
			});

			ToggleButton snoozeToggleButton = (ToggleButton)findViewById(R.id.toggleSnooze);
			snoozeToggleButton.setEnabled(alarmType > 0);
			snoozeToggleButton.setChecked(snoozeInterval > 0);
			snoozeToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Turning snooze on restores the default read from preferences at creation;
					// turning it off stores 0, which onSaveButtonClick also saves as the new
					// default. Selecting the position below fires the spinner listener, which sets
					// snoozeInterval from that position.
					snoozeInterval = (isChecked ? defaultSnoozeInterval : 0);

					snoozeIntervalSpinner.setEnabled(snoozeInterval > 0);
					snoozeText.setEnabled(snoozeInterval > 0);

					if(snoozeInterval > 0)
					{
						int n;
						if(snoozeInterval == 120)
							n = 7;
						else if(snoozeInterval == 60)
							n = 6;
						else if(snoozeInterval == 45)
							n = 5;
						else if(snoozeInterval == 30)
							n = 4;
						else
							n = (snoozeInterval / 5)-1;
						snoozeIntervalSpinner.setSelection(n);
					}
				}
			});
		} else
		{
			// The try swallows any exception from the Switch lookups, such as a failed cast or a
			// missing onOffSnooze, and then no on/off or snooze control is wired.
			try
			{
				Switch onOffSwitch = (Switch)findViewById(R.id.onOffSwitch);
				if(onOffSwitch != null)
				{
					onOffSwitch.setChecked(alarmType > 0);
					onOffSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
					{
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							if(isChecked)
							{
								if(alarmType < 1)
									alarmType = 1;
							} else
							{
								alarmType = 0;
							}
							alarmText.setEnabled(alarmType > 0);
							alarmMethod.setEnabled(alarmType > 0);
							repetitionText.setEnabled(alarmType > 0);
							repetitionType.setEnabled(alarmType > 0);
							datepicker.setEnabled(alarmType > 0);							
							if(Build.VERSION.SDK_INT >= 11)
							{
								CalendarView calendarView = (CalendarView)findViewById(R.id.calendarView1);
								if(calendarView != null)
									calendarView.setEnabled(alarmType > 0);
							}
							timepicker.setEnabled(alarmType > 0);
							checkboxCalendar.setEnabled(alarmType > 0 && checkboxCalendarAllowed);

							Switch snoozeOnOffSwitch2 = (Switch)findViewById(R.id.onOffSnooze);
							snoozeOnOffSwitch2.setEnabled(alarmType > 0);
							snoozeOnOffSwitch2.setChecked(snoozeInterval > 0);
							snoozeIntervalSpinner.setEnabled(alarmType > 0 && snoozeInterval > 0);
							snoozeText.setEnabled(alarmType > 0 && snoozeInterval > 0);
						}
					});
				}

				// Same snooze logic as the toggle variant above.
				Switch snoozeOnOffSwitch = (Switch)findViewById(R.id.onOffSnooze);
				snoozeOnOffSwitch.setEnabled(alarmType > 0);
				snoozeOnOffSwitch.setChecked(snoozeInterval > 0);
				snoozeOnOffSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						snoozeInterval = (isChecked ? defaultSnoozeInterval : 0);

						snoozeIntervalSpinner.setEnabled(snoozeInterval > 0);
						snoozeText.setEnabled(snoozeInterval > 0);

						if(snoozeInterval > 0)
						{
							int n;
							if(snoozeInterval == 120)
								n = 7;
							else if(snoozeInterval == 60)
								n = 6;
							else if(snoozeInterval == 45)
								n = 5;
							else if(snoozeInterval == 30)
								n = 4;
							else
								n = (snoozeInterval / 5)-1;
							snoozeIntervalSpinner.setSelection(n);
						}
					}
				});
			} catch(Exception e)
			{
			}
		}

		// getActionBar exists from API 11; the up arrow leads to the home case in
		// onOptionsItemSelected.
		if(Build.VERSION.SDK_INT >= 11)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Passes the local class name to App.setCurrentActivity on every start.
		App.setCurrentActivity(this.getLocalClassName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// app icon in action bar clicked; save and go back
				onSaveButtonClick(null);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
    }

	@SuppressLint("NewApi")
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("ChooseAlarmActivity", "onResume()");

		// timePicker.setCurrentHour() triggers call of onTimeChanged();
		// first set a different time (+1 hour, +1 minute),
		// and then set to the desired time
		if(timepicker != null && calendar != null)
		{
			timepicker.setIs24HourView(DateFormat.is24HourFormat(App.getContext()));
			timepicker.setCurrentHour((calendar.get(Calendar.HOUR_OF_DAY)+1) % 24);
			timepicker.setCurrentMinute((calendar.get(Calendar.MINUTE)+1) % 60);
			timepicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timepicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

			timepicker.setEnabled(alarmType > 0);
		}

		if(Build.VERSION.SDK_INT >= 11)
		{
			CalendarView calendarView = (CalendarView)findViewById(R.id.calendarView1);
			if(calendarView != null && calendar != null)
			{
				// The same two-step setDate as in onDateChanged; bAcceptTimeChanges is still false
				// here, so the view's listener ignores these moves.
				calendarView.setDate(calendar.getTimeInMillis() - 1702967296L);
				calendarView.setDate(calendar.getTimeInMillis());
			}
		}

		// Only from here on do listener-driven edits count; everything pushed above was ignored.
		bAcceptTimeChanges = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("ChooseAlarmActivity", "onPause()");

		// The gate closes before clearFocus, so any change event the time picker raises while
		// losing focus is ignored.
		bAcceptTimeChanges = false;
		
		timepicker.clearFocus();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A cancelled picker or an empty pick clears chosenRingtone, while alarmType keeps the
		// sound bits set before the picker was launched. setAlarmMethods then selects the ringtone
		// entry or the first entry.
		if(requestCode == 1631)
		{
			Uri uri = null;
			if(resultCode == Activity.RESULT_OK)
				uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			if(uri != null)
				chosenRingtone = uri.toString();
			else
				chosenRingtone = null;

			// the only alarm method to set a ringtone is "sound"
			setAlarmMethods();
		}
	}

	/**
	 * Reads the pickers directly, so the saved date and time do not depend on the gated listeners
	 * having run.
	 */
	public void onSaveButtonClick(View view)
	{
		Log.d("ChooseAlarmActivity", "onSaveButtonClick()");

		// result intent for the calling activity
		Intent intent = new Intent(this, ChooseAlarmActivity.class);

		if(calendar != null && alarmType > 0)
		{
			// Focus is cleared first so a value still being typed into a picker field is committed
			// before it is read.
			datepicker.clearFocus();
			calendar.set(Calendar.YEAR, datepicker.getYear());
			calendar.set(Calendar.MONTH, datepicker.getMonth());
			calendar.set(Calendar.DAY_OF_MONTH, datepicker.getDayOfMonth());
			timepicker.clearFocus();
			calendar.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timepicker.getCurrentMinute());
			// Seconds are zeroed; 07:30:42 becomes 07:30:00.
			calendar.set(Calendar.SECOND, 0);

			long time = calendar.getTimeInMillis();

			intent.putExtra("EXTRA_ALARM_TIME", time);

			// The analytics event is sent only when the alarm is on.
			Tracker tracker = App.getTracker(App.TrackerName.GLOBAL_TRACKER);
			// Set screen name.
			tracker.setScreenName("ChooseAlarm");
			// Send an event.
			tracker.send(new HitBuilders.EventBuilder().setAction("setAlarm").setCategory("myEventCategory").build());
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// take over the "create calendar entry" value from the checkbox (but only if it exists)
		if(checkboxCalendar != null && checkboxCalendar.getVisibility() == View.VISIBLE)
		{
			// Runs only when the checkbox exists and is visible; otherwise createCalendarEvent
			// keeps the preference value read in onCreate.
			createCalendarEvent = checkboxCalendar.isChecked();
			// save this setting as default value in shared preferences
			sp.edit().putBoolean("alarmCreateCalendarEvent", createCalendarEvent).apply();
		}

		// take over the snooze interval as the new default snooze interval
		sp.edit().putInt("defaultSnoozeInterval", snoozeInterval).apply();

		// With the alarm off, EXTRA_ALARM_TIME is absent and this extra is 0.
		intent.putExtra("EXTRA_ALARM_TYPE", alarmType);
		intent.putExtra("EXTRA_ALARM_SOUND", chosenRingtone);
		intent.putExtra("EXTRA_ALARM_CALENDAR", createCalendarEvent);
		intent.putExtra("EXTRA_SNOOZE_INTERVAL", snoozeInterval);
		intent.putExtra("EXTRA_ID", idFromIntent);

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back saves and finishes first; super.onKeyDown then applies its default back handling to
		// the already finishing activity.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			onSaveButtonClick(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("ChooseAlarmActivity", "onDestroy()");

		if(!isChangingConfigurations())
			calendar = null;
	}
}
