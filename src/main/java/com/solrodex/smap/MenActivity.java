/*
 * Builds the character map by stacking one full-width image per visible character with an intro
 * image name, in the order getCharacters returns them, inside a vertical layout.
 */
package com.solrodex.smap;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.utils.FileUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 登場人物(キャラクターマップ)画面を生成する。
 */
public class MenActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(config.getLayoutId("men_activity_layout"));
		setupHeaderBackMypage("page_title_men", null);

		// キャラクター紹介画像を縦に並べる
		LinearLayout crmap = (LinearLayout) findViewById(getIdResource("layout_crmap"));
		String contentDirPath = getFilesDir().getAbsolutePath() + "/content/";
		int margin = scaleToScreen(6);
		for (CharacterItem item : LoadDataManager.getInstance().getCharacters()) {
			if (StringUtils.isBlank(item.getCharacterIntroKeyName()) || !isCharacterVisible(item)) {
				continue;
			}
			Bitmap bitmap = FileUtils.loadBitmap(item.getCharacterIntroKeyName(), contentDirPath);
			// An image that fails to load adds no view, so no blank gap appears.
			if (bitmap != null) {
				ImageView imageView = new ImageView(this);
				imageView.setImageBitmap(bitmap);
				crmap.addView(imageView);
				// The width is the screen width minus the margin on both sides. If
				// scaleToScreen(6) gave 12 on a 1080-pixel screen, each image would be 1056 wide.
				setImageLayout(imageView, imageView.getDrawable(), SgpUtility.getScreenWidth(this) - margin * 2,
						new Integer[]{margin, margin, margin, 0});
			}
		}
	}
}
