/*
 * Checks more wordings and limits of the settings page, and how MainActivity's onActivityResult
 * treats purchase results, on an app opened as in JobsTest.
 */
package fi.landalor.sittingbreaktimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings' wording and limits, and the results that MainActivity takes. */
public class ScreenRulesTest extends AppTestBase {

	@Test
	public void summariesWordEveryChoiceAndFifteenMinutesAreFree() throws Exception {
		open();
		// Clears dialogs from opening so the later check sees only what the standing detector
		// shows.
		ShadowAlertDialog.reset();
		assertEquals("3 reminders", preference("reminder_number_display").getSummary());
		// A choice of 0 is worded as No reminders.
		assertChanged("reminder_number_display", "0", "No reminders");
		assertEquals("2 minutes", preference("reminder_interval_display").getSummary());
		assertChanged("reminder_interval_display", "30", "30 seconds");
		assertEquals("Best Performance", preference("power_plan_display").getSummary());
		assertChanged("power_plan_display", "BALANCED", "Balanced");
		// Fifteen minutes needs no purchase.
		assertChanged("tracker_max_sitting_display", "15", "15 minutes");
		assertEquals(15, prefs.getInt(SettingsFragment.MAX_SITTING_MINUTES, 0));
		change("standing_detector", false);
		// Turning the detector off shows no warning.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onlyASuccessfulFullVersionPurchaseIsStored() throws Exception {
		open();
		ShadowAlertDialog.reset();
		activity.onActivityResult(1001, Activity.RESULT_OK, purchase("{\"productId\":\"other\"}"));
		// Another product, or a cancelled purchase, stores nothing and shows no dialog.
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, purchase("{\"productId\":\"full_version\"}"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Unreadable purchase data shows the error dialog, and the flag stays at the false written
		// on opening.
		activity.onActivityResult(1001, Activity.RESULT_OK, purchase("not json"));
		assertEquals("There was an error.", alertMessage());
		assertFalse(prefs.getBoolean(MainActivity.HAS_FULL_VERSION, true));
		// The product id matches whatever its case.
		activity.onActivityResult(1001, Activity.RESULT_OK, purchase("{\"productId\":\"FULL_VERSION\"}"));
		assertTrue(prefs.getBoolean(MainActivity.HAS_FULL_VERSION, false));
	}

	private static Intent purchase(String data) {
		return new Intent().putExtra("INAPP_PURCHASE_DATA", data);
	}
}
