/*
 * Runs the alarm flow end to end on notes stored in the app's database. NoteManagerActivity
 * schedules what ChooseAlarmActivity returns, NotificationService starts NoteAlert on an unlock or
 * alert broadcast, and NoteAlert's buttons reschedule. The checks read the shadow AlarmManager's
 * next scheduled alarm and the stored note. An alarm type keeps the method in its low three bits
 * and the repetition above them, so (2 << 3) | 1 is 17.
 */
package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Alarms on notes: chosen, scheduled, popping up when due, snoozed and closed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The shadow alarm manager, from which tests read the trigger time of the next alarm set.
	 */
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

	/**
	 * Creates a note with the given alarm fields, renders its note and preview images, and returns
	 * the new row id.
	 */
	static long storeNote(String text, int alarmType, long alarmTime, int snooze) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = new DataAdapter.LoveNoteInfo();
		info.setText(text);
		info.setAlarmType(alarmType);
		info.setAlarmTime(alarmTime);
		info.setSnoozeInterval(snooze);
		long id = dataAdapter.createLoveNote(info);
		DrawingHelpers.renderAndSaveNoteAndPreview(context(), dataAdapter, dataAdapter.fetchLoveNote(id));
		dataAdapter.close();
		return id;
	}

	/**
	 * A static accessor, because storeNote is static and cannot use the instance context field.
	 */
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The alarm chooser's answer, as NoteManagerActivity receives it. */
	void chooseAlarm(long id, int alarmType, long alarmTime) {
		NoteManagerActivity activity = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		// Request code 1776 and these extras stand for what the chooser returns; the snooze
		// interval is fixed at 10.
		activity.onActivityResult(1776, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ID", id)
				.putExtra("EXTRA_ALARM_TYPE", alarmType).putExtra("EXTRA_ALARM_TIME", alarmTime).putExtra("EXTRA_SNOOZE_INTERVAL", 10));
	}

	@Test
	public void aChosenAlarmIsScheduledForTheNote() {
		long id = storeNote("dentist", 0, 0, 0);
		long inAnHour = System.currentTimeMillis() + 3600000L;
		chooseAlarm(id, 1, inAnHour);
		// The chosen time is scheduled unchanged and stored on the note together with its type.
		assertEquals(inAnHour, alarms.getNextScheduledAlarm().triggerAtTime);
		assertEquals(1, SendReceiveTest.note(id).getAlarmType());
		assertEquals(inAnHour, SendReceiveTest.note(id).getAlarmTime());
	}

	@Test
	public void aWeeklyAlarmChosenInThePastMovesOnByWholeWeeks() {
		long id = storeNote("team meeting", 0, 0, 0);
		GregorianCalendar tenDaysAgo = new GregorianCalendar();
		tenDaysAgo.add(Calendar.DATE, -10);
		chooseAlarm(id, (2 << 3) | 1, tenDaysAgo.getTimeInMillis());
		GregorianCalendar expected = (GregorianCalendar) tenDaysAgo.clone();
		// Ten days ago plus two weeks is four days ahead, the first weekly occurrence after now.
		expected.add(Calendar.WEEK_OF_YEAR, 2);
		assertEquals(expected.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
	}

	ActivityController<ChooseAlarmActivity> alarmChooser(int alarmType, long alarmTime, String sound) {
		// Builds and starts the chooser with the given type, time and sound; the id is fixed at 7.
		return Robolectric.buildActivity(ChooseAlarmActivity.class, new Intent(context, ChooseAlarmActivity.class).putExtra("EXTRA_ID", 7L)
				.putExtra("EXTRA_ALARM_TYPE", alarmType).putExtra("EXTRA_ALARM_TIME", alarmTime).putExtra("EXTRA_ALARM_SOUND", sound)).setup();
	}

	@Test
	public void aRepeatedSoundAlarmSwitchedToVibrateShowsVibrate() {
		Uri chime = Uri.parse("content://media/internal/audio/media/10");
		// the phone has this tone
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, chime), new ShadowMediaPlayer.MediaInfo());
		ActivityController<ChooseAlarmActivity> controller = alarmChooser((2 << 3) | 2, System.currentTimeMillis() + 3600000L, chime.toString());
		Spinner method = controller.get().findViewById(R.id.alarmMethod);
		// The method spinner offers three choices. Position 0 saves method 1 while the repetition
		// bits stay, so 18 becomes 17.
		assertEquals(3, method.getCount());
		method.setSelection(0);
		assertEquals(0, method.getSelectedItemPosition());
		controller.get().onSaveButtonClick(null);
		assertEquals((2 << 3) | 1, shadowOf(controller.get()).getResultIntent().getIntExtra("EXTRA_ALARM_TYPE", 0));
		controller.destroy();
	}

	@Test
	public void anAlarmTimeEditedBeforeTheScreenTurnsIsKept() {
		GregorianCalendar tomorrow = new GregorianCalendar();
		tomorrow.add(Calendar.DATE, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 10);
		ActivityController<ChooseAlarmActivity> controller = alarmChooser(1, tomorrow.getTimeInMillis(), null);
		((TimePicker) controller.get().findViewById(R.id.time)).setCurrentHour(15);
		// Recreating the activity, as a rotation would, must keep the hour set to 15 rather than
		// the original 10.
		controller.recreate();
		controller.get().onSaveButtonClick(null);
		GregorianCalendar chosen = new GregorianCalendar();
		chosen.setTimeInMillis(shadowOf(controller.get()).getResultIntent().getLongExtra("EXTRA_ALARM_TIME", 0));
		assertEquals(15, chosen.get(Calendar.HOUR_OF_DAY));
		controller.destroy();
	}

	/** NotificationService pops up the due note on the broadcast: the screen's unlock or the alarm's alert. */
	NoteAlert popUp(Intent broadcast) {
		// The service must exist to receive the broadcast. Idling the main looper delivers the
		// broadcast and lets the service start the popup.
		Robolectric.buildService(NotificationService.class).create();
		context.sendBroadcast(broadcast);
		ShadowLooper.idleMainLooper();
		Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NoteAlert.class.getName(), popup.getComponent().getClassName());
		NoteAlert alert = Robolectric.buildActivity(NoteAlert.class, popup).setup().get();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // the service takes the next alert again
		return alert;
	}

	@Test
	public void aDueAlarmPopsUpWhenTheScreenIsUnlocked() {
		storeNote("take the pills", 1, System.currentTimeMillis() - 60000L, 10);
		// An alarm due a minute ago pops up on unlock, flagged EXTRA_LIKE_BUGME, and its bug-me
		// choice shows once the window has focus.
		NoteAlert alert = popUp(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(alert.getIntent().getBooleanExtra("EXTRA_LIKE_BUGME", false));
		alert.onWindowFocusChanged(true);
		assertTrue(alert.findViewById(R.id.bugMeChoice).isShown());
	}

	@Test
	public void snoozingAnAlarmMovesItToTheNextSnoozeStep() {
		// Due 25 minutes ago with a 10-minute snooze: due + 20 minutes has already passed, so
		// snoozing moves the alarm to due + 30, five minutes from now.
		long due = System.currentTimeMillis() - 25 * 60000L;
		long id = storeNote("take the pills", 1, due, 10);
		NoteAlert alert = popUp(new Intent("com.misatix.android.lovenotes.ACTION_ALERT").putExtra("EXTRA_ID", id).putExtra("EXTRA_ALARM_TYPE", 1));
		alert.onWindowFocusChanged(true);
		assertTrue(alert.findViewById(R.id.closeButton).isShown());
		// The close button sits at the top right and the snooze button at the bottom right.
		assertEquals(Gravity.RIGHT | Gravity.TOP, ((FrameLayout.LayoutParams) alert.findViewById(R.id.closeButton).getLayoutParams()).gravity);
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) alert.findViewById(R.id.snoozeButton).getLayoutParams()).gravity);
		alert.findViewById(R.id.snoozeButton).performClick();
		assertEquals(due + 30 * 60000L, alarms.getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void closingASixMonthlyAlarmRearmsItSixMonthsOn() {
		GregorianCalendar due = new GregorianCalendar();
		due.add(Calendar.MINUTE, -5);
		long id = storeNote("car service", (6 << 3) | 1, due.getTimeInMillis(), 10);
		NoteAlert alert = popUp(new Intent("com.misatix.android.lovenotes.ACTION_ALERT").putExtra("EXTRA_ID", id));
		alert.findViewById(R.id.closeButton).performClick();
		// Closing rearms a (6 << 3) | 1 alarm six calendar months after its due time, not after
		// now.
		due.add(Calendar.MONTH, 6);
		assertEquals(due.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void bugMeSwitchedOnInSettingsPopsUpTheNewestNoteOnUnlock() {
		long id = storeNote("don't forget me", 0, 0, 0);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference bugMe = (CheckBoxPreference) settings.findPreference("enableBugMe");
		// Clicking the check box writes enableBugMe. After that, an unlock pops up even a note
		// without an alarm, in bug-me style.
		bugMe.performClick(settings.getPreferenceScreen());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableBugMe", false));
		NoteAlert alert = popUp(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(alert.getIntent().getBooleanExtra("EXTRA_LIKE_BUGME", false));
	}
}
