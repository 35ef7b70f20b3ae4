/*
 * Lists FAQ entries as image rows and opens FaqDetailActivity with the tapped entry's file key
 * name as faqId. onCreate sets a header that leads back to my page, gets the inflater, and binds a
 * ListView to FaqListsAdapter over the FAQ list from LoadDataManager. Each row shows a bitmap
 * loaded from the app's content directory, using the entry's button image key name.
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
import com.solrodex.smap.item.FrequentlyAskedQuestionsItem;
import com.solrodex.smap.utils.FileUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FaqListActivity extends BaseActivity {

    /**
     * Set in onCreate and read by FaqListsAdapter.getView, so onCreate must set it before any row
     * is drawn.
     */
    private LayoutInflater inflater;
    
    private ListView listView;
    private ArrayAdapter<FrequentlyAskedQuestionsItem> faqAdapter;
    
    /**
     * Shared by every row as the insets argument to setViewLayout.
     */
    private static final int[] insets = { 6, 6, 6, 0};
    
    /**
     * FAQ選択時の処理
     * @return FAQ詳細へ移動するリスナー
     */    
    private AdapterView.OnItemClickListener setupMypageButton() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition reaches FaqListsAdapter.getItem, which returns the entry at
                // the tapped position.
                FrequentlyAskedQuestionsItem faq = (FrequentlyAskedQuestionsItem)parent.getItemAtPosition(position);
                if (faq != null) {
                    Intent intent = new Intent(getApplication(), FaqDetailActivity.class);
                    // Only the file key name is passed on. FaqDetailActivity builds the HTML file
                    // path from it.
                    intent.putExtra("faqId", faq.getFileKeyName());
                    startActivity(intent);
                }
            }
        };
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(resourceHelper.getLayoutId("faq_list_activity_layout"));
        
        // ヘッダーの設定
        this.setupHeaderBackMypage("page_title_faq", null);
        
        // FAQリストの取得と設定
        this.inflater = (LayoutInflater)this.getSystemService("layout_inflater");
        this.listView = (ListView)this.findViewById(this.resourceHelper.getResourceId("lv_faqList", "id"));
        // Every FAQ entry gets a row, with no filtering.
        this.faqAdapter = new FaqListsAdapter(this, LoadDataManager.getInstance().getFaqs());
        this.listView.setAdapter(this.faqAdapter);
        this.listView.setScrollingCacheEnabled(false);
        this.listView.setOnItemClickListener(this.setupMypageButton());
        // Only the top gets padding: 4 units, passed through scaleToScreen.
        this.listView.setPadding(scaleToScreen(0), scaleToScreen(4), scaleToScreen(0), scaleToScreen(0));
    }
    
    @Override
    protected void onDestroy() {
        // The fields are cleared before super.onDestroy, so they no longer refer to this screen's
        // list, adapter or inflater.
        this.listView = null;
        this.faqAdapter = null;
        this.inflater = null;
        
        super.onDestroy();
    }
    
    /**
     * Raw ArrayAdapter whose count and items come from its own faqs field. The resource id 0
     * passed to super is not used by this getView, which inflates its own layout.
     */
    private class FaqListsAdapter extends ArrayAdapter {
        private final List<FrequentlyAskedQuestionsItem> faqs;
        private final String contentDirPath;
        
        public FaqListsAdapter(Context context, List<FrequentlyAskedQuestionsItem> faqs) {
            super(context, 0, faqs);
            this.faqs = faqs;
            // Built once from the files directory and used for every bitmap load.
            this.contentDirPath = context.getFilesDir().getAbsolutePath() + "/content/";
        }
        
        /**
         * Positions outside 0 to size minus 1 throw IndexOutOfBoundsException, as List.get does.
         */
        public FrequentlyAskedQuestionsItem getItemAt(int position) {
             return faqs.get(position);
        }

        @Override
        public int getCount() {
            return faqs.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            
            // A row is inflated only when the ListView offers no view to recycle.
            if (convertView == null) {
                view = inflater.inflate(resourceHelper.getLayoutId("faq_listview_layout"), null);
            } else {
                view = convertView;
            }
            
            FrequentlyAskedQuestionsItem faq = faqs.get(position);
            // FAQ画像の設定
            ImageView faqImageView = (ImageView)view.findViewById(getIdResource("iv_faqImage"));
            
            // A blank key name (null, empty or whitespace) skips the load and leaves the image
            // view as it was.
            if (StringUtils.isNotBlank(faq.getButtonImageKeyName())) {
                Bitmap bmp = FileUtils.loadBitmap(faq.getButtonImageKeyName(), contentDirPath);
                if (bmp != null) {
                    faqImageView.setImageBitmap(null);
                    faqImageView.setImageBitmap(bmp);
                    faqImageView.setVisibility(View.VISIBLE);
                }
            }
            // The layout is applied to every row, whether or not an image was loaded.
            setViewLayout(faqImageView, 308, 37, insets);
            return view;
        }
    }

}
