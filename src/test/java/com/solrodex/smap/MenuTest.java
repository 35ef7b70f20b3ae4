/*
 * Exercises the menu list's buttons, the screens behind them and the news, over the sample content
 * that ScreensBTest sets up. Most checks tap a view, take the started intent with started (which
 * asserts its class), and open the next screen from that intent. Web pages are checked through the
 * WebView shadow's last loaded URL, via webPage. The invite test drives one InviteActivity through
 * a sequence of codes whose answers depend on server state changed between calls, so its order
 * matters. Settings changes are read back from Option after each tap.
 */
package com.solrodex.smap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The menu list and its screens (settings, invite, FAQ, policies, startup guide, movie replay) and the news.
 */
public class MenuTest extends ScreensBTest {

	@Test
	public void theMenuOpensEachOfItsScreens() {
		MenuListActivity menu = Robolectric.buildActivity(MenuListActivity.class).setup().get();
		Object[][] buttons = { { R.id.iv_openingMovie, OpeningMovieActivity.class }, { R.id.iv_quickStartGuide, StartupGuideListActivity.class },
				{ R.id.iv_settings, SettingsActivity.class }, { R.id.iv_friendBonus, InviteActivity.class },
				{ R.id.iv_faq, FaqListActivity.class }, { R.id.iv_policies, PoliciesActivity.class } };
		for (Object[] b : buttons) {
			menu.findViewById((Integer) b[0]).performClick();
			// started both takes the intent off the queue and asserts its class, so each tap is
			// matched to its own screen.
			Intent intent = started(menu, (Class<?>) b[1]);
			// the movie is replayed and comes back
			assertEquals(b[1] == OpeningMovieActivity.class ? 1 : 0, intent.getIntExtra("request_code", 0));
		}
		// the policies: the asset's terms until the pack's copy is in files/policy
		PoliciesActivity policies = Robolectric.buildActivity(PoliciesActivity.class).setup().get();
		policies.findViewById(R.id.iv_termsOfUseBtn).performClick();
		Intent terms = started(policies, TermsOfUseActivity.class);
		// Before the move, the terms page loads the asset path held in the string resource.
		assertEquals(context.getString(R.string.html_file_path_term_of_use_guide), webPage(Robolectric.buildActivity(TermsOfUseActivity.class, terms).setup().get()));
		// moveHtmlTou puts the pack's copy under files/policy. A fresh TermsOfUseActivity built
		// from the same intent then loads that file instead.
		FileUtils.moveHtmlTou(context);
		assertTrue(webPage(Robolectric.buildActivity(TermsOfUseActivity.class, terms).setup().get()).endsWith("/files/policy/html_tou.html"));
	}

	@Test
	public void settingsKeepTheSpeedAndBgmForTheEngineAndChangeTheNameByTheRegistrationRules() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Fast maps to ScrollSpeed.Fast and full to Batch; off and on set the BGM. Each value is
		// read straight from Option after its tap.
		settings.findViewById(R.id.iv_fastBtn).performClick();
		assertEquals(Option.ScrollSpeed.Fast, Option.getInstance().getScrollSpeed());
		settings.findViewById(R.id.iv_fullBtn).performClick();
		assertEquals(Option.ScrollSpeed.Batch, Option.getInstance().getScrollSpeed());
		settings.findViewById(R.id.iv_offBtn).performClick();
		assertEquals(Option.Bgm.Off, Option.getInstance().getBgm());
		settings.findViewById(R.id.iv_onBtn).performClick();
		assertEquals(Option.Bgm.On, Option.getInstance().getBgm());

