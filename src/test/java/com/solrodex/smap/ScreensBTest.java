package com.solrodex.smap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Before;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The collection, mail and menu screens over the sample content as a first run leaves it: a player of the stand-in
 * server, the asset pack unpacked and its metadata loaded.
 */
public abstract class ScreensBTest extends ScreensATest {

	protected SgpAppBean bean;

	@Before
	public void sampleContent() throws Exception {
		bean = SgpAppBean.getInstance(context);
		HttpURLConnection create = (HttpURLConnection) new URL(SgpConfig.getInstance(context).getBaseUrl() + "create/").openConnection();
		create.setDoOutput(true);
		create.getOutputStream().write(("termId=" + bean.getUserId()).getBytes());
		JSONObject entry = new JSONObject(new String(create.getInputStream().readAllBytes())).getJSONObject("entry");
		bean.setAuthCode(entry.getString("authCode"), null);
		bean.setInvitationCode(entry.getString("invitationCode"));
		DatabaseManager.initialize(context);
		final boolean[] unpacked = new boolean[1];
		FileUtils.unpackInBackground(context, new FileUtils.OnUnpackTerListener() {
			public void onUnpackTerminated(boolean isSuccess) {
				unpacked[0] = isSuccess;
			}
		});
		for (int i = 0; i < 100 && !unpacked[0]; i++) {
			idle(50);
		}
		LoadDataManager.applyMetaData(new JSONObject(FileUtils.readFileAsString(new File(context.getFilesDir(), "meta_data_get.json"))));
	}

	/** taps row n of a list (its own click listener, else the list's item click) */
	protected static void tapRow(ListView list, int n) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		View row = list.getChildAt(n - list.getFirstVisiblePosition());
		if (!row.performClick()) {
			list.performItemClick(row, n, n);
		}
	}

	/** the screen the activity started, asserted to be of the class given */
	protected static Intent started(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
