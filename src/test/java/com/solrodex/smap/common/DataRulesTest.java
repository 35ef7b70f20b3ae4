/*
 * Checks the data layer's rules without any screen. A fixed metadata JSON is parsed into items or
 * applied to LoadDataManager, and DatabaseManager is initialized directly on the test context for
 * the mail store and sync checks. Each test builds its state from METADATA, changes flags on the
 * in-memory items, and checks how a later parse, the new-content queries or a migration treat
 * them. The JSON is written with single quotes and made valid by turning every single quote into a
 * double quote.
 */
package com.solrodex.smap.common;

import static org.junit.Assert.*;

import com.solrodex.smap.ScreensATest;
import com.solrodex.smap.api.MetadataInfoApiResult;
import com.solrodex.smap.api.UserDataSyncResult;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.MailItem;
import com.solrodex.smap.item.PhotoAlbumItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.utils.GlobalPreferences;
import com.solrodex.smap.utils.UnreadUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/**
 * The rules the data layer rests on: metadata into items, the new-content flags, NG words, the mail store,
 * the legacy unread marks.
 */
public class DataRulesTest extends ScreensATest {

	/** a file object of the metadata */
	private static String file(String name) {
		// Builds a file object whose key_name is the given name, with a url under a local content
		// path and fixed updated and size values; for example, file("i01.png") gives key_name
		// i01.png and size 10.
		return "{'key_name':'" + name + "','url':'http://127.0.0.1:18080/content/" + name + "','updated':1735689600,'size':10}";
	}

	/**
	 * One character c01 with two scenarios: s01, of type 1, with an outline, a sqlite entry and
	 * one still; s02, of type 2, with none. It also holds one album p01 with one still, one news
	 * item, faq and startup guide, two invitation groups, NG word lists and one character home
	 * html. No value may contain a quote of its own, since every single quote is replaced.
	 */
	private static final String METADATA = ("{'appid':'smap','version':'1','character':[{'id':'c01','name':'Ren','first_name':'Ren',"
			+ "'mypage':" + file("c01_mypage.png") + ",'scenario':[{'id_c':'s01','id':'s01','title':'Walk','type':1,'outline':" + file("s01_outline.png")
			+ ",'sqlite':{'key_name':'s01.db','updated':1,'size':2},'still':[{'id':'s01_01','image_name':'ZXZfczAxXzAxLnBuZw=='}]},"
			+ "{'id_c':'s02','id':'s02','title':'Rain','type':2}],"
			+ "'photo':[{'id_c':'p01','id':'p01','sample':" + file("p01_sample.png") + ",'still':[{'id':'p01_01','image_name':'YWxfcDAxXzAxLnBuZw=='}]}]}],"
			+ "'news':[{'id_c':'n01','title':'Hello','updated':1735689600,'key_name':'n01'}],"
			+ "'faq':[{'id':'q01','btn_img':" + file("q01_btn.png") + ",'updated':1,'key_name':'q01'}],"
			+ "'startupguid':[{'id':'g01','btn_img':" + file("g01_btn.png") + ",'updated':1,'key_name':'g01'}],"
			+ "'invitation':{'basic':{'0':[{'id':'i01','still':" + file("i01.png") + "}],'1':[{'id':'i02','still':" + file("i02.png") + ",'persons':1}]}},"
			+ "'ng_word':{'first_name':['admin'],'last_name':['root']},'html':{'charctor_home':[" + file("c01.html") + "]}}").replace('\'', '"');

	private static MetadataInfoApiResult parse() throws Exception {
		// Parses METADATA as a 200 response for auth code AUTH, passing the raw string beside the
		// parsed object.
		return new MetadataInfoApiResult(200, new JSONObject(METADATA), METADATA, "AUTH");
	}

