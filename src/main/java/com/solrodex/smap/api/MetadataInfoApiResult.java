package com.solrodex.smap.api;

import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.CharaHomeItem;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.FrequentlyAskedQuestionsItem;
import com.solrodex.smap.item.InvitationBasicItem;
import com.solrodex.smap.item.InvitationBasicStillItem;
import com.solrodex.smap.item.NewsItem;
import com.solrodex.smap.item.PhotoAlbumItem;
import com.solrodex.smap.item.PhotoAlbumStillItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.item.ScenarioStillItem;
import com.solrodex.smap.item.StartupGuideItem;
import com.solrodex.smap.utils.JsonParseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * APIを呼び出した結果を保持するクラス
 */
public final class MetadataInfoApiResult {
	private final List<CharacterItem> characterList;
	private InvitationBasicItem invitationBasicItem;
	private final List<NewsItem> newsList;
	private final List<StartupGuideItem> startupGuideList;
	private final List<FrequentlyAskedQuestionsItem> faqList;
	private final List<String> scenarioIdList;
	private final int statusCode;
	private String appId;
	private String version;
	private final String rawJson;
	private final String authCode;
	private final List<String> lastNameList;
	private final List<String> firstNameList;
	private final List<CharaHomeItem> charaHomeList;
	
	/**
	 * コンストラクタ
	 */
	public MetadataInfoApiResult(int iResult, JSONObject json, String strJson, String authCode) {
		statusCode = iResult;
		characterList = new ArrayList<CharacterItem>();
		invitationBasicItem = new InvitationBasicItem();
		newsList = new ArrayList<NewsItem>();
		startupGuideList = new ArrayList<StartupGuideItem>();
		faqList = new ArrayList<FrequentlyAskedQuestionsItem>();
		scenarioIdList = new ArrayList<String>();
		appId = null;
		version = null;
		rawJson = strJson;
		this.authCode = authCode;
		lastNameList = new ArrayList<String>();
		firstNameList = new ArrayList<String>();
		charaHomeList = new ArrayList<CharaHomeItem>();
		
		parseResponse(json);
	}


