/*
 * Drives SgpWebviewActivity's start outcomes directly through its startFinishedListener, calling
 * onStartFinished and onStartFailed as a start request would, then reads the newest alert dialog.
 * clickLatestDialog and latestMessage are package-private so SgpOauthActivityTest and
 * SgpWebGameStartTest reuse them. Missing external storage and an offline tap with retry are also
 * covered.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.solrodex.AppTest;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.stubs.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * SgpWebviewActivity's screens: the first screen, the error dialogs by status, the network retry.
 */
public class SgpWebviewActivityTest extends AppTest {

	/**
	 * Idles the main looper after the click so the button's posted work has run before the caller
	 * checks.
	 */
	static void clickLatestDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * String.valueOf turns a dialog without a message into the text "null", so an equals check
	 * fails instead of throwing.
	 */
	static String latestMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void theFirstScreenTransfersThroughTheGoogleAccountAndStartsThePlayer() throws Exception {
		SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		// no auth code came back: the first screen
		activity.startFinishedListener.onStartFinished("term", "");
		assertNotNull(activity.findViewById(R.id.sgpFirstBase));

		// The first screen's button opens SgpOauthActivity with requestCode 2.
		activity.findViewById(R.id.sgpFirstBtnFFTV).performClick();
		Intent oauth = shadowOf(activity).getNextStartedActivity();
		assertEquals(SgpOauthActivity.class.getName(), oauth.getComponent().getClassName());
		assertEquals(2, oauth.getIntExtra("requestCode", 0));

		// the account screen answers "no player has this Google id": a new player keeps it
		shadowOf(activity).receiveResult(oauth, 404, new Intent().putExtra("googleId", "player@example.com"));
		assertEquals("com.solrodex.smap.MyPageActivity", next(activity).getComponent().getClassName());
		SgpAppBean bean = SgpAppBean.getInstance(context);
		assertEquals("player@example.com", GameServer.linkedGoogleId(bean.getTermId()));
	}

	@Test
	public void eachFailedStatusHasItsDialogAnd433LeadsToTheAccountLink() throws Exception {
		SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		// statuses[i] must raise a message starting with messages[i]; 900 matches no known status
		// and gets the generic error.
		int[] statuses = {404, 432, 434, 900};
		int[] messages = {R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN, R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT,
				R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE, R.string.SGP_MSG_ERR_OTHER};
		for (int i = 0; i < statuses.length; i++) {
			activity.startFinishedListener.onStartFailed(statuses[i]);
			assertTrue(latestMessage().startsWith(activity.getString(messages[i])));
		}
		// After the loop the latest dialog is the one for 900, whose message ends with a code
		// built from that status.
		assertTrue(latestMessage().endsWith("CODE:GS900"));
		activity.startFinishedListener.onStartFailed(499);
		// For 499 the new-version notice is the whole message, with no code appended.
		assertEquals(activity.getString(R.string.SGP_MSG_INFO_USE_NEW_VERSION), latestMessage());

		// 433 asks to link an account; its positive button opens SgpOauthActivity with requestCode
		// 4.
		activity.startFinishedListener.onStartFailed(433);
		assertEquals(activity.getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID), latestMessage());
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		Intent oauth = shadowOf(activity).getNextStartedActivity();
		assertEquals(SgpOauthActivity.class.getName(), oauth.getComponent().getClassName());
		assertEquals(4, oauth.getIntExtra("requestCode", 0));
	}

	@Test
	public void withoutStorageTheTitleSaysSoAndTheScreenCloses() {
		// Storage is removed before the build, overriding the mounted state AppTest sets.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		assertEquals(activity.getString(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE), latestMessage());
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aTapOfflineAsksToRetryAndTheRetryRegisters() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		tap(activity.findViewById(R.id.sgpTitleBase));
		// The offline dialog shows only after the tap's work has run on the looper, so the loop
		// waits until a dialog exists.
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			idle(50);
		}
		assertEquals(activity.getString(R.string.SGP_MSG_ERR_NETWORK), latestMessage());

		// The network is restored before the retry, so the retry registers instead of failing
		// again.
		shadowOf(cm).setActiveNetworkInfo(online);
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("com.solrodex.smap.MyPageActivity", next(activity).getComponent().getClassName());
		assertTrue(SgpAppBean.getInstance(context).getAuthCode().length() > 0);
	}
}
