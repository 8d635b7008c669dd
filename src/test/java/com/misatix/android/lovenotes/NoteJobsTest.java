/*
 * Runs the app's note jobs end to end: writing, reordering, deleting, exporting and importing
 * notes; moving the data to the card; wallpaper, widget, overlay and notification output; uploads,
 * web pages, drawing, cropping, framing and colour picking. Each test builds its screens or
 * services with Robolectric, performs the user's action and waits with Servers.waitFor for the
 * asynchronous part. It then checks the database through SendReceiveTest.note, the note's files by
 * their DataAdapter names, or toasts, dialogs, window views, widget views and notifications. The
 * static helpers here are shared with other test classes, as ChoosersTest does with noteManager.
 * Tests that change static app state set it explicitly, such as UpdateService.currentRevolvePos,
 * or reset it in a finally block, such as DataAdapter.externalSdcard.
 */
package com.misatix.android.lovenotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The note jobs from their screens to their results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteJobsTest {

	static NoteManagerActivity noteManager() {
		return SharingTest.noteManager(Robolectric.buildActivity(NoteManagerActivity.class));
	}

	static boolean fileOf(String name) {
		// File.length returns 0 for a missing file, so this is true only when the file exists and
		// is not empty.
		return new DataAdapter().getFileStreamPath(name).length() > 0;
	}

	@Test
	public void aTextNoteWrittenFromTheListIsSavedAndRendered() throws Exception {
		NoteManagerActivity list = noteManager();
		list.onTextNoteButtonClick(null);
		Intent editor = shadowOf(list).getNextStartedActivity();
		long id = editor.getLongExtra("EXTRA_ID", -1);
		TextNoteActivity text = Robolectric.buildActivity(TextNoteActivity.class, editor).setup().get();
		((EditText) text.findViewById(R.id.editTextField)).setText("call grandma");
		// The click goes through the button's own listener, the same path a user's tap takes.
		text.findViewById(R.id.saveButton).performClick();
		Servers.waitFor(text::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
		assertEquals("call grandma", SendReceiveTest.note(id).getText());
		assertTrue(fileOf(DataAdapter.getResultFileName(id)));
		assertTrue(fileOf(DataAdapter.getPreviewFileName(id)));
		// The editor's result is passed back by hand, and the list must answer it with its "saved"
		// toast.
		list.onActivityResult(0, Activity.RESULT_OK, shadowOf(text).getResultIntent());
		assertEquals(list.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingAChangedTextNoteWithBackSavesItAndAnswersOk() throws Exception {
		NoteManagerActivity list = noteManager();
		list.onTextNoteButtonClick(null);
		Intent editor = shadowOf(list).getNextStartedActivity();
		TextNoteActivity text = Robolectric.buildActivity(TextNoteActivity.class, editor).setup().get();
		((EditText) text.findViewById(R.id.editTextField)).setText("buy milk");
		// Back needs a down and an up event for the editor to treat it as a press.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Servers.waitFor(text::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
		assertEquals("buy milk", SendReceiveTest.note(editor.getLongExtra("EXTRA_ID", -1)).getText());
	}

	@Test
	public void aNoteMovedToTopComesFirstAndADeletedNoteIsGone() {
		long first = AlarmTest.storeNote("first", 0, 0, 0);
		long second = AlarmTest.storeNote("second", 0, 0, 0);
		NoteManagerActivity list = noteManager();
		list.MoveNoteToTop(first);
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		// After the move, the note that getLastLoveNote returns is the one the list shows on top,
		// and it must be "first".
		DataAdapter.LoveNoteInfo top = dataAdapter.getLastLoveNote();
		dataAdapter.close();
		assertEquals("first", top.getText());
		assertTrue(fileOf(DataAdapter.getPreviewFileName(top.getId())));

		list.showEditLongMenu(second);
		// Picks the first entry of the long-press menu; the dialog it opens is then confirmed with
		// its positive button.
		SharingTest.pick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(SendReceiveTest.note(second));
		// Of the two notes stored, only one is left in the list's adapter.
		assertEquals(1, list.getListView().getAdapter().getCount());
	}

	@Test
	public void notesExportedToTheCardComeBackByImportAfterADelete() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AlarmTest.storeNote("kept", 0, 0, 0);
		long lost = AlarmTest.storeNote("lost", 0, 0, 0);
		NoteManagerActivity list = noteManager();
		// The export entry becomes visible only once the list's state allows it, so the test polls
		// the freshly prepared menu.
		Servers.waitFor(() -> menuItem(list, R.id.menu_export).isVisible());
		shadowOf(list).clickMenuItem(R.id.menu_export);
		Servers.waitFor(() -> list.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
		// Once the export has finished, the import entry must be offered.
		assertTrue(menuItem(list, R.id.menu_import).isVisible());

		list.showEditLongMenu(lost);
		SharingTest.pick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// SendReceiveTest.note also accepts a where clause, which finds the note by its text now
		// that its id is gone.
		assertNull(SendReceiveTest.note("text = 'lost'"));
		shadowOf(list).clickMenuItem(R.id.menu_import);
		Servers.waitFor(() -> SendReceiveTest.note("text = 'lost'") != null);
	}

	/** The options menu as the note list prepares it now. */
	static MenuItem menuItem(Activity activity, int id) {
		// A new menu goes through create and then prepare, so item visibility reflects the
		// activity's state at the time of the call.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	@Test
	public void storingDataOnTheCardMovesTheNotesToTheRemovableCard() throws Exception {
		AlarmTest.storeNote("on the card", 0, 0, 0);
		// Primary external storage is pointed at DataAdapter.internalSdcard and marked mounted,
		// and getExternalSdcard must then report the removable card.
		ShadowEnvironment.setExternalStorageDirectory(new File(DataAdapter.internalSdcard).toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			String removable = DataAdapter.getExternalSdcard();
			assertTrue(removable, removable.endsWith("target/storage/1A2B-3C4D"));
			// The card gets 1<<20 blocks in total, with 1<<19 free and 1<<19 available, so half of
			// it is free.
			ShadowStatFs.registerStats(removable, 1 << 20, 1 << 19, 1 << 19);
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			CheckBoxPreference storeOnSD = (CheckBoxPreference) settings.findPreference("storeDataOnSD");
			assertTrue(storeOnSD.isEnabled());
			// The click starts the move; the wait relies on the preference being enabled again
			// once the move is over.
			storeOnSD.performClick(settings.getPreferenceScreen());
			Servers.waitFor(storeOnSD::isEnabled);
			DataAdapter onCard = new DataAdapter();
			assertTrue(onCard.storesOnSD());
			// After the move, the data path is the card's root plus "/lovenotes", and the note's
			// result file must exist there.
			assertEquals(removable + "/lovenotes", onCard.getDataPath());
			onCard.open(true);
			DataAdapter.LoveNoteInfo moved = onCard.fetchLoveNote("text = 'on the card'");
			onCard.close();
			assertTrue(new File(removable + "/lovenotes", DataAdapter.getResultFileName(moved.getId())).exists());
		} finally {
			DataAdapter.externalSdcard = null; // the next test's phone has its card unmounted again
		}
	}

	@Test
	@Config(shadows = WallpaperServiceShadow.class)
	public void topNotesAsWallpaperHandTheWallpaperServiceTheirTiles() throws Exception {
		AlarmTest.storeNote("older", 0, 0, 0);
		AlarmTest.storeNote("newest", 0, 0, 0);
		NoteManagerActivity list = noteManager();
		shadowOf(list).clickMenuItem(R.id.menu_setWallPaper);
		Intent chooser = shadowOf(list).getNextStartedActivity();
		WallpaperActivity settings = Robolectric.buildActivity(WallpaperActivity.class, chooser).setup().get();
		settings.onSaveButtonClick(null);
		// The wallpaper settings' result is handed back to the list by hand; the wallpaper is then
		// built asynchronously.
		shadowOf(list).receiveResult(chooser, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		Servers.waitFor(() -> WallpaperServiceShadow.wallpaper != null);
		// six tiles chosen, two notes: a line through the first row of tiles crosses two of them
		Bitmap wallpaper = WallpaperServiceShadow.wallpaper;
		int top = 0;
		// Scanning down a quarter of the way across finds the first non-transparent row, which is
		// the top edge of the first row of tiles.
		while (Color.alpha(wallpaper.getPixel(wallpaper.getWidth() / 4, top)) == 0)
			top++;
		int tiles = 0;
		for (int x = 1; x < wallpaper.getWidth(); x++)
			if (Color.alpha(wallpaper.getPixel(x, top + 20)) > 0 && Color.alpha(wallpaper.getPixel(x - 1, top + 20)) == 0)
				tiles++;
		assertEquals(2, tiles);
		// The row as far from the bottom as the tiles begin from the top must stay transparent,
		// because the two notes fill no lower tile.
		assertEquals(0, Color.alpha(wallpaper.getPixel(wallpaper.getWidth() / 4, wallpaper.getHeight() - 1 - top)));
	}

	@Test
	public void aNoteUploadedAsATemplateReachesTheTemplateHost() throws Exception {
		Servers.start();
		long id = AlarmTest.storeNote("a sheet idea", 0, 0, 0);
		ChooseSheetActivity chooser = Robolectric.buildActivity(ChooseSheetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChooseSheetActivity.class).putExtra("EXTRA_ID", id).putExtra("EXTRA_SHOW_UPLOAD_ONLY", true)).setup().get();
		// onSheetClick receives a plain View whose tag is the note's id as a long.
		android.view.View sheet = new android.view.View(chooser);
		sheet.setTag(id);
		chooser.onSheetClick(sheet);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The upload directory under Servers.DATA may not exist yet, and list() then returns null,
		// which the wait allows for.
		File uploads = new File(Servers.DATA, "uploads");
		Servers.waitFor(() -> uploads.list() != null && uploads.list().length > 0);
		File uploaded = uploads.listFiles()[0];
		// The upload must match the note's result file byte for byte.
		assertArrayEquals(Files.readAllBytes(new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(id)).toPath()), Files.readAllBytes(uploaded.toPath()));
	}

	@Test
	public void aNoteSurvivesItsSerialisation() {
		DataAdapter.LoveNoteInfo note = new DataAdapter.LoveNoteInfo();
		note.setText("über & <tags>");
		note.setSheetType(42);
		note.setAlarmType(17);
		// Only "abc" survives a write and read of "abc#3", so the part from '#' on is not kept.
		note.setMsgSenderJid("abc#3");
		note.setSelfieCheck(true);
		DataAdapter.LoveNoteInfo copy = new DataAdapter.LoveNoteInfo();
		copy.ReadFromBuffer(note.WriteToBuffer());
		assertEquals("über & <tags>", copy.getText());
		assertEquals(42, copy.getSheetType());
		assertEquals(17, copy.getAlarmType());
		assertEquals("abc", copy.getMsgSenderJid());
		assertTrue(copy.hasSelfieCheckSet());
	}

	@Test
	public void noteIdListsKeepTheirIdsAcrossInstancesOnce() {
		NoteIdList ids = new NoteIdList(RuntimeEnvironment.getApplication());
		ids.addId(7);
		// The second addId(7) must not add a duplicate, and 9 is removed again, so a new list
		// built over the same context holds only 7.
		ids.addId(7);
		ids.addId(9);
		ids.removeId(9);
		NoteIdList again = new NoteIdList(RuntimeEnvironment.getApplication());
		assertEquals(1, again.m_list.size());
		assertTrue(again.containsId(7));
	}

	@Test
	public void aNoteKeptOnTopByAnOlderVersionStaysOnTop() {
		// A note id kept under the preference "showLoveNoteAlways" must be carried into the list
		// when a list is built, and must still be there in a second instance.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("showLoveNoteAlways", 5).commit();
		new NoteIdList(RuntimeEnvironment.getApplication());
		assertTrue(new NoteIdList(RuntimeEnvironment.getApplication()).containsId(5));
	}

	@Test
	public void aNoteKeptOnTopIsShownOverOtherApps() {
		long id = AlarmTest.storeNote("always visible", 0, 0, 0);
		// Drawing over other apps is allowed before the list receives a result that asks for the
		// note to stay on top.
		ShadowSettings.setCanDrawOverlays(true);
		NoteManagerActivity list = noteManager();
		list.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ID", id).putExtra("EXTRA_ALWAYS_ONTOP", true));
		Intent overlay;
		// Started services are taken from the queue until the overlay action appears, skipping any
		// other service the list started.
		do
			overlay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!"com.misatix.android.lovenotes.ACTION_OVERLAY".equals(overlay.getAction()));
		Robolectric.buildService(NotificationService.class, overlay).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
		// At least one view added to the window manager must contain the glass view.
		assertTrue(shown.stream().anyMatch(view -> view.findViewById(R.id.glassView) != null));
	}

	@Test
	public void aWidgetShowsTheLatestNoteAndATapOpensItAndTheDogEarTheNextOne() throws Exception {
		long older = AlarmTest.storeNote("older", 0, 0, 0);
		long latest = AlarmTest.storeNote("latest", 0, 0, 0);
		UpdateService.currentRevolvePos = 0; // a fresh process's widget starts at the top note
		AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// Creating the widget starts UpdateService; the loop skips other started services until it
		// finds that one.
		int widgetId = shadowOf(widgets).createWidget(AppWidget.class, R.layout.widget);
		Intent update;
		do
			update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!UpdateService.class.getName().equals(update.getComponent().getClassName()));
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		// The widget's picture is drawn asynchronously, so the test polls until its ImageView has
		// a drawable.
		Servers.waitFor(() -> {
			ImageView picture = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.noteImageView);
			return picture.getDrawable() != null;
		});
		// With the revolve position at 0, a tap must open the latest note.
		assertEquals(latest, tapWidget(widgets, widgetId).getLongExtra("EXTRA_ID", -1));

		// the dog-ear's broadcast starts the service with its action (AppWidget, before Android 8)
		service.withIntent(new Intent("ACTION_DOGEAR", null, RuntimeEnvironment.getApplication(), UpdateService.class)).startCommand(0, 2);
		ShadowLooper.idleMainLooper();
		// After one dog-ear step, the widget shows the next note, here the older one.
		assertEquals(older, tapWidget(widgets, widgetId).getLongExtra("EXTRA_ID", -1));
	}

	static Intent tapWidget(AppWidgetManager widgets, int widgetId) {
		// The tap's pending intent runs on the main looper, which is idled before the started
		// activity is read.
		shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.noteImageView).performClick();
		ShadowLooper.idleMainLooper();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NoteManagerActivity.class.getName(), opened.getComponent().getClassName());
		return opened;
	}

	@Test
	public void theFlowersPageIsCountedAndShown() throws Exception {
		Servers.start();
		NoteManagerActivity list = noteManager();
		shadowOf(list).clickMenuItem(R.id.menu_1800flowers);
		WebViewerActivity page = Robolectric.buildActivity(WebViewerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		WebView web = page.findViewById(R.id.webView);
		// The page must load exactly the HTML held in TemplateManager.html1800flowers.
		assertEquals(TemplateManager.html1800flowers, shadowOf(web).getLastLoadDataWithBaseURL().data);
		// The visit is counted when the backend's clicks.log contains the marker, written
		// asynchronously.
		Servers.waitFor(() -> Servers.backendFile("clicks.log").contains("x_love"));
	}

	@Test
	public void theWebsiteEntryOpensThePageTheVendorServes() throws Exception {
		Servers.start();
		NoteManagerActivity list = noteManager();
		shadowOf(list).clickMenuItem(R.id.menu_nosapp_website);
		WebViewerActivity page = Robolectric.buildActivity(WebViewerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
		// The URL the page loaded must answer with HTTP 200.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
	}

	@Test
	public void aStarDrawnOnANoteIsSavedWithItAroundTheSheetsCentre() throws Exception {
		NoteManagerActivity list = noteManager();
		list.onDrawNoteButtonClick(null);
		Intent editor = shadowOf(list).getNextStartedActivity();
		long id = editor.getLongExtra("EXTRA_ID", -1);
		ActivityController<DrawNoteActivity> controller = Robolectric.buildActivity(DrawNoteActivity.class, editor).setup();
		DrawNoteActivity draw = controller.get();
		// the first drawing of the app's run asks for the sheet first, then goes on when it comes back
		Intent sheet = shadowOf(draw).getNextStartedActivity();
		if (sheet != null && ChooseSheetActivity.class.getName().equals(sheet.getComponent().getClassName())) {
			// Answers the sheet request with result code 5 and the note's id, and pause/resume
			// lets the drawing screen carry on.
			shadowOf(draw).receiveResult(sheet, 5, new Intent().putExtra("EXTRA_ID", id));
			controller.pause().resume();
		}
		draw.onStarButtonClick(null);
		draw.onSaveButtonClick(null);
		Servers.waitFor(draw::isFinishing);
		assertTrue(SendReceiveTest.note(id).hasDrawing());
		ArrayList<?> paths = new DataAdapter().getPathsFromDrawingFile(id);
		// The star is saved as exactly one path.
		assertEquals(1, paths.size());
		// the star's ten points lie around the sheet's centre
		float sumX = 0, sumY = 0;
		for (Object line : ((DrawingHelpers.DrawingPath) paths.get(0)).lines) {
			sumX += ((DrawingHelpers.Line) line).x0;
			sumY += ((DrawingHelpers.Line) line).y0;
		}
		// Averaging the x0 of the star's ten lines gives its centre, which must lie within 2
		// pixels of half of masterSize in each axis.
		assertEquals(DrawingHelpers.masterSize[0] / 2f, sumX / 10, 2);
		assertEquals(DrawingHelpers.masterSize[1] / 2f, sumY / 10, 2);
	}

	/** The screen's drawing surface comes up, as the window system would report it. */
	static void showSurface(Activity activity) {
		// Without a surface id, the surface with id surfaceView is used.
		showSurface(activity, R.id.surfaceView);
	}

	static void showSurface(Activity activity, int surfaceId) {
		SurfaceView surface = activity.findViewById(surfaceId);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Each registered callback gets surfaceCreated and then surfaceChanged with a 480 by 640
		// RGBA_8888 surface, the order the window system uses.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
		}
	}

	static CropImageActivity cropper(Intent intent) throws Exception {
		// Writes a 640 by 480 cyan PNG to the cache directory for the cropper to open.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.CYAN);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// setClass changes the caller's intent, so that intent ends up aimed at CropImageActivity.
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
				intent.setClass(RuntimeEnvironment.getApplication(), CropImageActivity.class).putExtra("EXTRA_IMAGE_PATH", picture.getPath())).setup().get();
		showSurface(crop);
		return crop;
	}

	@Test
	public void aPictureCroppedForANoteDeletedMeanwhileIsNotPlacedAsSaved() throws Exception {
		// No note with id 4242 has been stored, so the cropper is saving for a note that does not
		// exist.
		CropImageActivity crop = cropper(new Intent().putExtra("EXTRA_ID", 4242L));
		crop.onSaveButtonClick(null);
		Servers.waitFor(crop::isFinishing);
		assertNull(shadowOf(crop).getNextStartedActivity());
		// RESULT_FIRST_USER + 1 equals 2, and no placing screen is started in this case.
		assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(crop).getResultCode());
	}

	@Test
	public void aPictureCroppedAndPlacedBecomesAPhotoNote() throws Exception {
		// Without a note id, saving the crop must start PhotoNoteActivity for a new note.
		CropImageActivity crop = cropper(new Intent());
		crop.onSaveButtonClick(null);
		Servers.waitFor(() -> shadowOf(crop).peekNextStartedActivity() != null);
		Intent place = shadowOf(crop).getNextStartedActivity();
		assertEquals(PhotoNoteActivity.class.getName(), place.getComponent().getClassName());
		long id = place.getLongExtra("EXTRA_ID", -1);
		PhotoNoteActivity photo = Robolectric.buildActivity(PhotoNoteActivity.class, place).setup().get();
		showSurface(photo);
		View autoFrame = photo.findViewById(R.id.drawModeAutoFrame);
		assertTrue(autoFrame.isShown());
		autoFrame.performClick();
		// Choosing auto frame disables its own button and enables the place-on-top mode.
		assertFalse(autoFrame.isEnabled());
		assertTrue(photo.findViewById(R.id.drawModePlaceOntop).isEnabled());
		photo.onSaveButtonClick(null);
		Servers.waitFor(photo::isFinishing);
		assertTrue(SendReceiveTest.note(id).hasPhoto());
		assertTrue(fileOf(DataAdapter.getPhotoFileName(id)));
		assertTrue(fileOf(DataAdapter.getResultFileName(id)));
	}

	@Test
	public void aPhotoNoteWithoutASheetKeepsItsPhotoWholeAsTheResult() throws Exception {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = new DataAdapter.LoveNoteInfo();
		// A sheet type of -1 means the photo has no sheet behind it.
		info.setSheetType(-1);
		info.setHasPhoto(true);
		long id = dataAdapter.createLoveNote(info);
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = dataAdapter.openPhotoFileOutput(id)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The rendered result keeps the photo's full width of 640.
		assertEquals(640, DrawingHelpers.renderAndSaveNoteAndPreview(RuntimeEnvironment.getApplication(), dataAdapter, dataAdapter.fetchLoveNote(id)).getWidth());
		dataAdapter.close();
		assertEquals(640, BitmapFactory.decodeFile(dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(id)).getPath()).getWidth());
		// The preview is a quarter of the result's width: 640 / 4 = 160.
		assertEquals(160, BitmapFactory.decodeFile(dataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(id)).getPath()).getWidth());
	}

	@Test
	public void aFrameMaskTwiceTheSheetsSizeStillFramesWhiteIntoTheSheet() {
		Bitmap sheet = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		sheet.eraseColor(Color.RED);
		Bitmap mask = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		// The black area spans x 50..149 and y 40..119 of the 200 by 160 mask; halved to the
		// sheet's 100 by 80, it covers x 25..74 and y 20..59.
		for (int x = 50; x < 150; x++)
			for (int y = 40; y < 120; y++)
				mask.setPixel(x, y, Color.BLACK);
		Bitmap framed = DrawingHelpers.getFramedBitmap(sheet, mask, null);
		// The sheet pixel (50,40) lies inside the halved black area and turns white, while (5,5)
		// lies outside it and keeps the sheet's red.
		assertEquals(Color.WHITE, framed.getPixel(50, 40));
		assertEquals(Color.RED, framed.getPixel(5, 5));
	}

	@Test
	public void aSheetColourPickedOnTheWheelIsSavedWithTheNote() throws Exception {
		long id = AlarmTest.storeNote("in colour", 0, 0, 0);
		ChooseSheetColorActivity wheel = Robolectric.buildActivity(ChooseSheetColorActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChooseSheetColorActivity.class).putExtra("EXTRA_ID", id).putExtra("EXTRA_HUE", 0)).setup().get();
		showSurface(wheel, R.id.colorView);
		// straight below the centre, in the ring: hue 90
		View colours = wheel.findViewById(R.id.colorView);
		// On the 480 by 640 surface the centre is (240,320); lifting the finger 160 pixels
		// straight below it, on the ring, must pick hue 90.
		wheel.onTouch(colours, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 320 + 160, 0));
		Servers.waitFor(wheel::isFinishing);
		// The chosen hue comes back as the result code and is also stored with the note.
		assertEquals(90, shadowOf(wheel).getResultCode());
		assertEquals(90, SendReceiveTest.note(id).getHueValue());
	}

	@Test
	public void theNewestNoteIsAnnouncedInTheNotificationUntilSwitchedOff() throws Exception {
		AlarmTest.storeNote("buy bread", 0, 0, 0);
		AlarmTest.storeNote("call mum", 0, 0, 0);
		AlarmTest.storeNote("remember the milk", 0, 0, 0);
		Robolectric.buildService(UpdateService.class, new Intent("ACTION_UPDATE")).create().startCommand(0, 1);
		// Services other than NotificationService are removed from the queue while waiting, so the
		// next one taken is the announcement.
		Servers.waitFor(() -> {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
			if (started != null && !NotificationService.class.getName().equals(started.getComponent().getClassName()))
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			return started != null && NotificationService.class.getName().equals(started.getComponent().getClassName());
		});
		Intent announce = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(NotificationService.class, announce).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under the id the app posts it with; its text must be the
		// newest of the three notes.
		Notification shown = shadowOf(notifications).getNotification(13372342);
		assertEquals("remember the milk", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference disable = (CheckBoxPreference) settings.findPreference("disableNotifications");
		disable.performClick(settings.getPreferenceScreen());
		// Switching notifications off must cancel every notification shown.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// Empties the queue of started services, so the next one read can only come from switching
		// notifications back on.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null)
			;
		disable.performClick(settings.getPreferenceScreen());
		// Switching them back on must start a service with the action ACTION_UPDATE.
		assertEquals("ACTION_UPDATE", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
	}
}
