package com.solrodex.smap.utils;

import android.content.Context;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.InvitationBasicStillItem;
import com.solrodex.smap.item.NewsItem;
import com.solrodex.smap.item.PhotoAlbumItem;
import com.solrodex.smap.item.PhotoAlbumStillItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.item.ScenarioStillItem;

import java.util.ArrayList;
import java.util.List;

public class UnreadUtils
{
  private static ArrayList<String> loadNewsList(boolean type)
  {
    GlobalPreferences myPref = GlobalPreferences.getInstance();
    String note;
    if (type)
      note = myPref.getDefaultString("unread_news_list");
    else
      note = myPref.getDefaultString("read_news_list");

    String[] strList = note.split("\n");
    ArrayList<String> lineList = new ArrayList<String>();
    for (int i = 0; i < strList.length; i++) {
      if (strList[i].trim().length() != 0) {
        lineList.add(strList[i]);
      }
    }
    return lineList;
  }

  private static ArrayList<String> loadBonusList(boolean type)
  {
    GlobalPreferences myPref = GlobalPreferences.getInstance();
    String note;
    if (type)
      note = myPref.getDefaultString("unread_bonus_list");
    else {
      note = myPref.getDefaultString("read_bonus_list");
    }
    String[] strList = note.split("\n");
    ArrayList<String> lineList = new ArrayList<String>();
    for (int i = 0; i < strList.length; i++) {
      if (strList[i].trim().length() != 0) {
        lineList.add(strList[i]);
      }
    }
    return lineList;
  }
  public static void migrateToReadFlags(Context context) {
    if (!GlobalPreferences.getInstance().isMigrateUnreadFlagSet())
    {
      if (hasAnyUnread()) {
        SgpConfig config = SgpConfig.getInstance(context);
        LoadDataManager mLoadDataManager = LoadDataManager.getInstance();

        applyUnlockedStills(context);

        for (CharacterItem characterItem : mLoadDataManager.getCharacters()) { 
          
          config.log("UnreadUtils", String.format("migre サーバー情報 characterId: %s, isUnreadCharacter(): %s", characterItem.getCharacterId(), Boolean.valueOf(isUnreadPhoto(characterItem.getCharacterId()))));

          for (ScenarioItem scenarioItem : characterItem.getScenarios()) { 
            for (ScenarioStillItem still : scenarioItem.getStills()) { 

              config.log("UnreadUtils", String.format("migre サーバー情報 stillId: %s, lockFlg: %s", still.getStillId(), Integer.valueOf(still.getLockFlg())));

              if (still.isLocked())
                continue;
              config.log("UnreadUtils", String.format("migre ローカル情報 stillId: %s, isUnreadId(): %s", still.getStillId(), Boolean.valueOf(isStillRead(characterItem.getCharacterId(), still.getStillId()))));

              if (isStillRead(characterItem.getCharacterId(), still.getStillId())) {
                still.setUnReadFlg(1);
                config.log("UnreadUtils", "migre 既読へ変更: stillId: " + still.getStillId());
              }
            }

          }

          for (PhotoAlbumItem album : characterItem.getPhotoAlbums()) { 
            if (!album.isPurchased())
            {
              continue;
            }
            for (PhotoAlbumStillItem still : album.getStills()) { 

              config.log("UnreadUtils", String.format("migre サーバーアルバム情報 stillId: %s", still.getStillId()));

              boolean isUnread = isStillRead(album.getCharacterId() + "_" + album.getScenarioProductId(), still.getStillId());

              config.log("UnreadUtils", String.format("migre ローカルアルバム情報 stillId: %s, isUnreadId(): %s", still.getStillId(), Boolean.valueOf(isUnread)));

              if (isUnread) {
                still.setUnreadFlg(1);
                config.log("UnreadUtils", "migre 既読へ変更: stillId: " + still.getStillId());
              }
            }
          }

        }

        for (InvitationBasicStillItem hiddenStill : mLoadDataManager.getInvitation().getPrimaryStills())
        {
          if (hiddenStill.isLocked())
          {
            continue;
          }
          config.log("UnreadUtils", String.format("migre 非招待スチル, stillId: %s, lockFlg: %s", hiddenStill.getStillId(), Integer.valueOf(hiddenStill.getLockFlg())));

          if (isUnreadBonus(hiddenStill.getStillId())) {
            hiddenStill.setUnReadFlg(1);
            config.log("UnreadUtils", "migre 既読へ変更: stillId: " + hiddenStill.getStillId());
          }
        }

        for (InvitationBasicStillItem visibleStill : mLoadDataManager.getInvitation().getSecondaryStills())
        {
          if (visibleStill.isLocked())
          {
            continue;
          }
          config.log("UnreadUtils", String.format("migre 招待スチル, stillId: %s, lockFlg: %s", visibleStill.getStillId(), Integer.valueOf(visibleStill.getLockFlg())));

          if (isUnreadBonus(visibleStill.getStillId())) {
            visibleStill.setUnReadFlg(1);
            config.log("UnreadUtils", "migre 既読へ変更: stillId: " + visibleStill.getStillId());
          }
        }

        for (NewsItem item : mLoadDataManager.getNews()) {
          if (isUnreadNews(item.getNewsId())) {
            item.setUnReadFlg(1);
            config.log("UnreadUtils", "migre 既読へ変更: newsId: " + item.getNewsId());
          }
        }
      }

      GlobalPreferences.getInstance().setMigrateUnreadFlag();
    }
  }

