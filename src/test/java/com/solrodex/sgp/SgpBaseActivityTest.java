/*
 * Drives the options menu of SgpWebviewActivity under Robolectric: each test builds the activity,
 * picks a menu item, then checks the alert dialog it raises and what that dialog's buttons do. The
 * SgpAppBean is seeded before the activity is built, because the About dialog and Init both act on
 * what the bean has stored. Ending the process is never real here; the kill is read back through
 * ShadowProcess.wasKilled for this process's pid.
 */
package com.solrodex.sgp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solrodex.AppTest;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The options menu of the platform screens: About, Exit, Init.
 */
public class SgpBaseActivityTest extends AppTest {

	private SgpAppBean bean;

	@Before
	public void setUpBean() {
		bean = SgpAppBean.getInstance(context);
	}

	/**
	 * Clicks the positive button of the newest dialog, then idles the main looper so work the
	 * click posted has run before the caller asserts.
	 */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aboutShowsTheVersionAndCopiesTheInvitationCode() {
		// Set before the activity is built, so the About dialog shows this code and the copy
		// button has it to copy.
		bean.setInvitationCode("INV12345");
		SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		// History only for the web service with a linked player
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.sgpMenuItemHistory).isVisible());
		shadowOf(activity).clickMenuItem(R.id.sgpMenuItemAbout);
		View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(((TextView) about.findViewById(R.id.sgpVersionBuild)).getText().toString().startsWith("Version "));
		assertEquals("INV12345", ((TextView) about.findViewById(R.id.sgpVersionInvite)).getText().toString());
		// not linked: no linked-account line
		assertEquals(View.GONE, about.findViewById(R.id.sgpVersionLinked).getVisibility());

		// The copy puts the code on the clipboard and then shows an info dialog, which becomes the
		// latest dialog read at the next assert.
		about.findViewById(R.id.sgpVersionCopyButton).performClick();
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INV12345", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.SGP_MSG_INFO_COPIED_CLIPBOARD),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void exitAsksThenEndsTheProcess() {
		SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.sgpMenuItemExit);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.SGP_MSG_CONFIRM_EXIT), String.valueOf(shadowOf(confirm).getMessage()));
		// The negative button must leave the process alive; the menu item is then clicked again to
		// raise a fresh confirm for the positive path.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		shadowOf(activity).clickMenuItem(R.id.sgpMenuItemExit);
		ok();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void initDeletesTheStoredIdsThenEndsTheProcess() throws Exception {
		// getUserId creates and stores a term id and setAuthCode stores an auth code, so Init has
		// both stored values to delete.
		bean.getUserId();
		bean.setAuthCode("AUTH1", null);
		SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		// Init is selected by the plain item id 1, the same id SgpOauthActivityTest looks up in
		// the built menu.
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(activity.getString(R.string.SGP_MSG_CONFIRM_INIT),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ok();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Both reads come back null, so Init removed the stored files themselves and not only the
		// bean's cached values.
		assertNull(SgpUtility.reconcileTermId(context));
		assertNull(SgpUtility.loadAuthPair(context));
	}
}