	private List<ScenarioItem> parseScenarios(
			String characterId, String characterName, JSONArray scenarios) {
		List<ScenarioItem> retval = null;
		if (scenarios != null) {
			retval = new ArrayList<ScenarioItem>();
			for (int index = 0; index < scenarios.length(); index++) {
				JSONObject scenarioJson = scenarios.optJSONObject(index);
				ScenarioItem scenario = new ScenarioItem();
				scenario.setIdC(JsonParseUtils.getString(scenarioJson, "id_c")); // 振分用ID
				scenario.setId(JsonParseUtils.getString(scenarioJson, "id")); // シナリオID
				scenario.setCharacterId(characterId);
				scenario.setCharacterName(characterName);
				scenario.setTitle(JsonParseUtils.getString(
				        scenarioJson, "title")); // シナリオタイトル
				scenario.setStatus(JsonParseUtils.getInt(scenarioJson, "status")); // ステータス
				int type = JsonParseUtils.getInt(scenarioJson,"type");
				scenario.setType(type);
				
				if (type == 1) {
					scenarioIdList.add(scenario.getIdC());
				}
				
				scenario.setPrice(
				        JsonParseUtils.getDecimal(scenarioJson, "price"));
				scenario.setPublished(JsonParseUtils.getString(
				        scenarioJson, "published"));

				// アウトライン
				JSONObject outline = JsonParseUtils.getJSONObject(
				        scenarioJson, "outline");
				if (outline != null) {
					scenario.setOutlineKeyName(readKeyName(outline));
					scenario.setOutlineUrl(readUrl(outline));
					scenario.setOutlineUpdated(readUpdated(outline));
					scenario.setOutlineSize(readSize(outline));
				}

				// ストーリー
				JSONObject story = JsonParseUtils.getJSONObject(scenarioJson, "story");
				if (story != null) {
					scenario.setStoryKeyName(readKeyName(story));
					scenario.setStoryUrl(readUrl(story));
					scenario.setStoryUpdated(readUpdated(story));
					scenario.setStorySize(readSize(story));
				}

				// SQLite
				JSONObject sqlite = JsonParseUtils.getJSONObject(scenarioJson, "sqlite");
				if (sqlite != null) {
					scenario.setDataKeyName(readKeyName(sqlite));
					scenario.setDataUpdated(readUpdated(sqlite));
					scenario.setDataSize(readSize(sqlite));
				}

				// Lite用 SQLite
				JSONObject sqliteLite = JsonParseUtils.getJSONObject(scenarioJson,
				        "sqlite_lite");
				if (sqliteLite != null) {
					scenario.setDataLiteKeyName(readKeyName(sqliteLite));
					scenario.setDataLiteUpdated(readUpdated(sqliteLite));
					scenario.setDataLiteSize(readSize(sqliteLite));
				}

				// ローカルデータがあれば、ローカル情報を設定
				ScenarioItem target = LoadDataManager.getInstance().getScenario(
				        scenario.getId(), scenario.getIdC());
				if (target != null) {
					// アウトライン
					scenario.setLocalOutline(target.getLocalOutline());
					// ストーリー
					scenario.setLocalStory(target.getLocalStory());
				}

				// 静止画
				JSONArray stillItems = JsonParseUtils.getJSONArray(
				        scenarioJson, "still");
				List<ScenarioStillItem> stillList = new ArrayList<ScenarioStillItem>();
				if (stillItems != null) {
					for (int stillIndex = 0; stillIndex < stillItems.length(); stillIndex++) {
						ScenarioStillItem still = new ScenarioStillItem();
						JSONObject stillJson = stillItems.optJSONObject(stillIndex);
						if (stillJson != null) {
							still.setIdC(scenario.getIdC());
							still.setCharacterName(scenario.getCharacterName());
							still.setId(JsonParseUtils.getString(stillJson, "id"));
							still.setChapterTitle(JsonParseUtils
							        .getString(stillJson, "chapter_title"));
							still.setStillTitle(JsonParseUtils
							        .getString(stillJson, "still_title"));
							still.setImageName(JsonParseUtils
							        .getString(stillJson, "image_name"));
							still.setLines(JsonParseUtils.getString(stillJson, "lines"));

							ScenarioStillItem data = LoadDataManager.getInstance().getScenarioStill(
									scenario.getId(), scenario.getIdC(), still.getCharacterName());
							if (data != null) {
								still.setUpdatedLocal(data.getUpdatedLocal());
								still.setSizeLocal(data.getSizeLocal());
							}
							still.setStatus(scenario.getStatus());
						}
						stillList.add(still);
					}
				}
				scenario.setStills(stillList);
				retval.add(scenario);
			}
		}
		return retval;
	}

