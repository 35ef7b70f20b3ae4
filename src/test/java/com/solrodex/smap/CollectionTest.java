/*
 * Walks the collection screens by building activities, tapping rows and buttons, and following
 * each started intent into the next screen with the helpers inherited from ScreensBTest. Purchases
 * go through InAppBillingService, which accepts them only after setPaid. Server-side state is made
 * with post calls to the API and brought to the device with sync. A still counts as extracted once
 * its thumbnail file exists under cacheDir/stillCache/Thumbnail, and the tests await those files.
 * The album tests share one chain: photoDetail opens the first story's stills, albumTab switches
 * to the album list and taps its first still, and buyRowZero accepts the offer that tap brings up.
 */
package com.solrodex.smap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.MailItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The collection (men, photo stories and albums, photo bonus, enlarging and saving stills).
 */
public class CollectionTest extends ScreensBTest {

	@Test
	public void theCollectionShowsItsButtonsByTheirRulesAndOpensTheirScreens() {
		// setup() runs through onResume, where the buttons' visibility is decided.
		CollectionActivity screen = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		// x02_06_men exists, the store code is not "91", mail_type is "1": all four are shown
		Object[][] buttons = { { R.id.iv_men, MenActivity.class }, { R.id.iv_photo, PhotoInfoActivity.class },
				{ R.id.iv_bonus, PhotoBonusActivity.class }, { R.id.iv_mail, MailInfoActivity.class } };
		// Each button must be visible, and its click must start the screen it is paired with;
		// started checks the started intent against that class.
		for (Object[] b : buttons) {
			View button = screen.findViewById((Integer) b[0]);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			started(screen, (Class<?>) b[1]);
		}
		// the men: the intro image of each character shown (c02 only after a purchase of its story)
		MenActivity men = Robolectric.buildActivity(MenActivity.class).setup().get();
		assertEquals(1, ((android.view.ViewGroup) men.findViewById(R.id.layout_crmap)).getChildCount());
	}