	@Test
	public void metadataParsesIntoItemsByProductIdAndFileName() throws Exception {
		MetadataInfoApiResult result = parse();
		CharacterItem c01 = result.getCharacters().get(0);
		assertEquals("c01", c01.getCharacterId());
		assertEquals("c01_mypage.png", c01.getMypageKeyName());
		ScenarioItem s01 = c01.getScenarios().get(0);
		assertEquals("s01", s01.getScenarioProductId());
		assertEquals("s01_outline.png", s01.getOutlineKeyName());
		// The size 2 comes from the sqlite object, not from the file() default of 10.
		assertEquals(2, s01.getScenarioSqliteSize());
		// The metadata stores still image names encoded; these getters must return the plain file
		// names asserted here.
		assertEquals("ev_s01_01.png", s01.getStills().get(0).getDecodedImageName());
		assertEquals("al_p01_01.png", c01.getPhotoAlbums().get(0).getStills().get(0).getDecodedTitle());
		// only type 1 scenarios are listed as scenario ids
		assertEquals(Arrays.asList("s01"), result.getScenarioIds());
		assertEquals("n01", result.getNews().get(0).getFileKeyName());
		assertEquals("q01_btn.png", result.getFaqs().get(0).getButtonImageKeyName());
		assertEquals("g01", result.getStartupGuides().get(0).getStartupGuideId());
		// Invitation group "0" becomes the primary stills and group "1" the secondary stills.
		assertEquals("i01", result.getInvitation().getPrimaryStills().get(0).getStillId());
		assertEquals("i02.png", result.getInvitation().getSecondaryStills().get(0).getStillKeyName());
		assertEquals("c01.html", result.getCharaHomes().get(0).getFileKeyName());
	}

	@Test
	public void ngWordsGoToTheirListsAndReloadedMetadataKeepsTheLocalFlags() throws Exception {
		// applyMetaData is static and fills the LoadDataManager singleton that is read back below.
		LoadDataManager.applyMetaData(new JSONObject(METADATA));
		LoadDataManager ldm = LoadDataManager.getInstance();
		// The first_name NG list is read back through getStillIds, and the last_name list through
		// getNewsIds.
		assertEquals(Arrays.asList("admin"), ldm.getStillIds());
		assertEquals(Arrays.asList("root"), ldm.getNewsIds());

		ldm.findPhotoAlbum("c01", "p01").setPurchaseFlg(1);
		ldm.findScenarioInAll("s01").setUnReadFlg(1);
		ldm.getNews().get(0).setUnReadFlg(1);
		// A fresh parse after local flags were set must carry the purchase and read flags over by
		// id, while s02, never flagged, stays 0.
		MetadataInfoApiResult fresh = parse();
		assertEquals(1, fresh.getCharacters().get(0).getPhotoAlbums().get(0).getPurchaseFlg());
		assertEquals(1, fresh.getCharacters().get(0).getScenarios().get(0).getUnReadFlg());
		assertEquals(0, fresh.getCharacters().get(0).getScenarios().get(1).getUnReadFlg());
		assertEquals(1, fresh.getNews().get(0).getUnReadFlg());
	}

	@Test
	public void onlyUnlockedUnreadStillsOfBoughtAlbumsAreNew() throws Exception {
		LoadDataManager.applyMetaData(new JSONObject(METADATA));
		LoadDataManager ldm = LoadDataManager.getInstance();
		// locked stills and stills of albums not bought are not new
		assertFalse(ldm.hasNewItems());
		PhotoAlbumItem album = ldm.findPhotoAlbum("c01", "p01");
		// Once the album is bought, its still counts as new for c01. Setting its unread flag to 1
		// then marks it read, and nothing stays new in all.
		album.setPurchaseFlg(1);
		assertTrue(ldm.hasNewContents("c01"));
		album.getStills().get(0).setUnreadFlg(1);
		assertFalse(ldm.hasNewContentsInAll());
		// a still unlocked by the story is new until it is read
		ldm.markScenarioStillRead("s01", "s01_01");
		assertTrue(ldm.hasNewContents("c01"));
		// As with the album still, a flag of 1 means read, so no item is new after it.
		ldm.findScenarioStillItem("c01", "s01", "s01_01").setUnReadFlg(1);
		assertFalse(ldm.hasNewItems());
		// Unlocking the group "1" invitation still makes the invitation stills new. The news item,
		// never flagged, is new as well.
		ldm.findInvitationExtraStill("i02").setLockFlg(1);
		assertTrue(ldm.hasNewInvitationStills());
		assertTrue(ldm.hasNewNews());
	}

