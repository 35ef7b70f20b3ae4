package com.solrodex.smap;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.ui.UnreadImageView;

public class CollectionActivity extends BaseActivity {

    private static final int[] menuInsets = { 6, 6, 6, 0};
    /** 未読アイコンのInsetsのデフォルト値 */
    public static final int[] badgeInsets = { 0, 3, 3, 0};

    /**
     * 写真の未読マーク設定
     */
    private void setupHeader() {
        // Also called from onResume, so the badge follows the read state after returning from
        // another screen.
        UnreadImageView presentButton = (UnreadImageView)findViewById(getIdResource("uiv_photoUnread"));
        if (presentButton != null) {
            presentButton.setImageDrawable(resourceHelper.getDrawable("x02_01_unread"));
            setViewLayout(presentButton, 14, 14, CollectionActivity.badgeInsets);
            
            LoadDataManager loadDataManager = LoadDataManager.getInstance();
            // Animates while any new content exists anywhere. Otherwise the fade is stopped rather
            // than the view being hidden.
            if (loadDataManager.hasNewContentsInAll()) {
                presentButton.animateIn();
            } else {
                presentButton.stopFade();
            }
        }
    }
    /**
     * ボーナスの未読マーク設定
     */
    private void setupMypageButton() {
        UnreadImageView presentButton = (UnreadImageView)findViewById(getIdResource("uiv_bonusUnread"));
        if (presentButton != null) {
            presentButton.setImageDrawable(resourceHelper.getDrawable("x02_01_unread"));
            setViewLayout(presentButton, 14, 14, CollectionActivity.badgeInsets);
            if (LoadDataManager.getInstance().hasNewInvitationStills()) {
                presentButton.animateIn();
            } else {
                presentButton.stopFade();
            }
        }
    }
    
    /**
     * メールの未読マーク設定
     */
    private void setupBackButton() {
        UnreadImageView backButton = (UnreadImageView)findViewById(getIdResource("uiv_mailUnread"));
        if (backButton != null) {
            backButton.setImageDrawable(resourceHelper.getDrawable("x02_01_unread"));
            setViewLayout(backButton, 14, 14, CollectionActivity.badgeInsets);

            // Unread mail is looked up by the auth code held in appBean.
            if (DatabaseManager.getInstance().hasUnreadAcquiredMail(appBean.getAuthCode())) {
                backButton.animateIn();
            } else {
                backButton.stopFade();
            }
        }
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(resourceHelper.getLayoutId("collection_activity_layout"));

        // ヘッダーの設定
        this.setupHeaderWithTitle("page_title_collection", null);
        
        // メニュー関連の設定
        
        // メンズボタンの設定
        ImageView img = (ImageView)this.findViewById(getIdResource("iv_men"));
        Drawable d = resourceHelper.getDrawable("x02_06_men");
        
        // The men button appears only when its drawable resource exists. Otherwise it stays hidden
        // and gets no click listener.
        if (d != null) {
            img.setImageDrawable(d);
            setViewLayout(img, 308, 70, CollectionActivity.menuInsets);
            img.setVisibility(View.VISIBLE);
            img.invalidate();
            
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplication(), MenActivity.class);
                    startActivity(intent);
                }

            });
        } else {
            img.setVisibility(View.GONE);
            img.invalidate();
        }
        // 写真ボタンの設定
        img = (ImageView)this.findViewById(getIdResource("iv_photo"));
        img.setImageDrawable(resourceHelper.getDrawable("x02_06_photoalbum"));
        // No insets here, because in the normal case the surrounding rl_photo layout carries the
        // menu insets set below.
        setViewLayout(img, 308, 70, new int[]{ 0, 0, 0, 0});
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), PhotoInfoActivity.class);
                startActivity(intent);
            }
        });

        // ストアコードが91の場合はボーナスを表示しない
        if (!resourceHelper.getStoreCode().equals("91")) {
            // 写真ボタンのレイアウト設定
            RelativeLayout rl = (RelativeLayout)this.findViewById(getIdResource("rl_photo"));
            setViewLayout(rl, 308, 70, CollectionActivity.menuInsets);
            // ボーナスボタンの設定
            img = (ImageView)this.findViewById(getIdResource("iv_bonus"));
            img.setImageDrawable(resourceHelper.getDrawable("x02_06_bonus"));
            setViewLayout(img, 308, 70, new int[]{ 0, 0, 0, 0});
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplication(), PhotoBonusActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            RelativeLayout rl = (RelativeLayout)findViewById(getIdResource("rl_bonus"));
            // The bonus row is collapsed to zero size rather than set to GONE, and rl_photo keeps
            // its layout defaults in this case.
            setViewLayout(rl, 0, 0, new int[]{ 0, 0, 0, 0});
        }
        // 購入メールボタンの設定
        RelativeLayout rl = (RelativeLayout)findViewById(getIdResource("rl_mail"));
        img = (ImageView)findViewById(getIdResource("iv_mail"));
        UnreadImageView mailUnreadView = (UnreadImageView)findViewById(getIdResource("uiv_mailUnread"));

        // The literal comes first so that a null mail_type yields false instead of an exception.
        if ("1".equals(resourceHelper.getString("mail_type"))) {
            // 項目表示
            img.setImageDrawable(resourceHelper.getDrawable("x02_06_extra"));
            setViewLayout(img, 308, 70, new int[]{ 0, 0, 0, 0});
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplication(), MailInfoActivity.class);
                    startActivity(intent);
                }
            });
            setViewLayout(rl, 308, 70, CollectionActivity.menuInsets);
            // The mail badge is set up only when the entry is shown. onResume repeats the same
            // mail_type check, and the two checks must agree.
            this.setupBackButton();
        } else {
            // 項目非表示
            rl.setVisibility(View.GONE);
            img.setVisibility(View.GONE);
            // The badge is hidden along with the entry, since setupBackButton is never run for it.
            mailUnreadView.setVisibility(View.GONE);
        }

        // 写真の未読マーク設定
        setupHeader();
        
        // ボーナスの未読マーク設定
        setupMypageButton();
        
        // レイアウトの設定
        LinearLayout l = (LinearLayout)this.findViewById(getIdResource("ll_collection"));
        l.setPadding(
                this.scaleToScreen(0),
                this.scaleToScreen(4),
                this.scaleToScreen(0),
                this.scaleToScreen(0));
    }
    
    /**
     * onCreate already sets the badges, so on first start they are set twice. This pass picks up
     * changes made while another screen was open.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // 写真の未読マーク設定
        this.setupHeader();

        // ボーナスの未読マーク設定
        this.setupMypageButton();

        // メールの未読マーク設定
        if ("1".equals(resourceHelper.getString("mail_type"))) {
            this.setupBackButton();
        }
    }
}
