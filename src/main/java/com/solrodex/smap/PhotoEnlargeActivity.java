/*
 * Shows one still image full-screen, scaled and center-cropped to fill the screen. A fading "tap"
 * hint sits over the image, and tapping the image reveals the title bar and, if there is one, the
 * still's message. onCreate asks loadStillData to build a StillData from the intent's "still_type"
 * and id extras, finishing the activity when none can be built. setupHeader then renders that
 * still into mainImageView, and onResume runs a chain of three alpha animations on tapLabelView.
 * onSave writes the still to the gallery, and onSaveInstanceState and onRestoreInstanceState copy
 * the same intent extras to and from the bundle.
 */
package com.solrodex.smap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.InvitationBasicStillItem;
import com.solrodex.smap.item.PhotoAlbumStillItem;
import com.solrodex.smap.utils.FileUtils;

public class PhotoEnlargeActivity extends BaseActivity
{
  /**
   * One listener shared by all three animations; on each animation's end it starts the next,
   * forming the appear, wait, disappear chain.
   */
  Animation.AnimationListener animationListener;
  /**
   * Set in onCreate, which finishes the activity when it is null, so the later lifecycle methods
   * assume it is non-null.
   */
  StillData stillData;
  /**
   * Fades from transparent to opaque over 1000 ms.
   */
  AlphaAnimation appearAnimation;
  /**
   * Keeps full opacity (1.0 to 1.0) for 3000 ms, a pause between fade-in and fade-out.
   */
  AlphaAnimation waitAnimation;
  /**
   * Fades from opaque to transparent over 2000 ms.
   */
  AlphaAnimation disappearAnimation;
  /**
   * Assigned in onCreate after setupHeader; read by the image click listener and the animation
   * listener.
   */
  ImageView tapLabelView;
  private ImageView mainImageView;

  /**
   * 画像伸縮
   */
  private void setupHeader()
  {
    // Center-crop fill: choose the larger of the two scale factors so the image covers the screen,
    // then cut equal amounts off the overflowing sides.
    int screenwidth = SgpUtility.getScreenWidth(this);
    int screenheight = SgpUtility.getScreenHeight(this);

    Bitmap bitmap = this.stillData.getBitmap();
    int bitmapw = bitmap.getWidth();
    int bitmaph = bitmap.getHeight();
    // 横の倍率
    float screenXScale = 1.0F * screenwidth / bitmapw;
    // 縦の倍率
    float screenYScale = 1.0F * screenheight / bitmaph;
    // Height the image would have if its width were fitted to the screen, and below, the width it
    // would have if its height were fitted.
    int height = (int)(bitmaph * screenXScale);// キャンバスの高さ
    int width = (int)(bitmapw * screenYScale);// キャンバスの幅
    int left = 0;
    int top = 0;
    // Fitting the width leaves the image shorter than the screen, so the height is fitted and the
    // sides are cropped. Example: screen 1080x1920, bitmap 1000x1000 gives X scale 1.08 and Y
    // scale 1.92, so height 1080 <= 1920 and width 1920; left = (1920-1080)/2 = 420 screen px,
    // which is 420/1.92, or 218 bitmap px.
    if (height <= screenheight)
    {
      left = (int)(width - screenwidth) / 2;
      top = 0;
      left = (int)(left / screenYScale);
      // bitmapw becomes the source rect's right edge, trimmed by the same margin as the left, so
      // the crop is centered: 1000-218 = 782.
      bitmapw -= left;
      bitmaph -= top;
    }
    else
    {
      // The image is taller than the screen when its width is fitted, so top and bottom are
      // cropped. Example: screen 1080x1920, bitmap 1000x3000 gives height 3240, top =
      // (3240-1920)/2 = 660 screen px, which is 660/1.08, or 611 bitmap px, and the bottom edge is
      // 3000-611 = 2389.
      left = 0;
      top = (int)(height - screenheight) / 2;
      left = (int)(left / screenXScale);
      top = (int)(top / screenXScale);
      bitmapw -= left;
      bitmaph -= top;
    }
    Canvas canvas = new Canvas();
    // A fresh screen-sized ARGB_8888 bitmap is allocated on each call and becomes the image view's
    // content.
    Bitmap bmp = Bitmap.createBitmap(screenwidth, screenheight, Bitmap.Config.ARGB_8888);
    canvas.setBitmap(bmp);
    // Rect takes left, top, right, bottom, so the subtracted bitmapw and bitmaph act as right and
    // bottom coordinates.
    Rect rect1 = new Rect(left, top, bitmapw, bitmaph);
    Rect rect2 = new Rect(0, 0, screenwidth, screenheight);
    canvas.drawBitmap(bitmap, rect1, rect2, null);
    mainImageView.setImageBitmap(null);
    mainImageView.setImageBitmap(bmp);
  }