	@Test
	public void aSyncWithEmptyObjectsKeepsTheLocalData() throws Exception {
		LoadDataManager.applyMetaData(new JSONObject(METADATA));
		// The sync result writes through DatabaseManager, so the database is initialized before it
		// is built.
		DatabaseManager.initialize(context);
		// Building the result applies the sync. The purchased flag of s01 is taken, while the
		// empty still, photo, mails and news objects must not clear the lists that came from
		// metadata.
		new UserDataSyncResult(200, new JSONObject("{'scenario':{'s01':{'purchased_flg':1,'still':{}}},'photo':{},'mails':{'c01':{}},'news':{}}"
				.replace('\'', '"')), "AUTH");
		ScenarioItem s01 = LoadDataManager.getInstance().findScenarioInAll("s01");
		assertEquals(1, s01.getPurchaseFlg());
		assertEquals(1, s01.getStills().size());
		assertEquals(1, LoadDataManager.getInstance().getNews().size());
	}

	private static MailItem mail(String authCode, String mailId) {
		// The first argument goes into the mail id field and the second into the image key name.
		// The store calls below look a mail up by these same two values, and sender c01 is the
		// character the lists filter on.
		MailItem mail = new MailItem();
		mail.setMailId(authCode);
		mail.setImageKeyName(mailId);
		mail.setSender("c01");
		mail.setSubject("s01");
		mail.setBody("s01_mail.adv");
		mail.setTitle("Hello");
		mail.setDetailUrl("Ren");
		return mail;
	}

	@Test
	public void aMailIsListedOnceAcquiredUnreadUntilReadAndGoneWhenDeleted() {
		DatabaseManager.initialize(context);
		DatabaseManager db = DatabaseManager.getInstance();
		db.saveMailItem(mail("AUTH", "m01"));
		// A mail that is only saved is neither listed nor counted as unread until acquireMail.
		assertTrue(db.getAcquisitionMailList("AUTH", "c01").isEmpty());
		assertFalse(db.hasUnreadAcquiredMail("AUTH"));

		db.acquireMail(mail("AUTH", "m01"));
		MailItem listed = db.getAcquisitionMailList("AUTH", "c01").get(0);
		assertEquals("m01", listed.getImageKeyName());
		assertEquals("Ren", listed.getDetailUrl());
		assertTrue(db.hasUnreadAcquiredMailForCharacter("AUTH", "c01"));
		// Unread state is kept per auth code, so another code sees none.
		assertFalse(db.hasUnreadAcquiredMail("OTHER"));

		db.markMailRead("AUTH", "m01");
		// After markMailRead, the unread check turns false and the stored mail's priority field
		// reads 1.
		assertFalse(db.hasUnreadAcquiredMail("AUTH"));
		assertEquals(1, db.getMail("AUTH", "m01").getPriority());
		db.markMailDeleted(listed);
		// Deleting removes the mail from the acquisition list.
		assertTrue(db.getAcquisitionMailList("AUTH", "c01").isEmpty());
		// the sync still sends it, with its delete flag
		assertEquals(1, db.getAcquisitionMailListByUserSync("AUTH", null).get(0).getMailType());
	}

	@Test
	public void legacyUnreadMarksBecomeReadFlagsOnce() throws Exception {
		LoadDataManager.applyMetaData(new JSONObject(METADATA));
		GlobalPreferences prefs = GlobalPreferences.getInstance();
		// Legacy preference strings: a newline-separated read news list, an unlock path of
		// character, scenario and still, and an unread photo entry whose album is not in METADATA.
		prefs.putDefaultString("read_news_list", "n01\n");
		prefs.putDefaultString("still_unlock_list", "unlock/c01/s01/s01_01");
		prefs.putDefaultString("unread_photo_list", "unread_c01_other\n");
		UnreadUtils.migrateToReadFlags(context);
		LoadDataManager ldm = LoadDataManager.getInstance();
		// The read news item gets flag 1, and the unlocked still becomes both unlocked and read.
		assertEquals(1, ldm.getNews().get(0).getUnReadFlg());
		assertEquals(1, ldm.findScenarioStillItem("c01", "s01", "s01_01").getLockFlg());
		assertEquals(1, ldm.findScenarioStillItem("c01", "s01", "s01_01").getUnReadFlg());

		// A second run must not reapply the legacy marks, so a flag reset to 0 stays 0.
		ldm.getNews().get(0).setUnReadFlg(0);
		UnreadUtils.migrateToReadFlags(context);
		assertEquals(0, ldm.getNews().get(0).getUnReadFlg());
	}
}
