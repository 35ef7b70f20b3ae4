package com.solrodex.smap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.smap.api.UserDataSyncApi;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.utils.FileUtils;
import com.solrodex.smap.utils.GlobalPreferences;

import org.json.JSONObject;
import org.junit.Before;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

/**
 * The collection, mail and menu screens over the sample content as a first run leaves it: a player of the stand-in
 * server, the asset pack unpacked and its metadata loaded.
 */
public abstract class ScreensBTest extends ScreensATest {

	protected SgpAppBean bean;

	@Before
	public void sampleContent() throws Exception {
		bean = SgpAppBean.getInstance(context);
		JSONObject entry = post("create/", "termId=" + bean.getUserId()).getJSONObject("entry");
		bean.setAuthCode(entry.getString("authCode"), null);
		bean.setInvitationCode(entry.getString("invitationCode"));
		DatabaseManager.initialize(context);
		final boolean[] unpacked = new boolean[1];
		FileUtils.unpackInBackground(context, new FileUtils.OnUnpackTerListener() {
			public void onUnpackTerminated(boolean isSuccess) {
				unpacked[0] = isSuccess;
			}
		});
		await(() -> unpacked[0]);
		LoadDataManager.applyMetaData(new JSONObject(FileUtils.readFileAsString(new File(context.getFilesDir(), "meta_data_get.json"))));
		GlobalPreferences.getInstance().touchLastAccessTime();
	}

	/** a request of the test's own to the stand-in server (e.g. what another device or an earlier session did) */
	protected static JSONObject post(String path, String form) throws Exception {
		// a client of its own: no pooled connection left from an earlier test's server
		HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080/" + path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
		return new JSONObject(reply.body());
	}

	/** the user-data sync with the server, as the load chain runs it */
	protected static void sync(BaseActivity activity) throws InterruptedException {
		boolean[] synced = new boolean[1];
		new UserDataSyncApi(activity).requestSync(new UserDataSyncApi.OnUserdataLoadFinishedListener() {
			public void onSuccess() {
				synced[0] = true;
			}

			public void onError(int errorCode) {
			}
		}, false);
		await(() -> synced[0]);
	}

	/** runs the main looper until the condition holds (the stand-in server's replies, downloads), at most 20 s */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		boolean holds = condition.getAsBoolean();
		for (int i = 0; i < 100 && !holds; i++) {
			idle(100);
			Thread.sleep(100);
			holds = condition.getAsBoolean();
		}
		org.junit.Assert.assertTrue(holds);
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