  public PhotoEnlargeActivity.StillData loadStillData(Bundle savedInstanceState)
  {
    // Stays null for a missing or unrecognised still_type, which makes onCreate finish.
    PhotoEnlargeActivity.StillData data = null;
    String stillType = getIntent().getStringExtra("still_type");
    LoadDataManager dataManager = LoadDataManager.getInstance();
    try
    {
      // Story stills need no lookup; every field comes straight from intent extras.
      if ("story".equals(stillType)) {
        data = new PhotoEnlargeActivity.StillData();
        String characterId = getIntent().getStringExtra("photo_character_id");
        String stillId = getIntent().getStringExtra("photo_still_id");
        String message = getIntent().getStringExtra("photo_message");
        String title = getIntent().getStringExtra("photo_title");
        String fileName = getIntent().getStringExtra("photo_file_name");
        data.setCharacterId(characterId);
        data.setStillId(stillId);
        data.setMessage(message);
        data.setTitle(title);
        data.setStillType(stillType);
        data.setFileName(fileName);
      } else if ("album".equals(stillType)) {
        String characterId = getIntent().getStringExtra("photo_character_id");
        String productId = getIntent().getStringExtra("photo_product_id");
        String stillId = getIntent().getStringExtra("photo_still_id");
        PhotoAlbumStillItem item = dataManager.findPhotoAlbumStillItem(characterId, productId, stillId);
        data = new PhotoEnlargeActivity.StillData(item);
        data.setStillType(stillType);
      } else if ("inviter".equals(stillType)) {
        // Inviter stills come from the invitation extra stills, invitee stills from the basic
        // ones.
        String stillId = getIntent().getStringExtra("photo_still_id");
        InvitationBasicStillItem item = dataManager.findInvitationExtraStill(stillId);
        data = new PhotoEnlargeActivity.StillData(item);
        data.setStillType(stillType);
      } else if ("invitee".equals(stillType)) {
        String stillId = getIntent().getStringExtra("photo_still_id");
        InvitationBasicStillItem item = dataManager.findInvitationBasicStill(stillId);
        data = new PhotoEnlargeActivity.StillData(item);
        data.setStillType(stillType);
      }
    } catch (NullPointerException e) {
      // The item constructors dereference their argument, so a failed lookup that returns null
      // lands here and yields no data.
      data = null;
    }

    return data;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(resourceHelper.getLayoutResource("photo_enlarge_activity_layout"));
    this.stillData = loadStillData(savedInstanceState);
    if (this.stillData == null) {
      // Returning here skips all view setup, which depends on stillData.
      finish();
      return;
    }
    setupHeaderBackSave("page_title_photo_enlarge", new String[] { this.stillData.getTitle() });

    LinearLayout titleBar = (LinearLayout)findViewById(resourceHelper.getResourceId("titleBar", "id"));
    // The title bar starts hidden and is shown only after the user taps the image.
    titleBar.setVisibility(View.GONE);
    this.mainImageView = ((ImageView)findViewById(resourceHelper.getResourceId("iv_main", "id")));
    this.mainImageView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        LinearLayout titleBarLayout = (LinearLayout)findViewById(resourceHelper.getResourceId("titleBar", "id"));
        titleBarLayout.setVisibility(View.VISIBLE);
        // Making the label GONE also stops the animation chain, since onAnimationEnd returns early
        // for a GONE label.
        tapLabelView.setVisibility(View.GONE);
        tapLabelView.setAnimation(null);
        String msg = stillData.getMessage();
        // Null or whitespace-only messages leave the message panel hidden.
        if ((msg != null) && (msg.trim().length() != 0))
        {
          RelativeLayout layoutMsg = (RelativeLayout)findViewById(resourceHelper.getResourceId("layout_msg", "id"));
          layoutMsg.setVisibility(View.VISIBLE);
          ImageView msgImageView = (ImageView)findViewById(getIdResource("iv_msg"));
          msgImageView.setImageDrawable(resourceHelper.getDrawableResource("x02_14_mess_base"));
          TextView msgTextView = (TextView)findViewById(resourceHelper.getResourceId("tv_msg", "id"));
          msgTextView.setText(msg);
        }
      }
    });
    // Must run after mainImageView is assigned, because it draws into that view.
    setupHeader();
    this.tapLabelView = ((ImageView)findViewById(resourceHelper.getResourceId("iv_tapLabel", "id")));
    this.tapLabelView.setImageDrawable(resourceHelper.getDrawableResource("x02_14_tap"));
    RelativeLayout layoutMsg = (RelativeLayout)findViewById(resourceHelper.getResourceId("layout_msg", "id"));
    // The message panel starts hidden; the click listener shows it.
    layoutMsg.setVisibility(View.GONE);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // System.gc only suggests a collection to the runtime.
    System.gc();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Writes the saved strings back into the intent's extras under the keys onSaveInstanceState
    // used, chosen by the saved still type.
    String stillType = savedInstanceState.getString("still_type");
    if ("story".equals(stillType))
    {
      getIntent().putExtra("photo_character_id", savedInstanceState.getString("photo_character_id"));
      getIntent().putExtra("photo_product_id", savedInstanceState.getString("photo_product_id"));
      getIntent().putExtra("photo_message", savedInstanceState.getString("photo_message"));
      getIntent().putExtra("photo_title", savedInstanceState.getString("photo_title"));
      getIntent().putExtra("photo_file_name", savedInstanceState.getString("photo_file_name"));
    } else if ("album".equals(stillType))
    {
      getIntent().putExtra("photo_character_id", savedInstanceState.getString("photo_character_id"));
      getIntent().putExtra("photo_product_id", savedInstanceState.getString("photo_product_id"));
      getIntent().putExtra("photo_still_id", savedInstanceState.getString("photo_still_id"));
    } else if ("inviter".equals(stillType))
    {
      getIntent().putExtra("photo_still_id", savedInstanceState.getString("photo_still_id"));
    } else if ("invitee".equals(stillType))
    {
      getIntent().putExtra("photo_still_id", savedInstanceState.getString("photo_still_id"));
    }
  }

  /**
   *「タップしてください」文字表示・消去アニメーションの準備
   */
  @Override
  public void onResume()
  {
    super.onResume();

    // The animations are recreated on every resume, so the hint plays again each time the activity
    // returns to the foreground.
    this.appearAnimation = new AlphaAnimation(0.0F, 1.0F);
    this.appearAnimation.setDuration(1000L);

    this.waitAnimation = new AlphaAnimation(1.0F, 1.0F);
    this.waitAnimation.setDuration(3000L);

    this.disappearAnimation = new AlphaAnimation(1.0F, 0.0F);
    this.disappearAnimation.setDuration(2000L);

    this.animationListener = new Animation.AnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation anim)
      {
        // Once the image has been tapped the label is GONE and the chain stops here.
        if (tapLabelView.getVisibility() == View.GONE) {
          return;
        }
        // Each finished animation is matched against the fields to decide which step comes next.
        if (anim.equals(appearAnimation))
        {
          logInfo("endAnime  : mAppeAnime");
          waitAnimation.setAnimationListener(animationListener);
          PhotoEnlargeActivity.this.tapLabelView.startAnimation(waitAnimation);
          logInfo("startAnime: mWaitAnime");
        } else if (anim.equals(PhotoEnlargeActivity.this.waitAnimation))
        {
          logInfo("endAnime  : mWaitAnime");
          disappearAnimation.setAnimationListener(animationListener);
          tapLabelView.startAnimation(disappearAnimation);
          logInfo("startAnime: mDisaAnime");
        } else if (anim.equals(disappearAnimation))
        {
          logInfo("endAnime  : mDisaAnime");
          // The chain ends with the label hidden, so the hint shows once per resume.
          tapLabelView.setVisibility(View.GONE);
        }
        else {
          logInfo("endAnime  : unknown " + anim.toString());
          // Any other animation also hides the label rather than continuing the chain.
          tapLabelView.setVisibility(View.GONE);
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }

      @Override
      public void onAnimationStart(Animation animation) {
      }
    };
    this.appearAnimation.setAnimationListener(this.animationListener);
    this.tapLabelView.startAnimation(this.appearAnimation);
    logInfo("startAnime: mAppeAnime");
  }

  public void onSave(View view)
  {
    // getBitmap decodes the still from disk again here rather than reusing the cropped bitmap, so
    // the full image is saved.
    if (FileUtils.saveBitmapToGallery(this.activity, this.stillData.getBitmap(),
        this.stillData.getFileName(),
        this.stillData.getTitle(), this.stillData.getStillType()))
    {
      // 保存成功
      SgpUtility.showMessageDialog(this.activity,
          this.resourceHelper.getStringResource("dialog_msg_still_enlarge_saved"));
    }
    else
    {
      // 保存失败
      SgpUtility.showMessageDialog(this.activity,
          this.resourceHelper.getStringResource("dialog_msg_still_enlarge_failed"));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    String stillType = getIntent().getStringExtra("still_type");
    // still_type is saved first so that restore can pick the matching set of keys.
    outState.putString("still_type", getIntent().getStringExtra("still_type"));
    if ("story".equals(stillType))
    {
      outState.putString("photo_character_id", getIntent().getStringExtra("photo_character_id"));
      outState.putString("photo_product_id", getIntent().getStringExtra("photo_still_id"));
      outState.putString("photo_message", getIntent().getStringExtra("photo_message"));
      outState.putString("photo_title", getIntent().getStringExtra("photo_title"));
      outState.putString("photo_file_name", getIntent().getStringExtra("photo_file_name"));
    } else if ("album".equals(stillType))
    {
      outState.putString("photo_character_id", getIntent().getStringExtra("photo_character_id"));
      outState.putString("photo_product_id", getIntent().getStringExtra("photo_product_id"));
      outState.putString("photo_still_id", getIntent().getStringExtra("photo_still_id"));
    } else if ("inviter".equals(stillType)) {
      outState.putString("photo_still_id", getIntent().getStringExtra("photo_still_id"));
    } else if ("invitee".equals(stillType))
      outState.putString("photo_still_id", getIntent().getStringExtra("photo_still_id"));
  }

  class StillData
  {
    private String stillId;// 剧照ID
    private String fileName;// 文件名
    private String title;// 剧照标题
    private String message;// 剧照内容
    private String characterId;// 偶像ID
    /**
     * Holds the still URL from an invitation item; only the invitation constructor sets it.
     */
    private String basicTitle;
    private String stillType;// 剧照类别
    /**
     * Set only by the album constructor.
     */
    private PhotoAlbumStillItem albumItem;// 相册剧照内容

    /**
     * Used for story stills, whose fields are filled by the setters in loadStillData.
     */
    public StillData()
    {
    }

    /**
     * Neither item constructor sets stillType; callers set it afterwards, and without it getBitmap
     * returns null.
     */
    public StillData(InvitationBasicStillItem item)
    {
      this.stillId = item.getStillId();
      basicTitle = item.getStillUrl();
      title = item.getStillTitle();
      this.message = item.getLines();
      this.fileName = item.getStillKeyName();
    }

    public StillData(PhotoAlbumStillItem item)
    {
      stillId = item.getStillId();
      // Album stills use the item's decoded title as the cache file name.
      fileName = item.getDecodedTitle();
      title = item.getStillTitle();
      this.message = item.getLines();
      this.albumItem = item;
    }

    public String getStillType() {
      return this.stillType;
    }

    public void setStillId(String stillId) {
      this.stillId = stillId;
    }

    public String getFileName() {
      return this.fileName;
    }

    public void setCharacterId(String characterId) {
      this.characterId = characterId;
    }

    public String getTitle() {
      return this.title;
    }

    public void setStillType(String stillType) {
      this.stillType = stillType;
    }

    public String getMessage() {
      return this.message;
    }

    public void setFileName(String fileName) {
      this.fileName = fileName;
    }

    /**
     * Decodes from disk on every call, with no caching in the object; story and album stills are
     * read from the stillCache folder under the cache directory.
     */
    public Bitmap getBitmap() {
      Bitmap bitmap = null;
      if ("story".equals(stillType)) {
        bitmap = FileUtils.readScaledBitmap(
            PhotoEnlargeActivity.this, this.fileName,
            getCacheDir().getAbsoluteFile() + "/stillCache/");

      } else if ("album".equals(stillType)) {
        bitmap = FileUtils.readScaledBitmap(
            PhotoEnlargeActivity.this, this.fileName,
            getCacheDir().getAbsoluteFile() + "/stillCache/");

      } else if ("inviter".equals(stillType))
      {
        // Inviter and invitee stills are read from the content folder under the app's files
        // directory.
        bitmap = FileUtils.readScaledBitmap(
            PhotoEnlargeActivity.this, this.fileName,
            getFilesDir().getAbsoluteFile() + "/content/");

      }
      else if ("invitee".equals(stillType))
      {
        bitmap = FileUtils.readScaledBitmap(
            PhotoEnlargeActivity.this, this.fileName,
            getFilesDir().getAbsoluteFile() + "/content/");
      }
      // Null when stillType is unset or is none of the four known types.
      return bitmap;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public void setMessage(String message) {
      this.message = message;
    }
  }
}
