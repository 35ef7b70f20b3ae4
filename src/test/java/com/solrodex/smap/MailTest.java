/*
 * Checks the mail flow end to end. storyMail puts one acquired, unread mail from c01 into the
 * database. The first test walks the notice, the per-character mailbox list, the mailbox and the
 * mail detail over it, asserting on view text and on DatabaseManager. The detail screen reads its
 * content from a scenario DB file with a file table; the mailbox tap downloads it, or the picture
 * test builds it itself. The sync test posts user data to the server and pulls it back with sync,
 * so its mail arrives without storyMail.
 */
package com.solrodex.smap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.item.MailItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.URLEncoder;

/**
 * The mail got in a story, the mailboxes by character, the mailbox and the mail itself.
 */
public class MailTest extends ScreensBTest {

	/** the story's <MAIL> as the engine keeps it (saved when read, acquired at the chapter's end) */
	private MailItem storyMail() {
		// The stored mail id is the auth code, while the mailbox later passes the image key name
		// as the mailId extra.
		MailItem mail = new MailItem();
		mail.setMailId(bean.getAuthCode());
		mail.setImageKeyName("m_s01_01");
		mail.setSender("c01");
		mail.setSubject("s01");
		mail.setBody("main.adv");
		mail.setTitle("About today");
		// The mailbox shows this value as the sender's name, as the tv_senderName assertion
		// checks.
		mail.setDetailUrl("Ren");
		mail.setReceivedTime(System.currentTimeMillis());
		// Saving and then acquiring leaves the mail acquired and unread. The unread mark and the
		// unread checks below depend on that state.
		DatabaseManager.getInstance().saveMailItem(mail);
		DatabaseManager.getInstance().acquireMail(mail);
		return mail;
	}

	@Test
	public void aMailGotInAStoryIsListedUnreadThenReadAndDeleted() throws Exception {
		storyMail();
		// the mail notice: its message; "read later" closes it
		YouHaveGotMailActivity notice = Robolectric.buildActivity(YouHaveGotMailActivity.class,
				new Intent(context, YouHaveGotMailActivity.class).putExtra("characterId", "c01")).setup().get();
		// Only the notice's message is checked; the read-later button then must finish the notice.
		assertEquals(context.getString(R.string.you_have_got_mail_message), ((TextView) notice.findViewById(R.id.tv_getMailMessageText)).getText().toString());
		notice.findViewById(R.id.iv_skipMailBoxBtn).performClick();
		assertTrue(notice.isFinishing());

		MailInfoActivity info = Robolectric.buildActivity(MailInfoActivity.class).setup().get();
		ListView boxes = (ListView) info.findViewById(R.id.lv_mailList);
		// tapRow also measures and lays out the list, so getChildAt(0) below returns a real row.
		// The unread mark is still visible after the tap.
		tapRow(boxes, 0);
		assertEquals(View.VISIBLE, boxes.getChildAt(0).findViewById(R.id.uiv_unread).getVisibility());
		// The mailbox intent carries the character id whose mails the next screen lists.
		Intent box = started(info, MailBoxActivity.class);
		assertEquals("c01", box.getStringExtra("characterId"));

		MailBoxActivity mailbox = Robolectric.buildActivity(MailBoxActivity.class, box).setup().get();
		ListView mails = (ListView) mailbox.findViewById(R.id.lv_mailList);
		tapRow(mails, 0);
		assertEquals("Ren", ((TextView) mails.getChildAt(0).findViewById(R.id.tv_senderName)).getText().toString());
		assertEquals("About today", ((TextView) mails.getChildAt(0).findViewById(R.id.tv_mailSubject)).getText().toString());
		// the tap downloads the mail's scenario DB, then opens the mail
		Intent[] detail = new Intent[1];
		// The one-slot array lets the lambda keep the intent it polls for. await idles the looper
		// and sleeps 100 ms per round for up to 100 rounds, so the download has about 20 s before
		// the test fails.
		await(() -> (detail[0] = shadowOf(mailbox).getNextStartedActivity()) != null);
		// The mailId extra is the image key name m_s01_01, not the auth code stored as the mail's
		// id.
		assertEquals("m_s01_01", detail[0].getStringExtra("mailId"));
		// filePath must name an existing file, the downloaded scenario DB that the detail screen
		// reads.
		assertTrue(new File(detail[0].getStringExtra("filePath")).exists());

		MailDetailActivity mail = Robolectric.buildActivity(MailDetailActivity.class, detail[0]).setup().get();
		// Just opening the detail marks the mail read, so no unread acquired mail remains for the
		// player.
		assertFalse(DatabaseManager.getInstance().hasUnreadAcquiredMail(bean.getAuthCode()));
		// the text mail: framed FROM / TO / SUBJECT / DATE and its text
		assertEquals("FROM : Ren", ((TextView) mail.findViewById(R.id.tv_fromLabel)).getText().toString());
		assertEquals("SUBJECT : About today", ((TextView) mail.findViewById(R.id.tv_subjectLabel)).getText().toString());
		// This text comes from the scenario DB's script; no field set on the MailItem holds it,
		// since its body only names main.adv.
		assertEquals("It was fun.\nSee you tomorrow!", ((TextView) mail.findViewById(R.id.tv_mailText)).getText().toString());
		// With text present, the picture view is gone; the picture-mail test checks the reverse.
		assertEquals(View.GONE, mail.findViewById(R.id.iv_mailImg).getVisibility());

		// onDelete is called with a null view, so the handler must not rely on the tapped view.
		mail.onDelete(null);
		assertEquals(context.getString(R.string.dialog_msg_mail_delete), shadowOf(dialog()).getMessage());
		dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The idle lets the confirmed delete run before the finish and the empty acquisition list
		// are checked.
		idle(100);
		assertTrue(mail.isFinishing());
		assertEquals(0, DatabaseManager.getInstance().getAcquisitionMailList(bean.getAuthCode(), "c01").size());
	}