	/**
	 * フォトアルバム情報のパース
	 */
	private List<PhotoAlbumItem> parsePhotoAlbums(String characterId, JSONArray photos) {
		List<PhotoAlbumItem> retval = null;
		if (photos != null) {
			retval = new ArrayList<PhotoAlbumItem>();
			for (int photoIndex = 0; photoIndex < photos.length(); photoIndex++) {
				JSONObject photosJson = photos.optJSONObject(photoIndex);
				PhotoAlbumItem photo = new PhotoAlbumItem();
				photo.setIdC(JsonParseUtils.getString(photosJson, "id_c"));
				photo.setId(JsonParseUtils.getString(photosJson, "id"));
				photo.setCharacterId(characterId);
				photo.setTitle(JsonParseUtils.getString(photosJson, "title"));
				photo.setStatus(JsonParseUtils.getInt(photosJson, "status"));
				photo.setPrice(JsonParseUtils.getDecimal(photosJson, "price"));
				photo.setPublished(JsonParseUtils.getString(photosJson, "published"));

				// サンプル
				JSONObject sample = JsonParseUtils.getJSONObject(photosJson, "sample");
				if (sample != null) {
					photo.setSampleKeyName(readKeyName(sample));
					photo.setSampleUrl(readUrl(sample));
					photo.setSampleUpdated(readUpdated(sample));
					photo.setSampleSize(readSize(sample));
				}

				// SQLite
				JSONObject sqlite = JsonParseUtils
				        .getJSONObject(photosJson, "sqlite");
				if (sqlite != null) {
					photo.setDataKeyName(readKeyName(sqlite));
					photo.setDataUpdated(readUpdated(sqlite));
					photo.setDataSize(readSize(sqlite));
				}

				photo.setLocalState(LoadDataManager.getInstance().getPhotoAlbumLocalState(photo.getId(),
				        photo.getIdC()));

				// 静止画
				JSONArray stillItems = JsonParseUtils.getJSONArray(
				        photosJson, "still");
				List<PhotoAlbumStillItem> stillList = new ArrayList<PhotoAlbumStillItem>();
				if (stillItems != null) {
					for (int stillsIndex = 0; stillsIndex < stillItems.length(); stillsIndex++) {
						PhotoAlbumStillItem still = new PhotoAlbumStillItem();
						JSONObject stillJson = stillItems
						        .optJSONObject(stillsIndex);

						if (stillJson != null) {
							still.setIdC(photo.getIdC());
							still.setCharacterId(photo.getCharacterId());
							still.setId(JsonParseUtils.getString(stillJson, "id"));
							still.setPhotoNo(JsonParseUtils.getString(stillJson,"photo_no"));
							still.setStillTitle(JsonParseUtils.getString(stillJson,"still_title"));
							still.setImageName(JsonParseUtils.getString(stillJson,"image_name"));
							still.setLines(JsonParseUtils.getString(stillJson,"lines"));

							still.setLocalState(LoadDataManager.getInstance()
							        .getPhotoAlbumStillLocalState(photo.getId(), photo.getIdC(), still.getCharacterId()));
							still.setStatus(photo.getStatus());
						}
						stillList.add(still);
					}
				}
				photo.setStills(stillList);
				retval.add(photo);
			}
		}
		return retval;
	}

	/**
	 * 新着情報のパース
	 */
	private void parseNews(JSONArray characaterNews) {
		if (characaterNews != null) {
			for (int index = 0; index < characaterNews.length(); index++) {
				NewsItem newsItem = new NewsItem();
				JSONObject newsJson = characaterNews.optJSONObject(index);
				newsItem.setIdC(JsonParseUtils.getString(newsJson, "id_c")); // 振分用ID
				newsItem.setTitle(JsonParseUtils.getString(newsJson, "title")); // 新着お知らせタイトル

				newsItem.setUpdated(readUpdated(newsJson)); // アップデート日時

				newsItem.setKeyName(readKeyName(newsJson));
				newsItem.setLastCheckDate(LoadDataManager.getInstance().getNewsLastCheckDate(
				        newsItem.getIdC()));
				newsList.add(newsItem);
			}
		}
	}

	/**
	 * JSON内容を解析してデータを取得する。
	 * 
	 * @param response
	 *            解析対象のJSON
	 */
	private void parseResponse(JSONObject response) {
		if (response != null) {
			appId = JsonParseUtils.getString(response, "appid");
			version = JsonParseUtils.getString(response, "version");
			// キャラクター
			JSONArray characters = JsonParseUtils
			        .getJSONArray(response, "character");
			if (characters != null) {

				for (int characterIndex = 0; characterIndex < characters.length(); characterIndex++) {
					CharacterItem character = new CharacterItem();
					JSONObject characterJson = characters.optJSONObject(characterIndex);
					character = parseCharacter(characterJson);
					character.setScenarios(parseScenarios(
							character.getId(),
							character.getName(),
							JsonParseUtils.getJSONArray(characterJson, "scenario")));
					character.setPhotoAlbums(parsePhotoAlbums(character.getId(),
							JsonParseUtils.getJSONArray(characterJson, "photo")));
					characterList.add(character);
				}
			}

			// 新着情報
			parseNews(JsonParseUtils.getJSONArray(response, "news"));

			// FAQ
			parseFaqs(JsonParseUtils.getJSONArray(response, "faq"));

			// スタートガイド
			parseStartupGuides(JsonParseUtils.getJSONArray(
			        response, "startupguid"));

			// 招待画面
			parseInvitation(JsonParseUtils.getJSONObject(response,
			        "invitation"));
			
			parseNames(JsonParseUtils.getJSONObject(response, "ng_word"));

			JSONObject htmlInfo = JsonParseUtils.getJSONObject(response, "html");
			parseCharaHomes(JsonParseUtils.getJSONArray(htmlInfo, "charctor_home"));
		}
	}
	