		// Empty and forbidden names get the same messages as on the registration screen; only the
		// valid pair gets the change confirmation.
		String[][] cases = { { "", "Sato", context.getString(R.string.dialog_msg_settings_name_change_error) },
				{ "admin", "Sato", String.format(context.getString(R.string.dialog_msg_settings_name_ngword_error), "admin") },
				{ "Yuki", "Sato", context.getString(R.string.dialog_msg_settings_name_change) } };
		for (String[] c : cases) {
			((EditText) settings.findViewById(R.id.et_firstName)).setText(c[0]);
			((EditText) settings.findViewById(R.id.et_lastName)).setText(c[1]);
			settings.findViewById(R.id.iv_changeBtn).performClick();
			assertEquals(c[2], shadowOf(dialog()).getMessage());
		}
		// Only the last, valid case changed the stored name, so Yuki remains.
		assertEquals("Yuki", Option.getInstance().getFirstName());
	}

	@Test
	public void aFriendsInvitationCodeIsAnsweredEachWay() throws Exception {
		// A second player is created on the server so that this player has a real code to answer.
		String friend = post("create/", "termId=friend").getJSONObject("entry").getString("invitationCode");
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		invite.findViewById(R.id.iv_copyBtn).performClick();
		assertEquals(context.getString(R.string.dialog_msg_invite_copy_complete), shadowOf(dialog()).getMessage());
		// The copy button puts the player name on the clipboard, not the invitation code.
		assertEquals(invite.getPlayerName(), ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		// Order matters here. Empty and unknown codes fail. The friend's code first fails as not
		// bought, then unlocks the photo once s01 is bought, and a repeat is refused as already
		// linked.
		assertEquals(R.string.dialog_msg_invite_id_input_error, answer(invite, ""));
		assertEquals(R.string.dialog_msg_invite_id_input_error, answer(invite, "NOSUCHID"));
		assertEquals(R.string.dialog_msg_invite_notbuy_error, answer(invite, friend));
		// Buying s01 on the server for this player is what turns the not-bought answer into the
		// photo unlock.
		post("purchase/scenario/", "authCode=" + bean.getAuthCode() + "&sid=s01&signatureItems=%7B%7D");
		assertEquals(R.string.dialog_msg_invite_photo_unlock, answer(invite, friend));
		assertEquals(R.string.dialog_msg_invite_linked_error, answer(invite, friend));
		// With no active network, the same code now gets the connection error.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(R.string.dialog_msg_invite_connect_error, answer(invite, friend));
		// The bonus button opens the photo bonus screen whatever the earlier answers were.
		invite.findViewById(R.id.iv_bonusBtn).performClick();
		started(invite, PhotoBonusActivity.class);
	}

	/** enters the code, taps OK and waits for the answer: the message's string id */
	private int answer(InviteActivity invite, String code) throws Exception {
		// The candidate answers. A dialog matching none of them yields 0, which fails the caller's
		// assertEquals.
		int[] ids = { R.string.dialog_msg_invite_id_input_error, R.string.dialog_msg_invite_notbuy_error, R.string.dialog_msg_invite_photo_unlock,
				R.string.dialog_msg_invite_linked_error, R.string.dialog_msg_invite_connect_error };
		((EditText) invite.findViewById(R.id.et_invitationCode)).setText(code);
		// The dialog shown before the tap is kept, so the wait ends only when a new dialog
		// appears, not on the previous answer.
		android.app.AlertDialog before = dialog();
		invite.findViewById(R.id.iv_okBtn).performClick();
		// await idles the looper until the server's reply has put up its dialog, or fails after
		// about 20 s.
		await(() -> dialog() != before);
		for (int id : ids) {
			if (context.getString(id).equals(shadowOf(dialog()).getMessage())) {
				return id;
			}
		}
		return 0;
	}

	@Test
	public void aFaqAndANewsItemAreShownAndTheNewsIsMarkedRead() {
		FaqListActivity faqs = Robolectric.buildActivity(FaqListActivity.class).setup().get();
		// The first FAQ row must start FaqDetailActivity, whose page is the content file q01.html.
		tapRow((ListView) faqs.findViewById(R.id.lv_faqList), 0);
		Intent faq = started(faqs, FaqDetailActivity.class);
		assertTrue(webPage(Robolectric.buildActivity(FaqDetailActivity.class, faq).setup().get()).endsWith("/content/q01.html"));

		NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class).setup().get();
		// The first news item starts with getUnReadFlg 0, and tapping its row sets it to 1. So 1
		// marks a read item in LoadDataManager's list.
		assertEquals(0, LoadDataManager.getInstance().getNews().get(0).getUnReadFlg());
		tapRow((ListView) news.findViewById(R.id.lv_newsList), 0);
		assertEquals(1, LoadDataManager.getInstance().getNews().get(0).getUnReadFlg());
		Intent detail = started(news, NewsDetailActivity.class);
		assertTrue(webPage(Robolectric.buildActivity(NewsDetailActivity.class, detail).setup().get()).endsWith("/content/n01.html"));
	}

	@Test
	public void theFaqsMailLinkComposesTheInquiryMail() {
		FaqDetailActivity faq = Robolectric.buildActivity(FaqDetailActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("smap://mailto"))).setup().get();
		Intent mail = shadowOf(faq).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(context.getString(R.string.inquiry_mail_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The mail body must begin with a Name line holding the screen's player name.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Name: " + faq.getPlayerName() + "\n"));
		assertTrue(faq.isFinishing());
	}

	private static String webPage(BaseActivity screen) {
		// Every web screen here is expected to show its page in the view with id wv_mainView.
		return shadowOf((WebView) screen.findViewById(R.id.wv_mainView)).getLastLoadedUrl();
	}
}