	@Test
	public void aPictureMailShowsItsPictureWithoutTheTextFrame() throws Exception {
		storyMail();
		// The test builds the scenario DB itself, using the file(name, data) table the detail
		// screen reads, so nothing is downloaded.
		File db = new File(context.getFilesDir(), "picture_mail");
		SQLiteDatabase scenario = SQLiteDatabase.openOrCreateDatabase(db, null);
		scenario.execSQL("CREATE TABLE file(name TEXT, data BLOB)");
		ContentValues adv = new ContentValues();
		adv.put("name", "main.adv");
		// TEXT is empty and SRC names the picture row, which makes the detail show a picture mail.
		adv.put("data", "<MAIL MAILID=\"m_s01_01\" TITLE=\"About today\" NAME=\"Ren\" TEXT=\"\" SRC=\"ml.png\">");
		scenario.insert("file", null, adv);
		ContentValues picture = new ContentValues();
		picture.put("name", "ml.png");
		// The decoded bytes become the blob stored under the name that SRC refers to.
		picture.put("data", java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="));
		scenario.insert("file", null, picture);
		scenario.close();
		// The extras the mailbox would pass are given directly, with filePath pointing at the DB
		// just written.
		MailDetailActivity mail = Robolectric.buildActivity(MailDetailActivity.class, new Intent(context, MailDetailActivity.class)
				.putExtra("characterId", "c01").putExtra("mailId", "m_s01_01").putExtra("filePath", db.getAbsolutePath())).setup().get();
		assertEquals(View.VISIBLE, mail.findViewById(R.id.iv_mailImg).getVisibility());
		assertEquals(View.GONE, mail.findViewById(R.id.layout_text).getVisibility());
	}

	@Test
	public void aMailKeptOnTheServerFromAnotherDeviceComesBackWithTheSync() throws Exception {
		// readend_flg 0 and delete_flg 0 describe an unread, undeleted mail, which must come back
		// acquired and unread.
		JSONObject mail = new JSONObject().put("sid", "s01").put("title", "About today").put("adv_sheet", "main.adv")
				.put("receive_date", 1735689600000L).put("sender_name", "Ren").put("readend_flg", "0").put("delete_flg", "0");
		// The user data nests mails first by character id, then by mail id.
		String userData = new JSONObject().put("mails", new JSONObject().put("c01", new JSONObject().put("m_s01_01", mail))).toString();
		// The JSON is URL-encoded into the form body and posted under this player's auth code, so
		// the server holds it before the app syncs.
		post("r2/user_data/sync/", "authCode=" + bean.getAuthCode() + "&user_data=" + URLEncoder.encode(userData, "UTF-8"));

		MailInfoActivity info = Robolectric.buildActivity(MailInfoActivity.class).setup().get();
		// sync waits only for onSuccess; an error leaves its flag false and await fails the test.
		sync(info);
		MailBoxActivity mailbox = Robolectric.buildActivity(MailBoxActivity.class,
				new Intent(context, MailBoxActivity.class).putExtra("characterId", "c01")).setup().get();
		ListView mails = (ListView) mailbox.findViewById(R.id.lv_mailList);
		// Exactly one row shows the synced mail is listed once for c01.
		assertEquals(1, mails.getAdapter().getCount());
		assertTrue(DatabaseManager.getInstance().hasUnreadAcquiredMailForCharacter(bean.getAuthCode(), "c01"));
	}
}