	private CharacterItem parseCharacter(JSONObject characterJson) {
		CharacterItem character = new CharacterItem();
		character.setId(JsonParseUtils.getString(characterJson, "id"));
		character.setName(JsonParseUtils.getString(characterJson, "name"));
		character.setFirstName(JsonParseUtils.getString(characterJson, "first_name"));
		
		// プロローグ
		JSONObject prologue = JsonParseUtils.getJSONObject(characterJson, "prologue");
		if (prologue != null) {
			character.setPrologueKeyName(readKeyName(prologue));
			character.setPrologueUrl(readUrl(prologue));
			character.setPrologueUpdated(readUpdated(prologue));
			character.setPrologueSize(readSize(prologue));
		}
		
		// フォトストーリー
		JSONObject photoStory = JsonParseUtils
		        .getJSONObject(characterJson, "photo_story");
		if (photoStory != null) {
			character.setPhotoStoryKeyName(readKeyName(photoStory));
			character.setPhotoStoryUrl(readUrl(photoStory));
			character.setPhotoStoryUpdated(readUpdated(photoStory));
			character.setPhotoStorySize(readSize(photoStory));
		}
		
		// キャラクター
		JSONObject intro = JsonParseUtils
		        .getJSONObject(characterJson, "character");
		if (intro != null) {
			character.setCharacterKeyName(readKeyName(intro));
			character.setCharacterUrl(readUrl(intro));
			character.setCharacterUpdated(readUpdated(intro));
			character.setCharacterSize(readSize(intro));
		}
		
		// キャラクター情報
		JSONObject info = JsonParseUtils.getJSONObject(characterJson,
		        "character_info");
		if (info != null) {
			character.setCharacterInfoKeyName(readKeyName(info));
			character.setCharacterInfoUrl(readUrl(info));
			character.setCharacterInfoUpdated(readUpdated(info));
			character.setCharacterInfoSize(readSize(info));
		}
		
		// ストーリーの紹介
		JSONObject info2 = JsonParseUtils.getJSONObject(characterJson,
		        "story_info");
		if (info2 != null) {
			character.setStoryInfoKeyName(readKeyName(info2));
			character.setStoryInfoUrl(readUrl(info2));
			character.setStoryInfoUpdated(readUpdated(info2));
			character.setStoryInfoSize(readSize(info2));
		}
		
		// メールボックス
		JSONObject mail = JsonParseUtils.getJSONObject(characterJson,
		        "mail_box");
		if (mail != null) {
			character.setMailBoxKeyName(readKeyName(mail));
			character.setMailBoxUrl(readUrl(mail));
			character.setMailBoxUpdated(readUpdated(mail));
			character.setMailBoxSize(readSize(mail));
		}
		
		// マイページ
		JSONObject home = JsonParseUtils.getJSONObject(characterJson,
		        "mypage");
		if (home != null) {
			character.setMyPageKeyName(readKeyName(home));
			character.setMyPageUrl(readUrl(home));
			character.setMyPageUpdated(readUpdated(home));
			character.setMyPageSize(readSize(home));
		}
		
		// キャラクター紹介
		JSONObject charaIntro = JsonParseUtils.getJSONObject(characterJson, "character_intro");
		if (charaIntro != null) {
			character.setCharacterIntroKeyName(readKeyName(charaIntro));
			character.setCharacterIntroUrl(readUrl(charaIntro));
			character.setCharacterIntroUpdated(readUpdated(charaIntro));
			character.setCharacterIntroSize(readSize(charaIntro));
		}
		
		// 未取得時
		JSONObject notYet = JsonParseUtils.getJSONObject(characterJson, "notyet");
		if (notYet != null) {
			character.setNotYetKeyName(readKeyName(notYet));
			character.setNotYetUrl(readUrl(notYet));
			character.setNotYetUpdated(readUpdated(notYet));
			character.setNotYetSize(readSize(notYet));
		}
		
		return character;
	}
	