  private static boolean hasAnyUnread() {
    ArrayList<String> readNews = loadNewsList(false);
    ArrayList<String> unreadNews = loadNewsList(true);

    return readNews.size() != 0 || unreadNews.size() != 0;
  }

  public static void applyUnlockedStills(Context context) {
    SgpConfig config = SgpConfig.getInstance(context);

    List<String> unlocleStills = loadList("still_unlock_list");
    for (String unlockStr : unlocleStills) { 
      config.log("UnreadUtils", "unlockStill: " + unlockStr);
      String[] idArry = unlockStr.split("/");
      if ("unlock".equals(idArry[0])) {
        if (idArry.length == 4)
        {
          String charaId = idArry[1];
          String scenarioId = idArry[2];
          String stillId = idArry[3];
          ScenarioStillItem ssItem = LoadDataManager.getInstance().findScenarioStillItem(charaId, scenarioId, stillId);
          ssItem.setLockFlg(1);
        }
      }
    }
  }

  public static boolean isUnreadPhoto(String characterId)
  {
    GlobalPreferences myPref = GlobalPreferences.getInstance();
    String note = myPref.getDefaultString("unread_photo_list");
    String[] strList = note.split("\n");
    ArrayList lineList = new ArrayList();
    for (int i = 0; i < strList.length; i++) {
      if (strList[i].trim().length() != 0) {
        lineList.add(strList[i]);
      }
    }

    for (int i = 0; i < lineList.size(); i++) {
      if (((String)lineList.get(i)).indexOf(characterId) != -1) {
        return true;
      }
    }
    return false;
  }

  public static boolean isStillRead(String characterId, String stillId)
  {
    GlobalPreferences myPref = GlobalPreferences.getInstance();
    String note = myPref.getDefaultString("unread_photo_list");
    String[] strList = note.split("\n");
    ArrayList lineList = new ArrayList();
    for (int i = 0; i < strList.length; i++) {
      if (strList[i].trim().length() != 0) {
        lineList.add(strList[i]);
      }
    }
    String t = String.format("unread_%s_%s", characterId, stillId);
    for (int i = 0; i < lineList.size(); i++) {
      if (t.equals(lineList.get(i))) {
        return false;
      }
    }
    return true;
  }

  public static boolean isUnreadNews(String newsId) {
    ArrayList<String> lineList = loadNewsList(false);
    for (int i = 0; i < lineList.size(); i++) {
      if (lineList.get(i).equals(newsId)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isUnreadBonus(String stillId) {
    ArrayList<String> lineList = loadBonusList(false);
    for (int i = 0; i < lineList.size(); i++) {
      if (stillId.equals(lineList.get(i))) {
        return true;
      }
    }
    return false;
  }

  private static List<String> loadList(String where) {
    GlobalPreferences myPref = GlobalPreferences.getInstance();
    String note = myPref.getDefaultString(where);
    String[] strList = note.split("\n");
    List lineList = new ArrayList();
    for (int i = 0; i < strList.length; i++) {
      lineList.add(strList[i]);
    }
    return lineList;
  }
}
