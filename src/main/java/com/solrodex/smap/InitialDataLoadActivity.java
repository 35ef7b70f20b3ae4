/*
 * Makes sure metadata and app data are loaded before moving to MyPageActivity. If data is not yet
 * loaded, onCreate reads the metadata JSON stored in DatabaseManager under the auth code. When
 * none is found, it calls FileUtils.setMetaData and reads it again, then applies the JSON to
 * LoadDataManager. Next it builds the MyPageActivity intent and calls setupHeader. setupHeader
 * starts LoadDataManager's load with this activity, or, when data is already loaded, calls
 * setupMypageButton, which stores isFirstStarting as false, starts MyPageActivity and finishes.
 */
package com.solrodex.smap;

import android.content.Intent;
import android.os.Bundle;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.utils.FileUtils;
import com.solrodex.smap.utils.GlobalPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialDataLoadActivity extends BaseActivity {

    /** 次画面へ遷移するためのIntent */
    private Intent mainIntent;

    /**
     * データの読み込み状態に応じて処理を進める
     */
    public void setupHeader() {
        if (!LoadDataManager.getInstance().isDataLoaded()) {
            // データの読み込みが完了していない場合
            LoadDataManager.getInstance().startLoad(this);
        } else {
            // 読み込み済みなら次へ進む
            this.setupMypageButton();
        }
    }

    /**
     * 初回起動フラグを更新してマイページへ遷移する
     */
    public void setupMypageButton() {
    	GlobalPreferences.getInstance().putDefaultString("isFirstStarting", "false");
        // mainIntent is created in onCreate before setupHeader runs, so it is set when this method
        // is reached through onCreate.
        this.startActivity(mainIntent);
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // メタ情報の設定
        if (!LoadDataManager.getInstance().isDataLoaded()) {
            try {
                String authCode = SgpAppBean.getInstance(activity).getAuthCode();
                String jsonStr = DatabaseManager.getInstance().getMetadataValue(authCode, "r2/meta_data/get/");
                logInfo(String.format("onCreate(): jsonStr = %s", jsonStr));
                // A null value means nothing is stored for this auth code. After setMetaData the
                // value is read once more; if it is still null, no metadata is applied.
                if (jsonStr == null) {
                    // メタ情報を設定して再取得する
                    FileUtils.setMetaData(this, authCode);
                    jsonStr = DatabaseManager.getInstance().getMetadataValue(authCode, "r2/meta_data/get/");
                    logInfo(String.format("onCreate():setMetaData after: jsonStr = %s", jsonStr));
                }
                
                if (jsonStr != null) {
                    LoadDataManager.applyMetaData(new JSONObject(jsonStr));
                }
                
            } catch (JSONException e) {
                // Malformed JSON raises JSONException, which is printed and then ignored, so
                // startup continues without the metadata applied.
                e.printStackTrace();
            }
        }

        // レイアウトを設定する
        setContentView(resourceHelper.getLayoutId("initial_data_load_activity_layout"));
        
        // 次画面へ遷移するintentを作成
        this.mainIntent = new Intent(getApplication(), MyPageActivity.class);
        
        // データの読み込み状態を確認
        this.setupHeader();
    }
}