	@Test
	public void theMailBadgeFollowsTheUnreadMailsWhenTheCollectionComesBack() {
		ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class).setup();
		View badge = controller.get().findViewById(R.id.uiv_mailUnread);
		assertEquals(View.GONE, badge.getVisibility());
		// The mail id is the auth code and the image key is m_s01_01, the same pair that
		// markMailRead uses further down.
		MailItem mail = new MailItem();
		mail.setMailId(bean.getAuthCode());
		mail.setImageKeyName("m_s01_01");
		mail.setSender("c01");
		mail.setSubject("s01");
		mail.setBody("main.adv");
		DatabaseManager.getInstance().acquireMail(mail);
		// Pausing and resuming makes the screen count its unread mails again, which is when the
		// badge follows the database.
		controller.pause().resume();
		assertEquals(View.VISIBLE, badge.getVisibility());
		DatabaseManager.getInstance().markMailRead(bean.getAuthCode(), "m_s01_01");
		controller.pause().resume();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void aStoryStillGotInTheStoryIsEnlargedAfterItsScenarioDbIsDownloaded() throws Exception {
		// the story was bought (its full DB has the still) and the still got in it
		post("purchase/scenario/", "authCode=" + bean.getAuthCode() + "&sid=s01&signatureItems=%7B%7D");
		// This marks the still s01_01 of story s01 as got, which is the condition for it to be
		// listed.
		LoadDataManager.getInstance().markScenarioStillRead("s01", "s01_01");
		PhotoDetailActivity detail = photoDetail();
		ListView list = (ListView) detail.findViewById(R.id.lv_photo);
		// no thumbnail yet: the tap downloads the scenario DB and extracts its stills
		tapRow(list, 0);
		await(() -> new File(context.getCacheDir(), "stillCache/Thumbnail/ev_s01_01.png").exists());
		// The idle lets the download's UI callbacks finish before the check that no screen was
		// opened.
		idle(200);
		assertNull(shadowOf(detail).getNextStartedActivity());
		// Now that the thumbnail exists, the same tap opens the enlarged still.
		tapRow(list, 0);
		Intent enlarge = started(detail, PhotoEnlargeActivity.class);
		assertEquals("story", enlarge.getStringExtra("still_type"));
		PhotoEnlargeActivity photo = Robolectric.buildActivity(PhotoEnlargeActivity.class, enlarge).setup().get();
		// a tap shows the header and the still's message
		assertEquals(View.GONE, photo.findViewById(R.id.titleBar).getVisibility());
		photo.findViewById(R.id.iv_main).performClick();
		assertEquals(View.VISIBLE, photo.findViewById(R.id.titleBar).getVisibility());
		assertEquals("Thank you for today.", ((TextView) photo.findViewById(R.id.tv_msg)).getText().toString());
		// save writes the still to the device's pictures and says so
		photo.onSave(null);
		assertEquals(context.getString(R.string.dialog_msg_still_enlarge_saved), shadowOf(dialog()).getMessage());
		// Exactly one file in the public pictures directory: the saved still.
		assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);
	}

	@Test
	public void anAlbumIsOfferedAtItsPriceAndStaysLockedWhileTheStoreIsUnpaid() throws Exception {
		PhotoDetailActivity detail = albumTab();
		// The album's price label contains the store price 120.
		assertTrue(((TextView) detail.findViewById(R.id.tv_priceLabel)).getText().toString().contains("120"));
		// The store is unpaid here, so the purchase fails: the album stays locked and no screen
		// opens.
		buyRowZero(detail);
		assertEquals(context.getString(R.string.dialog_msg_purchase_failed), shadowOf(dialog()).getMessage());
		assertFalse(LoadDataManager.getInstance().findPhotoAlbum("c01", "p01").isPurchased());
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void aPaidAlbumIsRegisteredDownloadedAndItsStillsUnlocked() throws Exception {
		// With setPaid the store accepts, so buyRowZero goes on to register and download the
		// album.
		InAppBillingService.setPaid(context, true);
		PhotoDetailActivity detail = albumTab();
		buyRowZero(detail);
		// The test awaits the thumbnail of the album's second still, then checks that the first
		// still's thumbnail exists too.
		await(() -> new File(context.getCacheDir(), "stillCache/Thumbnail/al_p01_02.png").exists());
		idle(200);
		assertTrue(LoadDataManager.getInstance().findPhotoAlbum("c01", "p01").isPurchased());
		assertTrue(new File(context.getCacheDir(), "stillCache/Thumbnail/al_p01_01.png").exists());
		// Row 1 is still p01_02, which opens as an album still.
		tapRow((ListView) detail.findViewById(R.id.lv_photo), 1);
		Intent enlarge = started(detail, PhotoEnlargeActivity.class);
		assertEquals("album", enlarge.getStringExtra("still_type"));
		assertEquals("p01_02", enlarge.getStringExtra("photo_still_id"));
	}

	@Test
	public void aBonusStillIsLockedUntilAnInvitationUnlocksIt() throws Exception {
		PhotoBonusActivity bonus = Robolectric.buildActivity(PhotoBonusActivity.class).setup().get();
		ListView list = (ListView) bonus.findViewById(R.id.lv_bonusInviter);
		// all: the inviter's still, then the invitee's; both locked
		assertEquals(2, list.getAdapter().getCount());
		// Tapping the locked invitee still opens nothing.
		tapRow(list, 1);
		assertNull(shadowOf(bonus).getNextStartedActivity());
		// a buyer entered a friend's code (the server unlocks the invitee's still); the user-data sync brings it
		String friend = post("create/", "termId=friend").getJSONObject("entry").getString("invitationCode");
		// The player buys story s01 first, then enters the friend's code; the server unlocks the
		// invitee still only for a player who has bought.
		post("purchase/scenario/", "authCode=" + bean.getAuthCode() + "&sid=s01&signatureItems=%7B%7D");
		post("invitation/index", "authCode=" + bean.getAuthCode() + "&invite_id=" + friend);
		// The unlock exists only on the server until this sync brings it to the device.
		sync(bonus);
		tapRow(list, 1);
		Intent enlarge = started(bonus, PhotoEnlargeActivity.class);
		assertEquals("invitee", enlarge.getStringExtra("still_type"));
		assertEquals("i01", enlarge.getStringExtra("photo_still_id"));
		// The enlarge screen loaded the still's bitmap, so the unlocked still is really available.
		assertNotNull(Robolectric.buildActivity(PhotoEnlargeActivity.class, enlarge).setup().get().stillData.getBitmap());
	}

	private PhotoDetailActivity photoDetail() throws Exception {
		PhotoInfoActivity info = Robolectric.buildActivity(PhotoInfoActivity.class).setup().get();
		tapRow((ListView) info.findViewById(R.id.lv_photoList), 0);
		// The detail screen is built from the intent the info screen started, so it sees the
		// extras of the first story row.
		PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class, started(info, PhotoDetailActivity.class)).setup().get();
		// The idle lets the detail list finish loading before callers tap its rows.
		idle(100);
		return detail;
	}

	private PhotoDetailActivity albumTab() throws Exception {
		PhotoDetailActivity detail = photoDetail();
		detail.findViewById(R.id.iv_collectionBtn).performClick();
		idle(100);
		// The first album still has no thumbnail, so this tap brings up the purchase offer that
		// buyRowZero answers.
		tapRow((ListView) detail.findViewById(R.id.lv_photo), 0);
		return detail;
	}

	/** the album's first still: no thumbnail, so its tap offers the album; the confirmation is accepted */
	private void buyRowZero(PhotoDetailActivity detail) throws Exception {
		assertEquals(context.getString(R.string.dialog_msg_billing_start), shadowOf(dialog()).getMessage());
		dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The idle lets the purchase flow and its dialogs run before the caller asserts.
		idle(200);
	}
}
