/*
 * Robolectric tests that drive Calc as a user would: the helpers at the end type into fields, pick
 * units from the picker dialogs, tick preferences in a real SettingsActivity and fire menu items,
 * and each test then reads the answer text or button labels. Preferences persist between start()
 * calls within one test, so a second start sees the units, speed and what-is-new version saved by
 * the first, while Robolectric resets them between tests. Tracking and ad checks read the stub
 * Tracker's hits list and the stub AdView's label.
 */
package com.raldania.downloadcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalcTest {

	// the start: screen, ad, tracking and what is new

	@Test
	public void startShowsTheFieldsUnitsAndPrompt() {
		Calc calc = start();
		assertTrue(calc.getApplication() instanceof AnalyticsApplication);
		assertEquals("File size", text(calc, R.id.textFileSize));
		assertEquals("Already downloaded", text(calc, R.id.textAlreadyDownloaded));
		assertEquals("Average speed", text(calc, R.id.textAverageSpeed));
		// Default units before any pick: size in KiB, already downloaded as a percentage, speed in
		// KiB/s.
		assertEquals("KiB % KiB/s", units(calc));
		// With no speed typed, the answer is the prompt, not a time.
		assertEquals(calc.getString(R.string.please_enter_speed), text(calc, R.id.textAnswer));
	}

	@Test
	public void bannerShowsTheStandInAd() {
		// The stub labels the banner Test ad only when the request names the emulator test device,
		// so this checks that Calc adds it.
		assertEquals("Test ad", text(start(), R.id.adView));
	}

	@Test
	public void resumeSendsTheMainScreenView() {
		Calc calc = start();
		List<Map<String, String>> hits = ((AnalyticsApplication) calc.getApplication()).getTracker().hits;
		// The stub Tracker stores the screen name set at send time; after onResume the last hit
		// must be the main screen.
		assertEquals("Main screen opening", hits.get(hits.size() - 1).get("screen"));
	}

	@Test
	public void whatIsNewShowsOnceAfterInstall() {
		Calc calc = start();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(first.isShowing());
		assertEquals(calc.getString(R.string.about_version), shadowOf(first).getTitle());
		assertEquals(calc.getString(R.string.about_102), shadowOf(first).getMessage());
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click posts the dismissal; idling the main looper runs it before isShowing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.isShowing());

		Calc again = start();
		// The stored version now matches, so the second start builds no dialog and the latest one
		// is still the first.
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(calc.getString(R.string.please_enter_speed), text(again, R.id.textAnswer));
	}

	// download time

	@Test
	public void typingGivesTheDownloadTime() {
		Calc calc = start();
		type(calc, R.id.widgetFileSize, "102400");
		type(calc, R.id.widgetAverageSpeed, "1024");
		// 102400 KiB at 1024 KiB/s is 100 s, shown as 00:01:40.
		assertEquals("00:01:40", text(calc, R.id.textAnswer));
	}

	@Test
	public void longAnswersCountDaysAndYears() {
		Calc calc = start();
		type(calc, R.id.widgetAverageSpeed, "1");
		// At 1 KiB/s each KiB takes one second, so seconds() sets the time directly; 86400 s is 24
		// hours, which also reads as 1 day.
		assertEquals("24:00:00\nor 1 day 0:00:00", seconds(calc, 86400));
		// 176461 s is 49 h 1 min 1 s, or 2 days and 1:01:01.
		assertEquals("49:01:01\nor 2 days 1:01:01", seconds(calc, 2 * 86400 + 3661));
		// 365 days make a year, and a zero day count is written in the singular.
		assertEquals("8760:00:00\nor 365 days 0:00:00\nor 1 year 0 day 0:00:00", seconds(calc, 365 * 86400));
		// 400 days split as 1 year and 35 days, so a year counts as 365 days.
		assertEquals("9600:00:00\nor 400 days 0:00:00\nor 1 year 35 days 0:00:00", seconds(calc, 400 * 86400));
		assertEquals("17544:00:00\nor 731 days 0:00:00\nor 2 years 1 day 0:00:00", seconds(calc, 731 * 86400));
		// 733 = 2 * 365 + 3, so no leap day is counted.
		assertEquals("17592:00:00\nor 733 days 0:00:00\nor 2 years 3 days 0:00:00", seconds(calc, 733 * 86400));
	}

	// already downloaded

	@Test
	public void alreadyDownloadedIsTakenOff() {
		Calc calc = start();
		type(calc, R.id.widgetFileSize, "200");
		type(calc, R.id.widgetAverageSpeed, "1");
		type(calc, R.id.widgetAlreadyDownloadedSize, "25");
		// 25% of 200 KiB is done, leaving 150 KiB at 1 KiB/s: 150 s.
		assertEquals("00:02:30", text(calc, R.id.textAnswer));
		type(calc, R.id.widgetAlreadyDownloadedSize, "101");
		// 101% is more than the whole file, so the answer is an error text instead of a time.
		assertEquals(calc.getString(R.string.already_downloaded_too_big), text(calc, R.id.textAnswer));

		pick(calc, R.id.btnAlreadyDownloaded, "KiB");
		type(calc, R.id.widgetAlreadyDownloadedSize, "50");
		// In KiB, 50 of 200 done again leaves 150 KiB, 00:02:30.
		assertEquals("00:02:30", text(calc, R.id.textAnswer));
		type(calc, R.id.widgetAlreadyDownloadedSize, "201");
		// 201 KiB exceeds the 200 KiB file.
		assertEquals(calc.getString(R.string.already_downloaded_too_big), text(calc, R.id.textAnswer));
	}

	// unit pickers

	@Test
	public void pickedUnitsApplyAndAreRemembered() {
		Calc calc = start();
		type(calc, R.id.widgetFileSize, "1");
		type(calc, R.id.widgetAlreadyDownloadedSize, "50");
		type(calc, R.id.widgetAverageSpeed, "1");

		assertEquals(Arrays.asList("B", "KiB", "MiB", "GiB", "TiB"), choices(calc, R.id.btnUnits));
		pick(calc, R.id.btnUnits, "MiB");
		// Picking a unit also shows it in a toast.
		assertEquals("MiB", ShadowToast.getTextOfLatestToast());
		// 1 MiB is 1024 KiB; with 50% done, 512 KiB remain at 1 KiB/s: 512 s.
		assertEquals("00:08:32", text(calc, R.id.textAnswer));

		assertEquals(Arrays.asList("%", "B", "KiB", "MiB", "GiB", "TiB"), choices(calc, R.id.btnAlreadyDownloaded));
		pick(calc, R.id.btnAlreadyDownloaded, "KiB");
		// The 50 now means 50 KiB: 1024 - 50 = 974 KiB, 974 s.
		assertEquals("00:16:14", text(calc, R.id.textAnswer));

		// Byte rates run from largest to smallest, then bit rates from smallest up.
		assertEquals(Arrays.asList("TiB/s", "GiB/s", "MiB/s", "KiB/s", "B/s", "bps", "kbps", "Mbps", "Gbps", "Tbps"),
				choices(calc, R.id.btnSpeed));
		pick(calc, R.id.btnSpeed, "kbps");
		assertEquals("kbps", ShadowToast.getTextOfLatestToast());
		// kbps counts 1024 bits per second here: 974 KiB is 7979008 bits, and dividing by 1024
		// gives 7792 s, 2:09:52.
		assertEquals("02:09:52", text(calc, R.id.textAnswer));

		// A fresh start shows the three picked units, so the picks are saved.
		assertEquals("MiB KiB kbps", units(start()));
	}

	// number entry

	@Test
	public void usNumbersGroupWithCommas() {
		Calc calc = start();
		type(calc, R.id.widgetAverageSpeed, "1");
		type(calc, R.id.widgetFileSize, "1,024");
		// The comma groups thousands here: 1,024 is 1024 KiB, so 1024 s.
		assertEquals("00:17:04", text(calc, R.id.textAnswer));
		type(calc, R.id.widgetFileSize, "90E");
		// A trailing E is dropped: 90 KiB, 90 s.
		assertEquals("00:01:30", text(calc, R.id.textAnswer));
		type(calc, R.id.widgetFileSize, "2E3");
		// 2E3 is read as 2000, giving 2000 s.
		assertEquals("00:33:20", text(calc, R.id.textAnswer));
		type(calc, R.id.widgetFileSize, "E");
		// A lone E counts as zero, giving a zero time rather than the prompt.
		assertEquals("00:00:00", text(calc, R.id.textAnswer));
	}

	@Test
	@Config(qualifiers = "en-rGB")
	public void ukNumbersGroupWithCommas() {
		Calc calc = start();
		type(calc, R.id.widgetAverageSpeed, "1");
		type(calc, R.id.widgetFileSize, "1,024");
		// UK English groups with commas as US English does.
		assertEquals("00:17:04", text(calc, R.id.textAnswer));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void elsewhereCommaIsTheDecimalMark() {
		Calc calc = start();
		type(calc, R.id.widgetFileSize, "1 024");
		type(calc, R.id.widgetAverageSpeed, ",5");
		// A space groups thousands and the comma is the decimal mark: 1024 KiB at 0.5 KiB/s is
		// 2048 s, 00:34:08.
		assertEquals("00:34:08", text(calc, R.id.textAnswer));
	}

	@Test
	public void twoDecimalMarksCountAsZero() {
		Calc calc = start();
		type(calc, R.id.widgetAverageSpeed, "1");
		type(calc, R.id.widgetFileSize, "1.000.5");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(calc.getString(R.string.decimal_title), shadowOf(dialog).getTitle());
		assertEquals(calc.getString(R.string.decimal_error), shadowOf(dialog).getMessage());
		// Besides the dialog, the unreadable size is taken as 0, so the time is zero.
		assertEquals("00:00:00", text(calc, R.id.textAnswer));
	}

	// out of range

	@Test
	public void sizeAtSpeedZeroIsTooMuch() {
		Calc calc = start();
		type(calc, R.id.widgetFileSize, "1");
		type(calc, R.id.widgetAverageSpeed, "0");
		// Speed zero gives the too-much text instead of a time.
		assertEquals(calc.getString(R.string.too_much), text(calc, R.id.textAnswer));
	}

	// settings

	@Test
	public void settingsReachCalcAtOnce() {
		Calc calc = start();
		type(calc, R.id.widgetFileSize, "1024");
		type(calc, R.id.widgetAverageSpeed, "1");
		SettingsActivity settings = settings(calc);
		List<Map<String, String>> hits = ((AnalyticsApplication) calc.getApplication()).getTracker().hits;
		// Opening settings is tracked as a screen of its own.
		assertEquals("Settings screen opening", hits.get(hits.size() - 1).get("screen"));

		tick(settings, "pref_exa_checkbox");
		// Ticking exa adds exa units to the pickers at once, while Calc stays open.
		assertTrue(choices(calc, R.id.btnUnits).contains("EiB"));
		assertTrue(choices(calc, R.id.btnSpeed).contains("Ebps"));

		tick(settings, "pref_si_checkbox");
		assertEquals("kB % kB/s", units(calc));
		// Under SI the entered numbers keep their value in the new prefix, so 1024 kB at 1 kB/s is
		// still 1024 s.
		assertEquals("00:17:04", text(calc, R.id.textAnswer));
		// Exa is still on, so its SI form EB is offered.
		assertTrue(choices(calc, R.id.btnUnits).contains("EB"));
	}

	@Test
	public void exaFallsBackToPetaAndPetaToTera() {
		Calc calc = start();
		SettingsActivity settings = settings(calc);
		tick(settings, "pref_exa_checkbox");
		pick(calc, R.id.btnUnits, "EiB");
		pick(calc, R.id.btnAlreadyDownloaded, "EiB");
		pick(calc, R.id.btnSpeed, "Ebps");
		tick(settings, "pref_exa_checkbox");
		// Turning exa off moves each unit that was on exa down one step, to peta.
		assertEquals("PiB PiB Pbps", units(calc));

		tick(settings, "pref_peta_checkbox");
		tick(settings, "pref_peta_checkbox");
		// Peta is ticked twice and ends as it started, yet the units end one step lower, at tera.
		assertEquals("TiB TiB Tbps", units(calc));
	}

	@Test
	public void petaOffKeepsUnitsWhileExaIsOn() {
		Calc calc = start();
		SettingsActivity settings = settings(calc);
		tick(settings, "pref_exa_checkbox");
		tick(settings, "pref_peta_checkbox");
		pick(calc, R.id.btnUnits, "EiB");
		pick(calc, R.id.btnAlreadyDownloaded, "PiB");
		pick(calc, R.id.btnSpeed, "Ebps");
		tick(settings, "pref_peta_checkbox");
		// With exa still on, turning peta off leaves the PiB pick and the exa picks as they were.
		assertEquals("EiB PiB Ebps", units(calc));
	}

	// keep speed

	@Test
	public void speedIsKeptForTheNextStartOnlyWhenSet() {
		Calc calc = start();
		type(calc, R.id.widgetAverageSpeed, "5");
		Calc next = start();
		// The typed speed comes back on the next start.
		assertEquals("5", text(next, R.id.widgetAverageSpeed));

		tick(settings(next), "pref_downspeedvalue");
		// After the keep-speed preference is ticked, a fresh start leaves the speed field empty.
		assertEquals("", text(start(), R.id.widgetAverageSpeed));
	}

	// about and quit

	@Test
	public void aboutShowsTheVersionAndChangelog() {
		Calc calc = start();
		menu(calc, R.id.menuAbout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(calc.getString(R.string.menu_about), shadowOf(dialog).getTitle());
		String message = shadowOf(dialog).getMessage().toString();
		// The message opens with the title and version and ends with the 092 entry followed by the
		// 091 entry.
		assertTrue(message.startsWith(calc.getString(R.string.about_title) + calc.getString(R.string.about_version)));
		assertTrue(message.endsWith(calc.getString(R.string.about_092) + calc.getString(R.string.about_091)));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void quitFinishes() {
		Calc calc = start();
		menu(calc, R.id.menuQuit);
		// Quit finishes the activity rather than leaving it in the background.
		assertTrue(calc.isFinishing());
	}

	// helpers: what a user does

	private static Calc start() {
		// setup runs create, start, post-create, resume and visible, so the activity is fully on
		// screen with any startup dialog shown.
		return Robolectric.buildActivity(Calc.class).setup().get();
	}

	private static void type(Calc calc, int field, String text) {
		EditText input = calc.findViewById(field);
		// The field is focused first, as a user would do it; setText then fires the field's text
		// watchers, so Calc recomputes.
		input.requestFocus();
		input.setText(text);
	}

	private static String seconds(Calc calc, int seconds) {
		// Needs the speed already set to 1 KiB/s with KiB units, so the typed size equals the
		// seconds.
		type(calc, R.id.widgetFileSize, String.valueOf(seconds));
		return text(calc, R.id.textAnswer);
	}

	private static String text(Calc calc, int view) {
		return ((TextView) calc.findViewById(view)).getText().toString();
	}

	private static String units(Calc calc) {
		// Labels of the size, already-downloaded and speed unit buttons, separated by spaces.
		return text(calc, R.id.btnUnits) + " " + text(calc, R.id.btnAlreadyDownloaded) + " " + text(calc, R.id.btnSpeed);
	}

	private static List<CharSequence> choices(Calc calc, int button) {
		((Button) calc.findViewById(button)).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The picker is closed without a choice, so the units stay as they were.
		dialog.dismiss();
		return Arrays.asList(shadowOf(dialog).getItems());
	}

	private static void pick(Calc calc, int button, String unit) {
		((Button) calc.findViewById(button)).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The row is found by its label, not its position, since the lists change with settings.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(unit));
		// Runs the work that the click posts, so the new unit applies before the test reads the
		// answer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void menu(Calc calc, int item) {
		// Fires the options item directly, without opening the menu.
		calc.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
	}

	private static SettingsActivity settings(Calc calc) {
		menu(calc, R.id.menuSettings);
		// Robolectric records the started intent without launching it, so the settings activity is
		// built from that intent; it writes the same default preferences that Calc listens to.
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(calc).getNextStartedActivity()).setup().get();
	}

	private static void tick(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				// Clicking a checkbox row flips and saves its value, which notifies Calc's
				// listener.
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
			}
		}
	}
}
