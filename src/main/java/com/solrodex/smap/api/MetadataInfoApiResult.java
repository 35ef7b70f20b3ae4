/*
 * Turns the metadata JSON into item objects and keeps them for the listener. The constructor gives
 * every list an empty instance and then runs parseResponse. parseResponse walks the characters
 * (each with its scenarios and photo albums), news, FAQs, startup guides, invitation stills, name
 * lists and character home images, appending to the lists as it goes. Server values are combined
 * with local state looked up in LoadDataManager, such as purchase, lock and unread flags. Because
 * the lists exist before parsing, a null response yields empty lists, a default invitation item,
 * and a null appId and version.
 */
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
	/**
	 * Character entries in the order of the "character" array.
	 */
	private final List<CharacterItem> characterList;
	private InvitationBasicItem invitationBasicItem;
	private final List<NewsItem> newsList;
	private final List<StartupGuideItem> startupGuideList;
	private final List<FrequentlyAskedQuestionsItem> faqList;
	/**
	 * Product ids of scenarios whose type is 1, collected across all characters while
	 * parseScenarios runs.
	 */
	private final List<String> scenarioIdList;
	/**
	 * Status code from the loading task; parsing runs whatever its value.
	 */
	private final int statusCode;
	private String appId;
	private String version;
	/**
	 * Response text as received or read from storage; null when nothing was loaded.
	 */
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
		// This default stays when the response has no "invitation" object, so getInvitation does
		// not return null.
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
		
		// Must run after all lists are assigned, because the parse methods append to them.
		parseResponse(json);
	}


	/**
	 * Builds one ScenarioItem per array entry. It returns null for a null array but an empty list
	 * for an empty one, so a character's scenarios may be either. Each file descriptor group
	 * (outline, story, sqlite, sqlite_lite) is filled only when that sub-object exists.
	 */
	private List<ScenarioItem> parseScenarios(
			String characterId, String characterName, JSONArray scenarios) {
		List<ScenarioItem> retval = null;
		if (scenarios != null) {
			retval = new ArrayList<ScenarioItem>();
			for (int index = 0; index < scenarios.length(); index++) {
				JSONObject scenarioJson = scenarios.optJSONObject(index);
				ScenarioItem scenario = new ScenarioItem();
				scenario.setScenarioProductId(JsonParseUtils.optString(scenarioJson, "id_c")); // 振分用ID
				scenario.setScenarioId(JsonParseUtils.optString(scenarioJson, "id")); // シナリオID
				scenario.setCharacterId(characterId);
				scenario.setCharacterName(characterName);
				scenario.setTitle(JsonParseUtils.optString(
				        scenarioJson, "title")); // シナリオタイトル
				scenario.setStatus(JsonParseUtils.optInt(scenarioJson, "status")); // ステータス
				int type = JsonParseUtils.optInt(scenarioJson,"type");
				scenario.setType(type);
				
				// Side effect on the shared list: for example, three scenarios with types 1, 2 and
				// 1 add two product ids.
				if (type == 1) {
					scenarioIdList.add(scenario.getScenarioProductId());
				}
				
				scenario.setPrice(
				        JsonParseUtils.optFloat(scenarioJson, "price"));
				scenario.setPublished(JsonParseUtils.optString(
				        scenarioJson, "published"));

				// アウトライン
				JSONObject outline = JsonParseUtils.optJsonObject(
				        scenarioJson, "outline");
				if (outline != null) {
					scenario.setOutlineKeyName(readKeyName(outline));
					scenario.setOutlineUrl(readUrl(outline));
					scenario.setOutlineUpdate(readUpdated(outline));
					scenario.setOutlineSize(readSize(outline));
				}

				// ストーリー
				JSONObject story = JsonParseUtils.optJsonObject(scenarioJson, "story");
				if (story != null) {
					scenario.setStoryKeyName(readKeyName(story));
					scenario.setStoryUrl(readUrl(story));
					scenario.setStoryUpdate(readUpdated(story));
					scenario.setStorySize(readSize(story));
				}

				// SQLite
				JSONObject sqlite = JsonParseUtils.optJsonObject(scenarioJson, "sqlite");
				// The sqlite descriptors are read without a url; only key name, updated and size
				// are taken.
				if (sqlite != null) {
					scenario.setScenarioSqliteKeyName(readKeyName(sqlite));
					scenario.setScenarioSqliteUpdate(readUpdated(sqlite));
					scenario.setScenarioSqliteSize(readSize(sqlite));
				}

				// Lite用 SQLite
				JSONObject sqliteLite = JsonParseUtils.optJsonObject(scenarioJson,
				        "sqlite_lite");
				if (sqliteLite != null) {
					scenario.setScenarioSqliteLightKeyName(readKeyName(sqliteLite));
					scenario.setScenarioSqliteLightUpdate(readUpdated(sqliteLite));
					scenario.setScenarioSqliteLightSize(readSize(sqliteLite));
				}

				// ローカルデータがあれば、ローカル情報を設定
				ScenarioItem target = LoadDataManager.getInstance().findScenarioInAll(
				        scenario.getScenarioProductId());
				// Only the purchase and unread flags come from the locally stored scenario with
				// the same product id; every other field keeps the server value.
				if (target != null) {
					// アウトライン
					scenario.setPurchaseFlg(target.getPurchaseFlg());
					// ストーリー
					scenario.setUnReadFlg(target.getUnReadFlg());
				}

				// 静止画
				JSONArray stillItems = JsonParseUtils.optJsonArray(
				        scenarioJson, "still");
				// An empty list is set even when "still" is absent, unlike the null returned for a
				// missing scenario array.
				List<ScenarioStillItem> stillList = new ArrayList<ScenarioStillItem>();
				if (stillItems != null) {
					for (int stillIndex = 0; stillIndex < stillItems.length(); stillIndex++) {
						ScenarioStillItem still = new ScenarioStillItem();
						JSONObject stillJson = stillItems.optJSONObject(stillIndex);
						// A non-object entry still adds an empty ScenarioStillItem below, so the
						// still list has as many entries as the JSON array.
						if (stillJson != null) {
							still.setScenarioProductId(scenario.getScenarioProductId());
							still.setCharacterName(scenario.getCharacterName());
							still.setStillId(JsonParseUtils.optString(stillJson, "id"));
							still.setChapterTitle(JsonParseUtils
							        .optString(stillJson, "chapter_title"));
							still.setStillTitle(JsonParseUtils
							        .optString(stillJson, "still_title"));
							still.setImageName(JsonParseUtils
							        .optString(stillJson, "image_name"));
							still.setLines(JsonParseUtils.optString(stillJson, "lines"));

							// Looked up by character id, scenario product id and still id; lock
							// and unread flags are copied only when a local match exists.
							ScenarioStillItem data = LoadDataManager.getInstance().findScenarioStillItem(
									characterId, scenario.getScenarioProductId(), still.getStillId());
							if (data != null) {
								still.setLockFlg(data.getLockFlg());
								still.setUnReadFlg(data.getUnReadFlg());
							}
							// Each still inherits its parent scenario's status.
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
				photo.setScenarioProductId(JsonParseUtils.optString(photosJson, "id_c"));
				photo.setScenarioId(JsonParseUtils.optString(photosJson, "id"));
				photo.setCharacterId(characterId);
				photo.setTitle(JsonParseUtils.optString(photosJson, "title"));
				photo.setStatus(JsonParseUtils.optInt(photosJson, "status"));
				photo.setPrice(JsonParseUtils.optFloat(photosJson, "price"));
				photo.setPublished(JsonParseUtils.optString(photosJson, "published"));

				// サンプル
				JSONObject sample = JsonParseUtils.optJsonObject(photosJson, "sample");
				if (sample != null) {
					photo.setSampleKeyName(readKeyName(sample));
					photo.setSampleUrl(readUrl(sample));
					photo.setSampleUpdate(readUpdated(sample));
					photo.setSampleSize(readSize(sample));
				}

				// SQLite
				JSONObject sqlite = JsonParseUtils
				        .optJsonObject(photosJson, "sqlite");
				if (sqlite != null) {
					photo.setAlbumSqliteKeyName(readKeyName(sqlite));
					photo.setAlbumSqliteUpdate(readUpdated(sqlite));
					photo.setAlbumSqliteSize(readSize(sqlite));
				}

				// Unlike scenarios, the purchase flag is always set from local data for this
				// character and album product id, not only when a match exists.
				photo.setPurchaseFlg(LoadDataManager.getInstance().getPhotoAlbumValue(characterId,
				        photo.getScenarioProductId()));

				// 静止画
				JSONArray stillItems = JsonParseUtils.optJsonArray(
				        photosJson, "still");
				List<PhotoAlbumStillItem> stillList = new ArrayList<PhotoAlbumStillItem>();
				if (stillItems != null) {
					for (int stillsIndex = 0; stillsIndex < stillItems.length(); stillsIndex++) {
						PhotoAlbumStillItem still = new PhotoAlbumStillItem();
						JSONObject stillJson = stillItems
						        .optJSONObject(stillsIndex);

						if (stillJson != null) {
							still.setAlbumProductId(photo.getScenarioProductId());
							still.setCharacterId(photo.getCharacterId());
							still.setStillId(JsonParseUtils.optString(stillJson, "id"));
							still.setPhotoNo(JsonParseUtils.optString(stillJson,"photo_no"));
							still.setStillTitle(JsonParseUtils.optString(stillJson,"still_title"));
							still.setEncodedTitle(JsonParseUtils.optString(stillJson,"image_name"));
							still.setLines(JsonParseUtils.optString(stillJson,"lines"));

							// The unread flag comes from local data keyed by character id, album
							// product id and still id.
							still.setUnreadFlg(LoadDataManager.getInstance()
							        .getPhotoAlbumStillValue(characterId, photo.getScenarioProductId(), still.getStillId()));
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
				newsItem.setNewsId(JsonParseUtils.optString(newsJson, "id_c")); // 振分用ID
				newsItem.setTitle(JsonParseUtils.optString(newsJson, "title")); // 新着お知らせタイトル

				newsItem.setUpdated(readUpdated(newsJson)); // アップデート日時

				newsItem.setFileKeyName(readKeyName(newsJson));
				newsItem.setUnReadFlg(LoadDataManager.getInstance().getNewsValue(
				        newsItem.getNewsId()));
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
		// A null response leaves every list empty and appId and version null, which is the state
		// the result holds when loading failed.
		if (response != null) {
			appId = JsonParseUtils.optString(response, "appid");
			version = JsonParseUtils.optString(response, "version");
			// キャラクター
			JSONArray characters = JsonParseUtils
			        .optJsonArray(response, "character");
			if (characters != null) {

				// Characters are added in array order; each one's scenarios and photo albums are
				// parsed from the same character object after its descriptors.
				for (int characterIndex = 0; characterIndex < characters.length(); characterIndex++) {
					CharacterItem character = new CharacterItem();
					JSONObject characterJson = characters.optJSONObject(characterIndex);
					character = parseCharacter(characterJson);
					character.setScenarios(parseScenarios(
							character.getCharacterId(),
							character.getCharacterName(),
							JsonParseUtils.optJsonArray(characterJson, "scenario")));
					character.setPhotoAlbums(parsePhotoAlbums(character.getCharacterId(),
							JsonParseUtils.optJsonArray(characterJson, "photo")));
					characterList.add(character);
				}
			}

			// 新着情報
			parseNews(JsonParseUtils.optJsonArray(response, "news"));

			// FAQ
			parseFaqs(JsonParseUtils.optJsonArray(response, "faq"));

			// スタートガイド
			parseStartupGuides(JsonParseUtils.optJsonArray(
			        response, "startupguid"));

			// 招待画面
			parseInvitation(JsonParseUtils.optJsonObject(response,
			        "invitation"));
			
			// Names under "ng_word" fill firstNameList and lastNameList.
			parseNames(JsonParseUtils.optJsonObject(response, "ng_word"));

			JSONObject htmlInfo = JsonParseUtils.optJsonObject(response, "html");
			// Character home images sit one level down, inside the "html" object.
			parseCharaHomes(JsonParseUtils.optJsonArray(htmlInfo, "charctor_home"));
		}
	}
	
	/**
	 * Reads id, name, first name and scenario_kbn, then copies key name, url, updated and size
	 * from each of eight optional sub-objects. An absent sub-object leaves that group of fields at
	 * the CharacterItem defaults.
	 */
	private CharacterItem parseCharacter(JSONObject characterJson) {
		CharacterItem character = new CharacterItem();
		character.setCharacterId(JsonParseUtils.optString(characterJson, "id"));
		character.setCharacterName(JsonParseUtils.optString(characterJson, "name"));
		character.setFirstName(JsonParseUtils.optString(characterJson, "first_name"));
		character.setScenarioKbn(JsonParseUtils.optString(characterJson, "scenario_kbn"));
		
		// プロローグ
		JSONObject prologue = JsonParseUtils.optJsonObject(characterJson, "prologue");
		if (prologue != null) {
			character.setPrologueKeyName(readKeyName(prologue));
			character.setPrologueUrl(readUrl(prologue));
			character.setPrologueUpdate(readUpdated(prologue));
			character.setPrologueSize(readSize(prologue));
		}
		
		// フォトストーリー
		JSONObject photoStory = JsonParseUtils
		        .optJsonObject(characterJson, "photo_story");
		if (photoStory != null) {
			character.setPhotoStoryKeyName(readKeyName(photoStory));
			character.setPhotoStoryUrl(readUrl(photoStory));
			character.setPhotoStoryUpdate(readUpdated(photoStory));
			character.setPhotoStorySize(readSize(photoStory));
		}
		
		// キャラクター
		JSONObject intro = JsonParseUtils
		        .optJsonObject(characterJson, "character");
		if (intro != null) {
			character.setCharacterKeyName(readKeyName(intro));
			character.setCharacterUrl(readUrl(intro));
			character.setCharacterUpdate(readUpdated(intro));
			character.setCharacterSize(readSize(intro));
		}
		
		// キャラクター情報
		JSONObject info = JsonParseUtils.optJsonObject(characterJson,
		        "character_info");
		if (info != null) {
			character.setCharacterInfoKeyName(readKeyName(info));
			character.setCharacterInfoUrl(readUrl(info));
			character.setCharacterInfoUpdate(readUpdated(info));
			character.setCharacterInfoSize(readSize(info));
		}
		
		// ストーリーの紹介
		JSONObject info2 = JsonParseUtils.optJsonObject(characterJson,
		        "story_info");
		if (info2 != null) {
			character.setStoryInfoKeyName(readKeyName(info2));
			character.setStoryInfoUrl(readUrl(info2));
			character.setStoryInfoUpdate(readUpdated(info2));
			character.setStoryInfoSize(readSize(info2));
		}
		
		// メールボックス
		JSONObject mail = JsonParseUtils.optJsonObject(characterJson,
		        "mail_box");
		if (mail != null) {
			character.setMailBoxKeyName(readKeyName(mail));
			character.setMailBoxUrl(readUrl(mail));
			character.setMailBoxUpdate(readUpdated(mail));
			character.setMailBoxSize(readSize(mail));
		}
		
		// マイページ
		JSONObject home = JsonParseUtils.optJsonObject(characterJson,
		        "mypage");
		if (home != null) {
			character.setMypageKeyName(readKeyName(home));
			character.setMypageUrl(readUrl(home));
			character.setMypageUpdate(readUpdated(home));
			character.setMypageSize(readSize(home));
		}
		
		// キャラクター紹介
		JSONObject charaIntro = JsonParseUtils.optJsonObject(characterJson, "character_intro");
		if (charaIntro != null) {
			character.setCharacterIntroKeyName(readKeyName(charaIntro));
			character.setCharacterIntroUrl(readUrl(charaIntro));
			character.setCharacterIntroUpdate(readUpdated(charaIntro));
			character.setCharacterIntroSize(readSize(charaIntro));
		}
		
		// 未取得時
		JSONObject notYet = JsonParseUtils.optJsonObject(characterJson, "notyet");
		if (notYet != null) {
			character.setNotyetKeyName(readKeyName(notYet));
			character.setNotyetUrl(readUrl(notYet));
			character.setNotyetUpdate(readUpdated(notYet));
			character.setNotyetSize(readSize(notYet));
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
				question.setFaqId(JsonParseUtils.optString(faqJson, "id")); // FAQ(よくある質問)のID
				question.setQuestion(JsonParseUtils.optString(faqJson, "question")); // 質問内容

				// FAQ(よくある質問)に関するボタン画像のキー
				JSONObject faqimg = JsonParseUtils.optJsonObject(faqJson,
				        "btn_img");
				if (faqimg != null) {
					question.setButtonImageKeyName(readKeyName(faqimg));
					question.setButtonImageUrl(readUrl(faqimg));
					question.setButtonImageUpdate(readUpdated(faqimg));
					question.setButtonImageSize(readSize(faqimg));
				}

				// The entry's own updated time and key name are stored apart from those of its
				// button image.
				long faqUpdate = JsonParseUtils.optLong(faqJson,
				        "updated");
				question.setUpdated(faqUpdate);
				question.setFileKeyName(readKeyName(faqJson));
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
				startupGuide.setStartupGuideId(JsonParseUtils.optString(guidsJson, "id"));
				startupGuide.setTitle(JsonParseUtils.optString(guidsJson, "title"));
				JSONObject guidImg = JsonParseUtils
				        .optJsonObject(guidsJson, "btn_img");
				if (guidImg != null) {
					startupGuide.setButtonImageKeyName(readKeyName(guidImg));
					startupGuide.setButtonImageUrl(readUrl(guidImg));
					startupGuide.setButtonImageUpdate(readUpdated(guidImg));
					startupGuide.setButtonImageSize(readSize(guidImg));
				}

				// As with FAQs, the guide's own updated time and key name are kept separately from
				// its button image descriptor.
				long guideUpdate = JsonParseUtils.optLong(guidsJson,
				        "updated");
				startupGuide.setUpdated(guideUpdate);
				startupGuide.setFileKeyName(readKeyName(guidsJson));
				startupGuideList.add(startupGuide);
			}
		}
	}

	/**
	 * 招待画面
	 */
	private void parseInvitation(JSONObject invitation) {
		// Replaces the default invitation item only when an "invitation" object is present. Under
		// "basic", the array keyed "0" fills the primary stills and the array keyed "1" fills the
		// secondary stills. The two loops match, except that primary stills take local flags from
		// findInvitationBasicStill and secondary ones from findInvitationExtraStill.
		if (invitation != null) {
			invitationBasicItem = new InvitationBasicItem();
			JSONObject basic = JsonParseUtils.optJsonObject(invitation, "basic");
			// The invite count comes from local data, not from the response.
			invitationBasicItem.setInvite(LoadDataManager.getInstance().getInvitationCount());
			
			// 基本招待画面
			JSONArray stills = JsonParseUtils.optJsonArray(basic, "0");
			if (stills != null) {
				List<InvitationBasicStillItem> items = new ArrayList<InvitationBasicStillItem>();
				for (int i = 0; i < stills.length(); i++) {
					InvitationBasicStillItem item = new InvitationBasicStillItem();
					JSONObject still = stills.optJSONObject(i);
					item.setStillId(JsonParseUtils.optString(still, "id"));
					item.setStillTitle(JsonParseUtils.optString(still, "still_title")); // 静止画タイトル
					// 静止画
					JSONObject stillJson = JsonParseUtils.optJsonObject(still, "still");
					if (stillJson != null) {
						item.setStillKeyName(readKeyName(stillJson));
						item.setStillUrl(readUrl(stillJson));
						item.setStillUpdate(readUpdated(stillJson));
						item.setStillSize(readSize(stillJson));
						InvitationBasicStillItem target = LoadDataManager.getInstance().findInvitationBasicStill(item.getStillId());
						// Local lock and unread flags are looked up only when the entry has a
						// "still" descriptor.
						if (target != null) {
							item.setLockFlg(target.getLockFlg());
							item.setUnReadFlg(target.getUnReadFlg());
						}
					}
					item.setPersons(JsonParseUtils.optInt(still, "persons")); // 登場人物
					item.setLines(JsonParseUtils.optString(still, "lines")); // 台詞
					item.setAcquireCondition(JsonParseUtils.optString(still, "get_condition")); // 条件
					items.add(item);
				}
				invitationBasicItem.setPrimaryStills(items);
			}
			
			// イベント画面
			JSONArray events = JsonParseUtils.optJsonArray(basic, "1");
			if (events != null) {
				List<InvitationBasicStillItem> items = new ArrayList<InvitationBasicStillItem>();
				for (int i = 0; i < events.length(); i++) {
					InvitationBasicStillItem item = new InvitationBasicStillItem();
					JSONObject still = events.optJSONObject(i);
					item.setStillId(JsonParseUtils.optString(still, "id"));
					item.setStillTitle(JsonParseUtils.optString(still, "still_title")); // 静止画タイトル
					// 静止画
					JSONObject stillJson = JsonParseUtils.optJsonObject(still, "still");
					if (stillJson != null) {
						item.setStillKeyName(readKeyName(stillJson));
						item.setStillUrl(readUrl(stillJson));
						item.setStillUpdate(readUpdated(stillJson));
						item.setStillSize(readSize(stillJson));
						InvitationBasicStillItem target = LoadDataManager.getInstance().findInvitationExtraStill(item.getStillId());
						if (target != null) {
							item.setLockFlg(target.getLockFlg());
							item.setUnReadFlg(target.getUnReadFlg());
						}
					}
					item.setPersons(JsonParseUtils.optInt(still, "persons")); // 登場人物
					item.setLines(JsonParseUtils.optString(still, "lines")); // 台詞
					item.setAcquireCondition(JsonParseUtils.optString(still, "get_condition")); // 条件
					items.add(item);
				}
				invitationBasicItem.setSecondaryStills(items);
			}
		}
	}

	/**
	 * 名前取得
	 * @param nameJson {@link JSONObject}
	 */
	private void parseNames(JSONObject nameJson) {
		
		// Values under "first_name" go to firstNameList and values under "last_name" to
		// lastNameList, each in array order.
		if (nameJson != null) {
			JSONArray fastNames = JsonParseUtils.optJsonArray(nameJson, "first_name");
			if (fastNames != null) {
				for (int index = 0; index < fastNames.length(); index++) {
					String name = fastNames.optString(index);
					firstNameList.add(name);
				}
			}
			
			JSONArray nicknames = JsonParseUtils.optJsonArray(nameJson, "last_name");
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
		// Adds one CharaHomeItem per entry, each read as a flat file descriptor.
		if (charaHomes != null) {
			for (int index = 0; index < charaHomes.length(); index++) {
				CharaHomeItem item = new CharaHomeItem();
				JSONObject json = charaHomes.optJSONObject(index);
				item.setFileKeyName(readKeyName(json));
				item.setFileUrl(readUrl(json));
				item.setFileUpdated(readUpdated(json));
				item.setFileSize(readSize(json));
				charaHomeList.add(item);
			}
		}
	}

	/**
	 * The getters return the lists held by this object, so changes a caller makes are seen by
	 * anyone else holding this result.
	 */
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
	
	/**
	 * The four read helpers pull the fields of a file descriptor object, key_name, url, updated
	 * and size, with the last two read as longs.
	 */
	private String readKeyName(JSONObject json) {
		return JsonParseUtils.optString(json, "key_name");
	}

	private String readUrl(JSONObject json) {
		return JsonParseUtils.optString(json, "url");
	}

	private long readUpdated(JSONObject json) {
		return JsonParseUtils.optLong(json, "updated");
	}

	private long readSize(JSONObject json) {
		return JsonParseUtils.optLong(json, "size");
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
	/**
	 * Mirrors the task's status, which decides whether the listener gets onLoadFinished or
	 * onLoadFailed.
	 */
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
