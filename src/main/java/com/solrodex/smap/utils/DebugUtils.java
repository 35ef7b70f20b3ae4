/*
 * Builds and runs a debug overlay that is added straight to the window manager above one
 * BaseActivity and is kept as a single shared instance. The close button and the reset, status,
 * purchase and name-registration buttons act at once, while the other overlay buttons go through
 * showPain, which fills the fl_sub_pain frame with one sub panel at a time and records which one
 * in currentPainId. Character picks, scenario picks and downloads are handled by listener objects
 * built with this instance, which is why openScenarioSelect, downloadScenario, showScenarioPlay,
 * playScenario, hidePainPanel and collectScenarioPaths are package-visible. showOverlay must run
 * before any panel method, because all of them look up views inside overlayLayout. The inner
 * CheckText class splits scenario text into window blocks and measures how many wrapped lines each
 * block takes on this screen.
 */
package com.solrodex.smap.utils;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.BaseActivity;
import com.solrodex.smap.BaseBillingActivity;
import com.solrodex.smap.CharaHomeActivity;
import com.solrodex.smap.NameRegistrationActivity;
import com.solrodex.smap.R;
import com.solrodex.smap.api.ScenarioDownloadApi;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.item.ScenarioStillItem;
import com.solrodex.smap.scenario.StartActivity;
import com.solrodex.smap.scenario.novels.core.DatabaseScenarioManager;
import com.solrodex.smap.scenario.novels.core.SceneArgs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DebugUtils
  implements View.OnClickListener
{
  /**
   * The one live object. getInstance replaces it when it is called with a different activity, and
   * close sets it back to null.
   */
  private static DebugUtils instance;
  /**
   * Root of the overlay added to the window manager. Null means nothing is shown, and showOverlay
   * returns early while it is set, so the view is never added twice.
   */
  private LinearLayout overlayLayout;
  BaseActivity activity;
  /**
   * Id of the sub panel now held in fl_sub_pain, or -1 for none. Each show method sets its own
   * value from 0 to 7; 3 is scenario select and 4 is scenario play.
   */
  private int currentPainId = -1;
  private LoadDataManager loadDataManager;
  /**
   * Filled only in the constructor, and only when data is already loaded; otherwise it stays null.
   */
  private List<String> characterNames;
  /**
   * The name passed to showScenarioPlay. playScenario downloads this value, not its own argument.
   */
  private String selectedScenario;
  String scenarioName;
  /**
   * These listeners are created once per instance and shared by every list built later, so they
   * see the instance state rather than per-panel state.
   */
  private AdapterView.OnItemClickListener charaClickListener = new DebugUtilsCharaClickListener(this);
  private AdapterView.OnItemClickListener scenarioClickListener = new DebugUtilsScenarioClickListener(this);

  ScenarioDownloadApi.OnScenarioDownloadFinishedListener scenarioDownloadListener = new DebugUtilsScenarioDownloadListener(this);
  private AdapterView.OnItemClickListener playScenarioClickListener = new DebugUtilsPlayScenarioClickListener(this);
  ScenarioDownloadApi.OnScenarioDownloadFinishedListener playDownloadListener = new DebugUtilsPlayDownloadListener(this);

  /**
   * Takes at most the first five character ids. For example, with 3 characters loaded listMaxCnt
   * drops to 3, and with 8 it stays at 5.
   */
  private DebugUtils(BaseActivity activity)
  {
    this.activity = activity;
    if (this.loadDataManager == null) {
      this.loadDataManager = LoadDataManager.getInstance();
    }
    if (this.loadDataManager.isDataLoaded())
    {
      List<CharacterItem> buffList = this.loadDataManager.getCharacters();
      this.characterNames = new ArrayList<String>();
      int listMaxCnt = 5;
      int buffListCnt = buffList.size();
      if (buffListCnt < listMaxCnt) {
        listMaxCnt = buffListCnt;
      }
      for (int i = 0; i < listMaxCnt; i++) {
        this.characterNames.add(buffList.get(i).getCharacterId());
      }
    }
  }

  /**
   * The same activity (by equals) gets the existing object back. A different activity first closes
   * the old object, which removes its overlay from its own window, and then gets a new one.
   */
  public static DebugUtils getInstance(BaseActivity activity) {
    if (instance == null) {
      instance = new DebugUtils(activity);
    } else if (!instance.activity.equals(activity)) {
      instance.close();
      instance = new DebugUtils(activity);
    }
    return instance;
  }

  /**
   * Toggle logic: asking again for the open panel closes it, except for ids 7, 3 and 4, which are
   * hidden and then rebuilt. Any other open panel is hidden first. For example, if the scenario
   * list (3) is open and showPain(7) arrives, the ids differ, so the panel is hidden and the
   * character list is shown.
   */
  private void showPain(int painId)
  {
    if (this.currentPainId != -1)
      if (this.currentPainId == painId) {
        if ((this.currentPainId != 7) && (this.currentPainId != 3) && (this.currentPainId != 4)) {
          hidePainPanel();
          return;
        }
        hidePainPanel();
      }
      else {
        hidePainPanel();
      }
    // Ids 3 and 4 have no case here, so calling showPain with them only hides. Those two panels
    // are opened only through showScenarioSelect and showScenarioPlay.
    switch (painId)
    {
    case 0:
      System.out.println("PAIN_ID_EXP_PARAM");
      showExpParamPanel();
      break;
    case 1:
      System.out.println("PAIN_ID_BLEAK_POINT");
      showBleakPointPanel();
      break;
    case 2:
      System.out.println("PAIN_ID_CHECK_TEXT");
      showCheckTextPanel();
      break;
    case 5:
      System.out.println("PAIN_ID_USER_INFO");
      showAppInfoPanel();
      break;
    case 6:
      System.out.println("PAIN_ID_EXP_PARAM_INFO");
      showExpParamInfoPanel();
      break;
    case 7:
      System.out.println("PAIN_ID_CHARA_LISTVIEW");
      showCharaSelectPanel();
      break;
    default:
      break;
    }
  }

  /**
   * Static bridge that lets code holding only a DebugUtils reach the private showScenarioSelect.
   */
  static void openScenarioSelect(DebugUtils utils, String s) {
    utils.showScenarioSelect(s);
  }

  /**
   * Adds a new container to whatever fl_sub_pain already holds. hidePainPanel is what empties it,
   * and showPain calls hidePainPanel before switching.
   */
  private void showScenarioSelect(String characterId)
  {
    FrameLayout painLayout = (FrameLayout)this.overlayLayout.findViewById(R.id.fl_sub_pain);
    // Zero height with weight 2 gives the frame height from its parent's spare space.
    // hidePainPanel restores wrap-size params when the panel closes.
    LinearLayout.LayoutParams painLp = new LinearLayout.LayoutParams(-1, 0);
    painLp.weight = 2.0F;
    painLayout.setLayoutParams(painLp);
    LinearLayout containerLayout = new LinearLayout(this.activity.getApplicationContext());
    containerLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
    containerLayout.setOrientation(1);
    TextView titleTv = new TextView(this.activity.getApplicationContext());
    titleTv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

    titleTv.setText("シナリオ選択＆ダウンロード");
    titleTv.setGravity(1);
    titleTv.setBackgroundColor(this.activity.getColorResource("debug_overLay_title_bg_color"));
    titleTv
      .setTextColor(this.activity.getColorResource("debug_overLay_title_color"));

    titleTv.setTextSize(0, getTextSize());
    ListView scenarioListView = new ListView(this.activity.getApplicationContext());
    LinearLayout.LayoutParams scenarioListParams = new LinearLayout.LayoutParams(-1, 
      0);
    scenarioListParams.weight = 1.0F;
    scenarioListView.setLayoutParams(scenarioListParams);
    // The label at index i is built from the scenario at index i, so a click position maps back to
    // getScenarios(characterId) in the same order.
    ArrayList<String> scenarioLabels = buildScenarioLabels(characterId);
    scenarioListView.setAdapter(new ArrayAdapter(this.activity.getApplicationContext(), 
      17367043, scenarioLabels));
    scenarioListView.setOnItemClickListener(this.scenarioClickListener);
    LinearLayout buttonLine = new LinearLayout(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnLineParams = new LinearLayout.LayoutParams(
      -1, -2);
    buttonLine.setOrientation(0);
    Button cancelButton = new Button(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, 
      -2);
    btnParams.weight = 1.0F;
    cancelButton.setLayoutParams(btnParams);
    cancelButton.setText(android.R.string.cancel);
    cancelButton.setOnClickListener(new DebugUtilsScenarioSelectCancelListener(this));
    containerLayout.addView(titleTv);
    containerLayout.addView(scenarioListView);
    containerLayout.addView(buttonLine);
    buttonLine.addView(cancelButton);
    painLayout.addView(containerLayout);
    painLayout.invalidate();
    this.currentPainId = 3;
  }

  /**
   * Result: type-one items and purchased items are downloaded, and an unpurchased item that is not
   * type-one only shows a dialog. An id that findScenarioInAll does not know is also downloaded.
   * Completion goes to scenarioDownloadListener.
   */
  final void downloadScenario(String scenarioId)
  {
    if (this.loadDataManager != null) {
      this.loadDataManager = LoadDataManager.getInstance();
    }
    ScenarioItem item = this.loadDataManager.findScenarioInAll(scenarioId);
    if (item != null) {
      if (item.isTypeOne()) {
        new ScenarioDownloadApi(this.activity, this.scenarioDownloadListener).download(scenarioId);
      } else if (item.isPurchased()) {
        new ScenarioDownloadApi(this.activity, this.scenarioDownloadListener).download(scenarioId);
      } else {
        SgpUtility.showMessageDialog(this.activity, "このシナリオは未購入です。");
      }
    } else {
      new ScenarioDownloadApi(this.activity, this.scenarioDownloadListener).download(scenarioId);
    }
  }

  /**
   * Stores the name, then loadScenarioList resolves it to a file and lists that file's adv
   * scenario entries. A pick in the list goes to playScenarioClickListener.
   */
  final void showScenarioPlay(String name) {
    this.selectedScenario = name;
    FrameLayout painLayout = (FrameLayout)this.overlayLayout.findViewById(R.id.fl_sub_pain);
    LinearLayout.LayoutParams painLp = new LinearLayout.LayoutParams(-1, 0);
    painLp.weight = 2.0F;
    painLayout.setLayoutParams(painLp);
    LinearLayout containerLayout = new LinearLayout(this.activity.getApplicationContext());
    containerLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
    containerLayout.setOrientation(1);
    TextView titleTv = new TextView(this.activity.getApplicationContext());
    titleTv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

    titleTv.setText("シナリオ再生");
    titleTv.setGravity(1);
    titleTv.setBackgroundColor(this.activity.getColorResource("debug_overLay_title_bg_color"));
    titleTv
      .setTextColor(this.activity.getColorResource("debug_overLay_title_color"));

    titleTv.setTextSize(0, getTextSize());
    ListView scenarioListView = new ListView(this.activity.getApplicationContext());
    LinearLayout.LayoutParams scenarioListParams = new LinearLayout.LayoutParams(-1, 
      0);
    scenarioListParams.weight = 1.0F;
    scenarioListView.setLayoutParams(scenarioListParams);
    // Opening this list makes the DatabaseScenarioManager singleton point at this file, replacing
    // any file opened before.
    List<String> scenarioList = loadScenarioList(name);
    scenarioListView.setAdapter(new ArrayAdapter(this.activity.getApplicationContext(), 
      17367043, scenarioList));
    scenarioListView.setOnItemClickListener(this.playScenarioClickListener);
    LinearLayout buttonLine = new LinearLayout(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnLineParams = new LinearLayout.LayoutParams(
      -1, -2);
    buttonLine.setOrientation(0);
    Button cancelButton = new Button(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, 
      -2);
    btnParams.weight = 1.0F;
    cancelButton.setLayoutParams(btnParams);
    cancelButton.setText(android.R.string.cancel);
    cancelButton.setOnClickListener(new DebugUtilsScenarioPlayCancelListener(this));
    containerLayout.addView(titleTv);
    containerLayout.addView(scenarioListView);
    containerLayout.addView(buttonLine);
    buttonLine.addView(cancelButton);
    painLayout.addView(containerLayout);
    painLayout.invalidate();
    this.currentPainId = 4;
  }

  /**
   * Needs overlayLayout to be set. It empties the frame, shrinks it back to wrap size and resets
   * currentPainId, so the next showPain treats no panel as open.
   */
  final void hidePainPanel()
  {
    FrameLayout painLayout = (FrameLayout)this.overlayLayout.findViewById(R.id.fl_sub_pain);
    painLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    painLayout.removeAllViews();
    painLayout.invalidate();
    System.gc();
    this.currentPainId = -1;
  }

  /**
   * Order matters: showScenarioPlay must have set selectedScenario first. Scenario prefs are reset
   * before the download, and completion goes to playDownloadListener.
   */
  final void playScenario(String name) {
    this.scenarioName = name;
    this.activity.resetScenarioPrefs();

    ScenarioDownloadApi api = new ScenarioDownloadApi(this.activity, this.playDownloadListener);
    api.download(this.selectedScenario);
  }

  /**
   * Returns an empty list when the character has no scenarios or the list is null, so the adapter
   * still gets a list.
   */
  private ArrayList<String> buildScenarioLabels(String uuid)
  {
    ArrayList<String> lavels = new ArrayList<String>();

    if (this.loadDataManager != null) {
      this.loadDataManager = LoadDataManager.getInstance();
    }
    List<ScenarioItem> scenarioList = this.loadDataManager.getScenarios(uuid);
    if ((scenarioList != null) && (scenarioList.size() != 0)) {
      for (int i = 0; i < scenarioList.size(); i++) {
        // Product id and title are joined by a newline, so each row shows on two lines, id first.
        String name = scenarioList.get(i).getScenarioProductId() + "\n" + scenarioList.get(i).getTitle();
        lavels.add(name);
      }
      return lavels;
    }
    return lavels;
  }

  /**
   * The start button's listener receives checkResultTv and the scroll view, so the check can write
   * its report into this panel.
   */
  private void showCheckTextPanel()
  {
    FrameLayout painLayout = (FrameLayout)this.overlayLayout.findViewById(R.id.fl_sub_pain);
    LinearLayout.LayoutParams painLp = new LinearLayout.LayoutParams(-1, 0);
    painLp.weight = 2.0F;
    painLayout.setLayoutParams(painLp);
    LinearLayout containerLayout = new LinearLayout(this.activity.getApplicationContext());
    // The container fills the frame so the scroll view, with zero height and weight 1, takes the
    // height left over after the title, message and buttons.
    containerLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
    containerLayout.setOrientation(1);
    TextView titleTv = new TextView(this.activity.getApplicationContext());
    titleTv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

    titleTv.setText("4行超えチェック");
    titleTv.setGravity(1);
    titleTv.setBackgroundColor(this.activity.getColorResource("debug_overLay_title_bg_color"));
    titleTv
      .setTextColor(this.activity.getColorResource("debug_overLay_title_color"));

    titleTv.setTextSize(0, getTextSize());
    TextView messageTv = new TextView(this.activity.getApplicationContext());
    messageTv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

    messageTv.setText("WindowTextが4行超えに自動改行される。シナリオを検出します。\n※DL済みの全シナリオをチェックします。");
    ScrollView scrollview = new ScrollView(this.activity.getApplicationContext());
    LinearLayout.LayoutParams painScrollParams = new LinearLayout.LayoutParams(-1, 
      0);
    painScrollParams.weight = 1.0F;
    scrollview.setLayoutParams(painScrollParams);
    LinearLayout scrollContainer = new LinearLayout(this.activity.getApplicationContext());
    scrollContainer.setOrientation(1);
    TextView checkResultTv = new TextView(this.activity.getApplicationContext());
    LinearLayout buttonLine = new LinearLayout(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnLineParams = new LinearLayout.LayoutParams(
      -1, -2);
    buttonLine.setOrientation(0);
    Button checkStartButton = new Button(this.activity.getApplicationContext());
    LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(0, 
      -2);
    okParams.weight = 1.0F;
    checkStartButton.setLayoutParams(okParams);
    checkStartButton.setText("開始");
    checkStartButton.setOnClickListener(new DebugUtilsCheckTextStartListener(this, checkResultTv, scrollview));
    Button cancelButton = new Button(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, 
      -2);
    btnParams.weight = 1.0F;
    cancelButton.setLayoutParams(btnParams);
    cancelButton.setText(android.R.string.cancel);
    cancelButton.setOnClickListener(new DebugUtilsCheckTextCancelListener(this));
    containerLayout.addView(titleTv);
    containerLayout.addView(messageTv);
    containerLayout.addView(scrollview);
    containerLayout.addView(buttonLine);
    scrollview.addView(scrollContainer);
    scrollContainer.addView(checkResultTv);
    buttonLine.addView(checkStartButton);
    buttonLine.addView(cancelButton);
    painLayout.addView(containerLayout);
    painLayout.invalidate();

    this.currentPainId = 2;
  }

  /**
   * Releases any previously opened manager before initWithPath rebinds the singleton to this file.
   * If no entries are found it returns a fresh empty list.
   */
  private List<String> loadScenarioList(String path) {
    String fullPath = resolveScenarioPath(path);
    List<String> scenarioList = null;
    if (DatabaseScenarioManager.getInstance() != null)
    {
      DatabaseScenarioManager.getInstance().release();
    }
    DatabaseScenarioManager.initWithPath(this.activity, fullPath);
    scenarioList = DatabaseScenarioManager.getInstance().listAdvScenarios();

    if ((scenarioList == null) || (scenarioList.size() == 0)) {
      return new ArrayList<String>();
    }
    return scenarioList;
  }

  /**
   * Shows labels and values in two parallel columns. Row i of infoLabel lines up with row i of
   * infoValue only because both are added in the same order, so a new row needs an entry in both
   * columns. Unlike the other panels, it leaves the frame's layout params unchanged.
   */
  private void showAppInfoPanel()
  {
    FrameLayout painLayout = (FrameLayout)this.overlayLayout.findViewById(R.id.fl_sub_pain);
    SgpConfig config = SgpConfig.getInstance(this.activity);
    LinearLayout containerLayout = new LinearLayout(this.activity.getApplicationContext());
    containerLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
    containerLayout.setOrientation(1);
    TextView titleTv = new TextView(this.activity.getApplicationContext());
    titleTv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

    titleTv.setText("アプリ情報");
    titleTv.setGravity(1);
    titleTv.setBackgroundColor(this.activity.getColorResource("debug_overLay_title_bg_color"));
    titleTv
      .setTextColor(this.activity.getColorResource("debug_overLay_title_color"));

    titleTv.setTextSize(0, getTextSize());
    LinearLayout table = new LinearLayout(this.activity.getApplicationContext());
    LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(-1, 
      -2);
    table.setOrientation(0);
    LinearLayout infoLabel = new LinearLayout(this.activity.getApplicationContext());
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, 
      -1);
    // Margins of 50 on both sides keep the label column apart from the edge and from the value
    // column.
    labelParams.leftMargin = 50;
    labelParams.rightMargin = 50;
    infoLabel.setLayoutParams(labelParams);
    infoLabel.setOrientation(1);
    LinearLayout infoValue = new LinearLayout(this.activity.getApplicationContext());
    LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-2, 
      -1);
    infoValue.setOrientation(1);
    infoValue.setLayoutParams(valueParams);
    TextView axTV = new TextView(this.activity.getApplicationContext());
    axTV.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    axTV.setText("認証コード");
    TextView anTV = new TextView(this.activity.getApplicationContext());
    anTV.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    anTV.setText("端末ID");
    TextView inTV = new TextView(this.activity.getApplicationContext());
    inTV.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    inTV.setText("招待コード");
    TextView bTV = new TextView(this.activity.getApplicationContext());
    bTV.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    bTV.setText("バージョンコード");
    TextView baTV = new TextView(this.activity.getApplicationContext());
    baTV.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    baTV.setText("バージョン名");
    TextView tTV = new TextView(this.activity.getApplicationContext());
    tTV.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    tTV.setText("サーバー");

    TextView axData = new TextView(this.activity.getApplicationContext());
    axData.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    axData.setText(this.activity.getAppBean().getAuthCode());
    TextView anData = new TextView(this.activity.getApplicationContext());
    anData.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    anData.setText(this.activity.getAppBean().getDeviceId());
    TextView inData = new TextView(this.activity.getApplicationContext());
    inData.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    inData.setText(this.activity.getAppBean().getInviteCode());
    TextView bData = new TextView(this.activity.getApplicationContext());
    bData.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    bData.setText(String.valueOf(config.getVersionCode()));
    TextView baData = new TextView(this.activity.getApplicationContext());
    baData.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    baData.setText(config.getVersionName());
    TextView tData = new TextView(this.activity.getApplicationContext());
    tData.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    tData.setText(config.getServer());
    LinearLayout buttonLine = new LinearLayout(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnLineParams = new LinearLayout.LayoutParams(
      -1, -2);
    buttonLine.setOrientation(0);
    Button cancelButton = new Button(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, 
      -2);
    btnParams.weight = 1.0F;
    cancelButton.setLayoutParams(btnParams);
    cancelButton.setText(android.R.string.cancel);
    cancelButton.setOnClickListener(new DebugUtilsAppInfoCancelListener(this));
    containerLayout.addView(titleTv);
    containerLayout.addView(table);
    table.addView(infoLabel);
    infoLabel.addView(axTV);
    infoLabel.addView(anTV);
    infoLabel.addView(inTV);
    infoLabel.addView(bTV);
    infoLabel.addView(baTV);
    infoLabel.addView(tTV);
    table.addView(infoValue);
    infoValue.addView(axData);
    infoValue.addView(anData);
    infoValue.addView(inData);
    infoValue.addView(bData);
    infoValue.addView(baData);
    infoValue.addView(tData);
    containerLayout.addView(buttonLine);
    buttonLine.addView(cancelButton);
    painLayout.addView(containerLayout);
    painLayout.invalidate();
    this.currentPainId = 5;
  }

  /**
   * Tries the app directory first, then the files directory under "prologue/", and returns null
   * when neither file exists. The name is appended to getAppDirectoryPath with no separator added.
   */
  private String resolveScenarioPath(String name)
  {
    String path = this.activity.getAppDirectoryPath() + name;

    if (!new File(path).exists()) {
      path = this.activity.getFilesDir().getAbsolutePath() + "/prologue/" + name;

      if (!new File(path).exists()) {
        path = null;
      }
    }
    return path;
  }

  /**
   * The edit field starts with the stored break point text, and the OK listener receives the
   * EditText so it can read what was typed.
   */
  private void showBleakPointPanel()
  {
    FrameLayout painLayout = (FrameLayout)this.overlayLayout.findViewById(R.id.fl_sub_pain);
    LinearLayout containerLayout = new LinearLayout(this.activity.getApplicationContext());
    containerLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
    containerLayout.setOrientation(1);
    TextView titleTv = new TextView(this.activity.getApplicationContext());
    titleTv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

    titleTv.setText("ブレイクポイント設定");
    titleTv.setGravity(1);
    titleTv.setBackgroundColor(this.activity.getColorResource("debug_overLay_title_bg_color"));
    titleTv
      .setTextColor(this.activity.getColorResource("debug_overLay_title_color"));

    titleTv.setTextSize(0, getTextSize());
    TextView messageTv = new TextView(this.activity.getApplicationContext());
    messageTv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

    messageTv.setText("テキストウインドウの1行目に該当文字列が表示されると、早送りが解除されます。\n※一度、早送りが解除されると、ブレークポイントは削除されます。");
    EditText bleakText = new EditText(this.activity.getApplicationContext());
    bleakText.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    bleakText.setText(GlobalPreferences.getInstance()
      .getDebugBreakPointText());
    LinearLayout buttonLine = new LinearLayout(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnLineParams = new LinearLayout.LayoutParams(
      -1, -2);
    buttonLine.setOrientation(0);
    Button okButton = new Button(this.activity.getApplicationContext());
    LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(0, 
      -2);
    okParams.weight = 1.0F;
    okButton.setLayoutParams(okParams);
    okButton.setText(android.R.string.ok);
    okButton.setOnClickListener(new DebugUtilsBreakPointOkListener(this, bleakText));
    Button cancelButton = new Button(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, 
      -2);
    btnParams.weight = 1.0F;
    cancelButton.setLayoutParams(btnParams);
    cancelButton.setText(android.R.string.cancel);
    cancelButton.setOnClickListener(new DebugUtilsBreakPointCancelListener(this));
    containerLayout.addView(titleTv);
    containerLayout.addView(messageTv);
    containerLayout.addView(bleakText);
    containerLayout.addView(buttonLine);
    buttonLine.addView(okButton);
    buttonLine.addView(cancelButton);
    painLayout.addView(containerLayout);
    painLayout.invalidate();
    this.currentPainId = 1;
  }

  /**
   * The cast throws ClassCastException unless the activity is a BaseBillingActivity. showOverlay
   * enables this button only when the activity class is CharaHomeActivity.
   */
  private void resetPurchase()
  {
    ((BaseBillingActivity)this.activity).resetPurchaseState();
  }

  /**
   * Read-only panel: buildPreferenceText is computed once when the panel opens, so changes made
   * later show only after reopening it.
   */
  private void showExpParamInfoPanel()
  {
    FrameLayout painLayout = (FrameLayout)this.overlayLayout.findViewById(R.id.fl_sub_pain);
    LinearLayout.LayoutParams painLp = new LinearLayout.LayoutParams(-1, 0);
    painLp.weight = 2.0F;
    painLayout.setLayoutParams(painLp);
    LinearLayout containerLayout = new LinearLayout(this.activity.getApplicationContext());
    containerLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
    containerLayout.setOrientation(1);
    TextView titleTv = new TextView(this.activity.getApplicationContext());
    titleTv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

    titleTv.setText("EXPパラメータ表示");
    titleTv.setGravity(1);
    titleTv.setBackgroundColor(this.activity.getColorResource("debug_overLay_title_bg_color"));
    titleTv
      .setTextColor(this.activity.getColorResource("debug_overLay_title_color"));

    titleTv.setTextSize(0, getTextSize());
    ScrollView scrollview = new ScrollView(this.activity.getApplicationContext());
    LinearLayout.LayoutParams painScrollParams = new LinearLayout.LayoutParams(-1, 
      -2);
    painScrollParams.weight = 1.0F;
    scrollview.setLayoutParams(painScrollParams);
    LinearLayout scrollContainer = new LinearLayout(this.activity.getApplicationContext());
    scrollContainer.setOrientation(1);
    TextView infoTV = new TextView(this.activity.getApplicationContext());
    infoTV.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

    String preferenceText = buildPreferenceText();

    infoTV.setText(preferenceText);
    LinearLayout buttonLine = new LinearLayout(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnLineParams = new LinearLayout.LayoutParams(
      -1, -2);
    buttonLine.setOrientation(0);
    Button cancelButton = new Button(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, 
      -2);
    btnParams.weight = 1.0F;
    cancelButton.setLayoutParams(btnParams);
    cancelButton.setText(android.R.string.cancel);
    cancelButton.setOnClickListener(new DebugUtilsExpParamInfoCancelListener(this));
    containerLayout.addView(titleTv);
    containerLayout.addView(scrollview);
    containerLayout.addView(buttonLine);
    scrollview.addView(scrollContainer);
    scrollContainer.addView(infoTV);
    buttonLine.addView(cancelButton);
    painLayout.addView(containerLayout);
    painLayout.invalidate();
    this.currentPainId = 6;
  }

  /**
   * Builds one "key : value\n" line per key in the exp params JSON, with the value taken from
   * getExpParam(key) rather than read from the JSON. For example, keys a and b give "a : …\nb :
   * …\n". With no params object it returns an empty string.
   */
  private String buildPreferenceText()
  {
    String text = "";
    GlobalPreferences pref = GlobalPreferences.getInstance();
    JSONObject obj = GlobalPreferences.getInstance().getExpParams();

    if (obj != null) {
      for (int i = 0; i < obj.names().length(); i++) {
        String key = obj.names().optString(i);
        text = text + key + " : " + pref.getExpParam(key) + "\n";
      }
      return text;
    }
    return text;
  }

  /**
   * Clears scenario prefs and all global prefs, deletes files once with each flag value, then
   * exits the process. If any step throws, the later steps, including exitProcess, are skipped.
   */
  private void resetData() {
    this.activity.resetScenarioPrefs();

    try
    {
      GlobalPreferences.getInstance().clearAll();
      SgpUtility.deleteFile(this.activity, null, true);
      SgpUtility.deleteFile(this.activity, null, false);
      this.activity.exitProcess();
    } catch (Exception e) {
    }
  }

  /**
   * Casts to NameRegistrationActivity; showOverlay enables this button only for that class. close
   * runs last, because completeRegistration is called through the activity field that close nulls.
   */
  private void finishNameRegistration() {
    ((NameRegistrationActivity)this.activity).completeRegistration();
    close();
  }

  /**
   * Every scenario that is not type-one and has status 1 is set back to 0, along with all of its
   * stills. For example, a scenario at status 1 with three stills ends with all four statuses at
   * 0, while type-one scenarios are left as they are.
   */
  private void resetScenarioStatus()
  {
    List<CharacterItem> characterList = this.loadDataManager.getCharacters();
    for (int i = 0; i < characterList.size(); i++) {
      List<ScenarioItem> scItems = ((CharacterItem)characterList.get(i)).getScenarios();
      for (int j = 0; j < scItems.size(); j++) {
        ScenarioItem item = (ScenarioItem)scItems.get(j);
        if ((!item.isTypeOne()) && (item.getStatus() == 1)) {
          item.setStatus(0);
          for (int k = 0; k < item.getStills().size(); k++) {
            ((ScenarioStillItem)item.getStills().get(k)).setStatus(0);
          }
        }
      }
    }
    // onResume is called directly so the screen refreshes from the changed items, and it must come
    // before close, which nulls activity.
    this.activity.onResume();
    close();
  }

  /**
   * A click in this list goes to charaClickListener, whose positions match the order of
   * getCharacters().
   */
  private void showCharaSelectPanel() {
    FrameLayout painLayout = (FrameLayout)this.overlayLayout.findViewById(R.id.fl_sub_pain);

    LinearLayout.LayoutParams painLp = new LinearLayout.LayoutParams(-1, 0);
    painLp.weight = 2.0F;
    painLayout.setLayoutParams(painLp);
    LinearLayout containerLayout = new LinearLayout(this.activity.getApplicationContext());
    containerLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
    containerLayout.setOrientation(1);
    TextView titleTv = new TextView(this.activity.getApplicationContext());
    titleTv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

    titleTv.setText("キャラクタ選択");
    titleTv.setGravity(1);
    titleTv.setBackgroundColor(this.activity.getColorResource("debug_overLay_title_bg_color"));
    titleTv
      .setTextColor(this.activity.getColorResource("debug_overLay_title_color"));

    titleTv.setTextSize(0, getTextSize());
    ListView charaListView = new ListView(this.activity.getApplicationContext());
    LinearLayout.LayoutParams charaListParams = new LinearLayout.LayoutParams(-1, 
      0);
    charaListParams.weight = 1.0F;
    charaListView.setLayoutParams(charaListParams);
    ArrayList<String> charaLabels = buildCharaLabels();
    charaListView.setAdapter(new ArrayAdapter(this.activity.getApplicationContext(), 
      17367043, charaLabels));
    charaListView.setOnItemClickListener(this.charaClickListener);
    LinearLayout buttonLine = new LinearLayout(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnLineParams = new LinearLayout.LayoutParams(
      -1, -2);
    buttonLine.setOrientation(0);
    Button cancelButton = new Button(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, 
      -2);
    btnParams.weight = 1.0F;
    cancelButton.setLayoutParams(btnParams);
    cancelButton.setText(android.R.string.cancel);
    cancelButton.setOnClickListener(new DebugUtilsCharaSelectCancelListener(this));
    containerLayout.addView(titleTv);
    containerLayout.addView(charaListView);
    containerLayout.addView(buttonLine);
    buttonLine.addView(cancelButton);
    painLayout.addView(containerLayout);
    painLayout.invalidate();
    this.currentPainId = 7;
  }

  /**
   * Each label is "characterId:characterName", in the same order as getCharacters().
   */
  private ArrayList<String> buildCharaLabels()
  {
    ArrayList<String> lavels = new ArrayList<String>();

    if (this.loadDataManager != null) {
      this.loadDataManager = LoadDataManager.getInstance();
    }
    List<CharacterItem> characterList = this.loadDataManager.getCharacters();
    if ((characterList != null) && (characterList.size() != 0)) {
      for (int i = 0; i < characterList.size(); i++) {
        String name = ((CharacterItem)characterList.get(i)).getCharacterId() + ":" + ((CharacterItem)characterList.get(i)).getCharacterName();

        lavels.add(name);
      }

      return lavels;
    }
    return lavels;
  }

  /**
   * Walks every scenario of every character, resolves each product id to a file and keeps only the
   * ones found. Entries with no file are dropped, so the result can be shorter than the scenario
   * count.
   */
  final List<String> collectScenarioPaths()
  {
    List<String> path = new ArrayList<String>();

    if (this.loadDataManager == null) {
      this.loadDataManager = LoadDataManager.getInstance();
    }
    Iterator<CharacterItem> iterator = this.loadDataManager.getCharacters().iterator();
    while (iterator.hasNext()) {
      for (ScenarioItem item : iterator.next().getScenarios()) {
        String temp = resolveScenarioPath(item.getScenarioProductId());
        if (temp != null)
          path.add(temp);
      }
    }
    return path;
  }

  /**
   * The spinner and its adapter are built with the activity itself, while the other panels use the
   * application context.
   */
  private void showExpParamPanel() {
    FrameLayout painLayout = (FrameLayout)this.overlayLayout.findViewById(R.id.fl_sub_pain);
    LinearLayout containerLayout = new LinearLayout(this.activity.getApplicationContext());
    containerLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
    containerLayout.setOrientation(1);
    TextView titleTv = new TextView(this.activity.getApplicationContext());
    titleTv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

    titleTv.setText("EXPパラメータ設定");
    titleTv.setGravity(1);
    titleTv.setBackgroundColor(this.activity.getColorResource("debug_overLay_title_bg_color"));
    titleTv
      .setTextColor(this.activity.getColorResource("debug_overLay_title_color"));

    titleTv.setTextSize(0, getTextSize());
    Spinner spinner = new Spinner(this.activity);
    spinner.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, 
      17367048, buildExpParamList());

    adapter
      .setDropDownViewResource(17367049);
    spinner.setAdapter(adapter);

    spinner.setPrompt("EXPパラメータ");
    spinner.setOnItemSelectedListener(new DebugUtilsExpParamSpinnerListener(this, spinner));
    LinearLayout buttonLine = new LinearLayout(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnLineParams = new LinearLayout.LayoutParams(
      -1, -2);
    buttonLine.setOrientation(0);
    Button cancelButton = new Button(this.activity.getApplicationContext());
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, 
      -2);
    btnParams.weight = 1.0F;
    cancelButton.setLayoutParams(btnParams);
    cancelButton.setText(android.R.string.cancel);
    cancelButton.setOnClickListener(new DebugUtilsExpParamCancelListener(this));
    containerLayout.addView(titleTv);
    containerLayout.addView(spinner);
    containerLayout.addView(buttonLine);
    buttonLine.addView(cancelButton);
    painLayout.addView(containerLayout);
    painLayout.invalidate();

    this.currentPainId = 0;
  }

  /**
   * After the JSON keys are collected, two fixed entries are inserted at positions 0 and 1. This
   * shifts each key, so the key at JSON index i sits at spinner position i + 2.
   */
  private List<String> buildExpParamList()
  {
    List<String> paramList = new ArrayList<String>();

    JSONObject obj = GlobalPreferences.getInstance().getExpParams();

    if (obj != null) {
      for (int i = 0; i < obj.names().length(); i++) {
        String key = obj.names().optString(i);
        paramList.add(key);
      }
    }

    paramList.add(0, "選択してください");
    paramList.add(1, "新規追加");

    return paramList;
  }

  /**
   * One twentieth of the screen width, truncated to an int before it is returned as a float. For
   * example, 1080 gives 54.0 and 750 gives 37.0.
   */
  private float getTextSize()
  {
    return (int)(1.0F * SgpUtility.getScreenWidth(this.activity.getApplicationContext()) / 20.0F);
  }

  /**
   * removeOverlay runs first because it needs activity to reach the window manager. After this the
   * object is not shown again, and the next getInstance builds a new one since instance is null.
   */
  public void close() {
    removeOverlay();
    this.activity = null;
    instance = null;
    this.loadDataManager = null;
  }
  /**
   * WindowManager throws IllegalArgumentException for a view that is not attached. That exception
   * is printed and ignored, and overlayLayout is cleared in either case.
   */
  public void removeOverlay() {
    if (this.overlayLayout != null)
    {
      try
      {
        WindowManager windowManager = (WindowManager)this.activity.getSystemService("window");
        windowManager.removeView(this.overlayLayout);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      this.overlayLayout = null;
    }
  }

  /**
   * Synchronized together with the null check, so overlapping calls on this object add the overlay
   * at most once. Buttons get default enabled states first, then the activity class turns some of
   * them on or off.
   */
  @SuppressLint({"InflateParams"})
  public synchronized void showOverlay()
  {
    Log.d("DebugUtils", "mBaseAct:::: " + this.activity.getClass().getName());
    if (this.overlayLayout != null)
      return;
    WindowManager windowManager = (WindowManager)this.activity.getSystemService("window");
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(-1, -1, 1000, 
      262144, -3);
    this.overlayLayout = ((LinearLayout)this.activity.getLayoutInflater().inflate(
      R.layout.debug_tool_view_layout, null));

    Button btnClose = (Button)this.overlayLayout.findViewById(R.id.btn_close);
    btnClose.setText("close");
    btnClose.setOnClickListener(this);
    Button btnReset = (Button)this.overlayLayout.findViewById(R.id.btn_reset);
    btnReset.setText("端末リセット");
    btnReset.setOnClickListener(this);
    Button btnUserInfo = (Button)this.overlayLayout.findViewById(R.id.btn_user_info);
    btnUserInfo.setText("アプリ情報表示");
    btnUserInfo.setOnClickListener(this);
    Button btnReadFlgSkip = (Button)this.overlayLayout.findViewById(R.id.btn_read_flg_on);
    btnReadFlgSkip.setText("共通プロローグスキップ");
    btnReadFlgSkip.setOnClickListener(this);
    btnReadFlgSkip.setEnabled(false);
    Button btnSeleteScenario = (Button)this.overlayLayout.findViewById(R.id.btn_select_scenario);
    btnSeleteScenario.setText("シナリオ選択");
    btnSeleteScenario.setOnClickListener(this);
    btnSeleteScenario.setEnabled(true);
    Button btnExpParamSet = (Button)this.overlayLayout.findViewById(R.id.btn_exp_param);
    btnExpParamSet.setText("Expパラメータ編集");
    btnExpParamSet.setOnClickListener(this);
    btnExpParamSet.setEnabled(false);
    Button btnExpParamInfo = (Button)this.overlayLayout.findViewById(R.id.btn_exp_info_param);
    btnExpParamInfo.setText("Expパラメータ確認");
    btnExpParamInfo.setOnClickListener(this);
    btnExpParamInfo.setEnabled(false);
    Button btnBleakPoint = (Button)this.overlayLayout.findViewById(R.id.btn_bleak_point);
    btnBleakPoint.setText("ブレークポイント設定");
    btnBleakPoint.setOnClickListener(this);
    Button btnCheckText = (Button)this.overlayLayout.findViewById(R.id.btn_check_text);
    btnCheckText.setText("4行超えチェック");
    btnCheckText.setOnClickListener(this);
    Button btnStatus = (Button)this.overlayLayout.findViewById(R.id.btn_status);
    btnStatus.setText("シナリオ審査中解除");
    btnStatus.setOnClickListener(this);
    Button btnConsumePurchase = (Button)this.overlayLayout.findViewById(R.id.btn_consume_purchase);
    btnConsumePurchase.setText("購入状態リセット");
    btnConsumePurchase.setOnClickListener(this);
    btnConsumePurchase.setEnabled(false);

    // The view is attached before the per-activity checks, and enabled states changed after
    // attaching still take effect on the shown buttons.
    windowManager.addView(this.overlayLayout, lp);

    String className = this.activity.getClass().getName();

    // Matches the exact class name, so a subclass of these activities gets only the default button
    // states.
    if (StartActivity.class.getName().equals(className)) {
      Log.d("DebugUtils", "StartActivityから呼出し");
      btnSeleteScenario.setEnabled(false);
      btnExpParamSet.setEnabled(true);
      btnExpParamInfo.setEnabled(true);
    } else if (NameRegistrationActivity.class.getName().equals(className)) {
      Log.d("DebugUtils", "NameRegistrationActivityから呼出し");
      btnReadFlgSkip.setEnabled(true);
    } else if (CharaHomeActivity.class.getName().equals(className)) {
      Log.d("DebugUtils", "BaseBillingActivityから呼出し");
      btnConsumePurchase.setEnabled(true);
    }
  }

  /**
   * Dispatches on the clicked view's id. Direct actions run at once, and panel buttons go through
   * showPain; an id with no branch does nothing.
   */
  @Override
  public void onClick(View v)
  {
    int id = v.getId();
    if (id == R.id.btn_close) {
      close();
    }
    else if (id == R.id.btn_reset) {
      resetData();
    }
    else if (id == R.id.btn_user_info) {
      showPain(5);
    }
    else if (id == R.id.btn_read_flg_on) {
      finishNameRegistration();
    }
    else if (id == R.id.btn_status) {
      resetScenarioStatus();
    }
    else if (id == R.id.btn_consume_purchase) {
      resetPurchase();
    }
    else if (id == R.id.btn_select_scenario) {
      showPain(7);
    }
    else if (id == R.id.btn_exp_param) {
      showPain(0);
    }
    else if (id == R.id.btn_bleak_point) {
      showPain(1);
    }
    else if (id == R.id.btn_check_text) {
      showPain(2);
    }
    else if (id == R.id.btn_exp_info_param) {
      showPain(6);
    }
  }

  /**
   * State for one text check run: the views that show the result, an accumulatedText that starts
   * empty, and a handler built with this object. start hands the whole object to
   * DebugUtilsCheckTextTask.
   */
  class CheckText
  {
    final DebugUtils debugUtils = DebugUtils.this;
    TextView textView;
    ScrollView scrollView;
    Button startButton;
    String accumulatedText;
    /**
     * Set by loadScenarioData to the singleton after it has been rebound to the file being
     * checked.
     */
    private DatabaseScenarioManager scenarioManager;

    @SuppressLint({"HandlerLeak"})
    Handler handler = new DebugUtilsCheckTextHandler(this);

    public CheckText(TextView textView, ScrollView scrollView, Button startButton)
    {
      this.textView = textView;
      this.scrollView = scrollView;
      this.startButton = startButton;
      this.accumulatedText = "";
    }

    /**
     * Greedy wrap on spaces: words are added to lineText until margin plus the measured width
     * would pass area, then that line is closed with "\n". For example, with "aa bb cc" where "aa
     * bb cc " is too wide, the result is "aa bb \ncc \n". A single word wider than area still ends
     * up alone on its own line.
     */
    private String wrapText(String message, Paint paint, int margin, int area)
    {
      String wrappedText = "";
      String lineText = "";
      String[] tokens = message.split(" ");
      for (int i = 0; i < tokens.length; i++) {
        String appendedText = lineText + tokens[i] + " ";
        if (margin + paint.measureText(appendedText) > area) {
          wrappedText = wrappedText + lineText + "\n";
          lineText = tokens[i] + " ";
          appendedText = tokens[i] + " ";

          if (i == tokens.length - 1)
            wrappedText = wrappedText + appendedText + "\n";
        }
        else if (i == tokens.length - 1) {
          wrappedText = wrappedText + appendedText + "\n";
        } else {
          lineText = appendedText;
        }
      }
      return wrappedText;
    }

    /**
     * Rebinds the manager to scenarioFile and stores the text of each listed adv scenario under
     * its name. The list of names goes in under "advList", so values in the map are of mixed
     * types.
     */
    final Map<String, Object> loadScenarioData(String scenarioFile) {
      Map<String, Object> result = new HashMap<String, Object>();

      if (DatabaseScenarioManager.getInstance() != null) {
        DatabaseScenarioManager.getInstance().release();
      }
      DatabaseScenarioManager.initWithPath(DebugUtils.this.activity.getApplicationContext(), scenarioFile);
      this.scenarioManager = DatabaseScenarioManager.getInstance();

      List<String> keyList = this.scenarioManager.listAdvScenarios();

      Object value = null;
      for (String key : keyList) {
        value = this.scenarioManager.readFileText(key);
        result.put(key, value);
      }
      result.put("advList", keyList);

      return result;
    }

    /**
     * Uses find, so only the anchors written in the pattern force a whole-line match. The pattern
     * is compiled again on every call.
     */
    private boolean matches(String pattern, String text)
    {
      Pattern patternObj = Pattern.compile(pattern);
      return patternObj.matcher(text).find();
    }

    /**
     * A line that is a single tag, such as a WINDOW tag or any other <…> line, closes the current
     * block. Lines starting with ";" and blank lines are skipped, and every other line has its
     * tags stripped and is appended. For example, "<WINDOW>", "Hi<KEYWAIT>", "there", "<CLEAR>"
     * yields one block, "Hi\nthere".
     */
    final List<String> extractLines(String scenarioText) {
      List<String> resultList = new ArrayList<String>();
      String[] advWords = scenarioText.split("\n");
      String text = "";

      for (int i = 0; i < advWords.length; i++) {
        if (matches("^<WINDOW.*>$", advWords[i])) {
          if (text.trim().length() != 0) {
            resultList.add(text.trim());
          }
          text = "";
        } else if (matches("^<.*>$", advWords[i])) {
          if (text.trim().length() != 0) {
            resultList.add(text.trim());
          }
          text = "";
        } else if (!matches("^;", advWords[i]) && advWords[i].trim().length() != 0) {
          text = text + stripTags(advWords[i]) + "\n";
        }
      }
      if (text.trim().length() != 0) {
        resultList.add(text.trim());
      }

      return resultList;
    }

    /**
     * Non-greedy matches remove each FONT or KEYWAIT tag only up to its first ">", so text between
     * two tags on the same line survives.
     */
    private String stripTags(String message) {
      return message
        .replaceAll("<FONT.*?>", "").replaceAll("<KEYWAIT.*?>", "");
    }

    /**
     * Five or more wrapped lines means the block goes past the four lines the window allows.
     */
    final boolean exceedsLineLimit(String scenarioText) {
      int lineCount = getLineCount(scenarioText);

      return lineCount >= 5;
    }

    /**
     * Each source line is measured with the scene font at a size scaled to the screen. A line that
     * would pass the window width after a 26-pixel margin is word-wrapped, and the wrapped lines
     * are then counted.
     */
    private int getLineCount(String scenarioText) {
      String[] tokens = scenarioText.split("\n");
      StringBuilder displayText = new StringBuilder("");

      // scenario font size scaled from the 480px base width
      float textSize = SceneArgs.DEFAULT_FONT_SIZE * (SgpUtility.getScreenWidth(DebugUtils.this.activity) / 480.0F);

      Paint gethPaint = new Paint();
      // Only text size and typeface change what measureText returns; the color does not.
      gethPaint.setColor(GlobalPreferences.getInstance().getSceneIndex());
      gethPaint.setAntiAlias(true);
      gethPaint.setTextSize(textSize);
      gethPaint.setTypeface(Typeface.SERIF);

      // For example, a 1080-wide screen gives 1054, so a line is kept whole when 26 plus its
      // measured width is at most 1054.
      int windowWidth = SgpUtility.getScreenWidth(DebugUtils.this.activity) - 16 - 10;

      for (int i = 0; i < tokens.length; i++) {
        if (26 + gethPaint.measureText(tokens[i]) > windowWidth) {
          displayText.append(wrapText(tokens[i], gethPaint, 26, windowWidth));
        }
        else displayText.append(tokens[i] + "\n");
      }
      // String.split drops trailing empty strings, so the final newline adds no line; for example,
      // "a\nb\n" counts as 2.
      return displayText.toString().split("\n").length;
    }

    /**
     * Each call starts a new task bound to this same object, so its fields are shared by every run
     * started from it.
     */
    public void start() {
      new DebugUtilsCheckTextTask(this).execute(new Void[0]);
    }
  }
}
