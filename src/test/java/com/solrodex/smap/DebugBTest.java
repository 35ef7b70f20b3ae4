package com.solrodex.smap;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.widget.ListView;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.item.MailItem;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class DebugBTest extends ScreensBTest {
	@Test
	public void box() throws Exception {
		ShadowLog.stream = System.out;
		MailItem mail = new MailItem();
		mail.setMailId(bean.getAuthCode()); mail.setImageKeyName("m_s01_01"); mail.setSender("c01"); mail.setSubject("s01"); mail.setBody("main.adv"); mail.setTitle("About today"); mail.setDetailUrl("Ren");
		DatabaseManager.getInstance().saveMailItem(mail);
		DatabaseManager.getInstance().acquireMail(mail);
		MailBoxActivity mailbox = Robolectric.buildActivity(MailBoxActivity.class, new Intent(context, MailBoxActivity.class).putExtra("characterId", "c01")).setup().get();
		ListView mails = (ListView) mailbox.findViewById(R.id.lv_mailList);
		tapRow(mails, 0);
		for (int i = 0; i < 100; i++) { idle(100); Thread.sleep(100); if (!MailBoxActivity.isDownloading) { System.out.println("DBG done at " + i); break; } }
		new com.solrodex.smap.api.ScenarioDownloadApi(mailbox, (code, path, name) -> System.out.println("DBG dl " + code + " " + path + " " + name)).download(mailbox.mailItems.get(0).getSubject());
		for (int i = 0; i < 30; i++) { idle(100); Thread.sleep(100); }
		System.out.println("DBG auth " + bean.getAuthCode() + " " + com.solrodex.sgp.SgpAppBean.getInstance(mailbox).getAuthCode());
		System.out.println("DBG next " + shadowOf(mailbox).getNextStartedActivity() + " downloading " + MailBoxActivity.isDownloading);
	}
}