	/**
	 * よくある質問のパース
	 */
	private void parseFaqs(JSONArray faqs) {
		if (faqs != null) {
			for (int faqIndex = 0; faqIndex < faqs.length(); faqIndex++) {
				FrequentlyAskedQuestionsItem question = new FrequentlyAskedQuestionsItem();
				JSONObject faqJson = faqs.optJSONObject(faqIndex);
				question.setId(JsonParseUtils.getString(faqJson, "id")); // FAQ(よくある質問)のID
				question.setQuestion(JsonParseUtils.getString(faqJson, "question")); // 質問内容

				// FAQ(よくある質問)に関するボタン画像のキー
				JSONObject faqimg = JsonParseUtils.getJSONObject(faqJson,
				        "btn_img");
				if (faqimg != null) {
					question.setButtonKeyName(readKeyName(faqimg));
					question.setButtonUrl(readUrl(faqimg));
					question.setButtonUpdated(readUpdated(faqimg));
					question.setButtonSize(readSize(faqimg));
				}

				long faqUpdate = JsonParseUtils.getLong(faqJson,
				        "updated");
				question.setUpdated(faqUpdate);
				question.setKeyName(readKeyName(faqJson));
				faqList.add(question);
			}
		}
	}

	/**
	 * スタートガイドのパース
	 */
	private void parseStartupGuides(JSONArray guids) {
		if (guids != null) {
			for (int guidIndex = 0; guidIndex < guids.length(); guidIndex++) {
				StartupGuideItem startupGuide = new StartupGuideItem();
				JSONObject guidsJson = guids.optJSONObject(guidIndex);
				startupGuide.setId(JsonParseUtils.getString(guidsJson, "id"));
				startupGuide.setTitle(JsonParseUtils.getString(guidsJson, "title"));
				JSONObject guidImg = JsonParseUtils
				        .getJSONObject(guidsJson, "btn_img");
				if (guidImg != null) {
					startupGuide.setButtonKeyName(readKeyName(guidImg));
					startupGuide.setButtonUrl(readUrl(guidImg));
					startupGuide.setButtonUpdated(readUpdated(guidImg));
					startupGuide.setButtonSize(readSize(guidImg));
				}

				long guideUpdate = JsonParseUtils.getLong(guidsJson,
				        "updated");
				startupGuide.setUpdated(guideUpdate);
				startupGuide.setKeyName(readKeyName(guidsJson));
				startupGuideList.add(startupGuide);
			}
		}
	}

	/**
	 * 招待画面
	 */
	private void parseInvitation(JSONObject invitation) {
		if (invitation != null) {
			invitationBasicItem = new InvitationBasicItem();
			JSONObject basic = JsonParseUtils.getJSONObject(invitation, "basic");
			invitationBasicItem.setLocalState(LoadDataManager.getInstance().getInvitationBasicLocalState());
			
			// 基本招待画面
			JSONArray stills = JsonParseUtils.getJSONArray(basic, "0");
			if (stills != null) {
				List<InvitationBasicStillItem> items = new ArrayList<InvitationBasicStillItem>();
				for (int i = 0; i < stills.length(); i++) {
					InvitationBasicStillItem item = new InvitationBasicStillItem();
					JSONObject still = stills.optJSONObject(i);
					item.setId(JsonParseUtils.getString(still, "id"));
					item.setStillTitle(JsonParseUtils.getString(still, "still_title")); // 静止画タイトル
					// 静止画
					JSONObject stillJson = JsonParseUtils.getJSONObject(still, "still");
					if (stillJson != null) {
						item.setKeyName(readKeyName(stillJson));
						item.setUrl(readUrl(stillJson));
						item.setUpdated(readUpdated(stillJson));
						item.setSize(readSize(stillJson));
						InvitationBasicStillItem target = LoadDataManager.getInstance().getInvitationBasicStill(item.getId());
						if (target != null) {
							item.setUpdatedLocal(target.getUpdatedLocal());
							item.setSizeLocal(target.getSizeLocal());
						}
					}
					item.setPersons(JsonParseUtils.getInt(still, "persons")); // 登場人物
					item.setLines(JsonParseUtils.getString(still, "lines")); // 台詞
					item.setGetCondition(JsonParseUtils.getString(still, "get_condition")); // 条件
					items.add(item);
				}
				invitationBasicItem.setBasicStills(items);
			}
			
			// イベント画面
			JSONArray events = JsonParseUtils.getJSONArray(basic, "1");
			if (events != null) {
				List<InvitationBasicStillItem> items = new ArrayList<InvitationBasicStillItem>();
				for (int i = 0; i < events.length(); i++) {
					InvitationBasicStillItem item = new InvitationBasicStillItem();
					JSONObject still = events.optJSONObject(i);
					item.setId(JsonParseUtils.getString(still, "id"));
					item.setStillTitle(JsonParseUtils.getString(still, "still_title")); // 静止画タイトル
					// 静止画
					JSONObject stillJson = JsonParseUtils.getJSONObject(still, "still");
					if (stillJson != null) {
						item.setKeyName(readKeyName(stillJson));
						item.setUrl(readUrl(stillJson));
						item.setUpdated(readUpdated(stillJson));
						item.setSize(readSize(stillJson));
						InvitationBasicStillItem target = LoadDataManager.getInstance().getInvitationEventStill(item.getId());
						if (target != null) {
							item.setUpdatedLocal(target.getUpdatedLocal());
							item.setSizeLocal(target.getSizeLocal());
						}
					}
					item.setPersons(JsonParseUtils.getInt(still, "persons")); // 登場人物
					item.setLines(JsonParseUtils.getString(still, "lines")); // 台詞
					item.setGetCondition(JsonParseUtils.getString(still, "get_condition")); // 条件
					items.add(item);
				}
				invitationBasicItem.setEventStills(items);
			}
		}
	}

