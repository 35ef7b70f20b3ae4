/*
 * Shows a list of characters for the scenario kind passed in the launching intent, and opens the
 * character home screen when a row is tapped. onCreate builds the header from the intent's title
 * extra, then binds a ListView to CharacterListsAdapter, which is fed by the character list from
 * LoadDataManager. The adapter shows a row's icon only when the character's scenarioKbn equals the
 * intent's scenarioKbn, its key name is not blank and isCharacterVisible accepts it. Otherwise the
 * icon is hidden. The inflater field must be set in onCreate before the adapter is used, because
 * getView inflates rows through it.
 */
package com.solrodex.smap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.utils.FileUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BuyStoryInfoActivity extends BaseActivity {

    private LayoutInflater inflater;
    
    private ListView listView;
    private ArrayAdapter<CharacterItem> characterAdapter;
    
    /**
     * Shared by every row as the insets argument to setViewLayout, so all rows reuse one array.
     */
    private static final int[] insets = { 6, 6, 6, 0};
    
    /**
     * キャラクター選択時の処理
     * @return キャラクターホームへ移動するリスナー
     */    
    private AdapterView.OnItemClickListener setupMypageButton() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the adapter's getItem, which returns the
                // CharacterItem at that position.
                CharacterItem character = (CharacterItem)parent.getItemAtPosition(position);
                // A null item or a blank key name (null, empty or whitespace) makes the tap do
                // nothing.
                if (character != null && StringUtils.isNotBlank(character.getCharacterKeyName())) {
                    Intent intent = new Intent(getApplication(), CharaHomeActivity.class);
                    // CharaHomeActivity receives the character id, not the key name, under the
                    // characterId extra.
                    intent.putExtra("characterId", character.getCharacterId());
                    startActivity(intent);
                }
            }
        };
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(resourceHelper.getLayoutId("buy_story_activity_layout"));
        
        // ヘッダーの設定
        this.setupHeaderWithTitle(getIntent().getStringExtra("title"), null);
        
        // キャラクターリストの取得と設定
        this.inflater = (LayoutInflater)this.getSystemService("layout_inflater");
        // Ids are looked up by name through resourceHelper rather than through R constants.
        this.listView = (ListView)this.findViewById(this.resourceHelper.getResourceId("lv_characterList", "id"));
        // Every character in the list gets a row. The scenario filter is applied per row in
        // getView, so characters of other kinds still take a row, with their icon hidden.
        this.characterAdapter = new CharacterListsAdapter(this, LoadDataManager.getInstance().getCharacters());
        this.listView.setAdapter(this.characterAdapter);
        this.listView.setScrollingCacheEnabled(false);
        this.listView.setOnItemClickListener(this.setupMypageButton());
        // Only the top gets padding: 4 units, passed through scaleToScreen. The other sides stay
        // at 0.
        this.listView.setPadding(scaleToScreen(0), scaleToScreen(4), scaleToScreen(0), scaleToScreen(0));
    }
    
    @Override
    protected void onDestroy() {
        // The fields are cleared before super.onDestroy, so they no longer refer to this
        // activity's list, adapter or inflater.
        this.listView = null;
        this.characterAdapter = null;
        this.inflater = null;
        
        super.onDestroy();
    }
    
    /**
     * Raw ArrayAdapter that reads count and items from its own characters field. Each row's icon
     * is filled from a bitmap file in the app's content directory.
     */
    private class CharacterListsAdapter extends ArrayAdapter {
        private final List<CharacterItem> characters;
        /**
         * Absolute path of the files directory plus /content/, passed to FileUtils.loadBitmap with
         * each key name.
         */
        private final String contentDirPath;
        private String scenarioKbn;

        
        public CharacterListsAdapter(Context context, List<CharacterItem> characters) {
            super(context, 0, characters);
            this.characters = characters;
            this.contentDirPath = context.getFilesDir().getAbsolutePath() + "/content/";
            // Read once when the adapter is built. If the extra is absent, this is null and no row
            // matches, because the equals check in getView then returns false.
            this.scenarioKbn = getIntent().getStringExtra("scenarioKbn");
            resourceHelper.logDebug(className, "シナリオ区分 : " + this.scenarioKbn);
        }
        
        /**
         * Positions outside 0 to size minus 1 throw IndexOutOfBoundsException, as List.get does.
         */
        public CharacterItem getItemAt(int position) {
             return characters.get(position);
        }

        @Override
        public int getCount() {
            return characters.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            
            // A row is inflated only when the ListView has no view to recycle. A recycled row is
            // reused as it is.
            if (convertView == null) {
                view = inflater.inflate(resourceHelper.getLayoutId("buy_story_listview_layout"), null);
            } else {
                view = convertView;
            }
            
            CharacterItem character = characters.get(position);
            // キャラクターアイコン関連の設定
            ImageView iconView = (ImageView)view.findViewById(resourceHelper.getResourceId("iv_character", "id"));
            
            // Example: with intent scenarioKbn "A", a character with "A" goes on to the next
            // check, while "B", an empty value or null hides the icon.
            if (StringUtils.isNotEmpty(character.getScenarioKbn()) && character.getScenarioKbn().equals(this.scenarioKbn)) {
                if (StringUtils.isNotBlank(character.getCharacterKeyName()) && isCharacterVisible(character)) {
                    Bitmap bmp = FileUtils.loadBitmap(character.getCharacterKeyName(), contentDirPath);
                    if (bmp != null) {
                        iconView.setImageBitmap(null);
                        iconView.setImageBitmap(bmp);
                        iconView.setVisibility(View.VISIBLE);
                    }
    
                    // The layout is applied whenever the character passes both checks, whether or
                    // not a bitmap was loaded.
                    setViewLayout(iconView, 308, 70, insets);
                } else {
                    // キャラクターが非表示ならば無視
                    iconView.setVisibility(View.GONE);
                }
            } else {
                iconView.setVisibility(View.GONE);
            }
            
            return view;
        }
    }

}