	/**
	 * 名前取得
	 * @param nameJson {@link JSONObject}
	 */
	private void parseNames(JSONObject nameJson) {
		
		if (nameJson != null) {
			JSONArray fastNames = JsonParseUtils.getJSONArray(nameJson, "first_name");
			if (fastNames != null) {
				for (int index = 0; index < fastNames.length(); index++) {
					String name = fastNames.optString(index);
					firstNameList.add(name);
				}
			}
			
			JSONArray nicknames = JsonParseUtils.getJSONArray(nameJson, "last_name");
			if (nicknames != null) {
				for (int index = 0; index < nicknames.length(); index++) {
					String name = nicknames.optString(index);
					lastNameList.add(name);
				}
			}
		}
	}
	
	/**
	 * キャラクターホーム画像取得
	 * @param charaHomes {@link JSONArray}
	 */
	private void parseCharaHomes(JSONArray charaHomes) {
		if (charaHomes != null) {
			for (int index = 0; index < charaHomes.length(); index++) {
				CharaHomeItem item = new CharaHomeItem();
				JSONObject json = charaHomes.optJSONObject(index);
				item.setKeyName(readKeyName(json));
				item.setUrl(readUrl(json));
				item.setUpdated(readUpdated(json));
				item.setSize(readSize(json));
				charaHomeList.add(item);
			}
		}
	}

	public List<CharacterItem> getCharacters() {
		return characterList;
	}

	public InvitationBasicItem getInvitation() {
		return invitationBasicItem;
	}

	public List<NewsItem> getNews() {
		return newsList;
	}
	
	public List<StartupGuideItem> getStartupGuides() {
		return startupGuideList;
	}

	public List<FrequentlyAskedQuestionsItem> getFaqs() {
		return faqList;
	}
	
	private String readKeyName(JSONObject json) {
		return JsonParseUtils.getString(json, "key_name");
	}

	private String readUrl(JSONObject json) {
		return JsonParseUtils.getString(json, "url");
	}

	private long readUpdated(JSONObject json) {
		return JsonParseUtils.getLong(json, "updated");
	}

	private long readSize(JSONObject json) {
		return JsonParseUtils.getLong(json, "size");
	}
	
	public List<String> getScenarioIds() {
		return scenarioIdList;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getVersion() {
		return version;
	}
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getRawJson() {
		return rawJson;
	}
	
	public String getAuthCode() {
		return authCode;
	}
	
	public List<String> getLastNames() {
		return lastNameList;
	}
	
	public List<String> getFirstNames() {
		return firstNameList;
	}
	
	public List<CharaHomeItem> getCharaHomes() {
		return charaHomeList;
	}
	
}
