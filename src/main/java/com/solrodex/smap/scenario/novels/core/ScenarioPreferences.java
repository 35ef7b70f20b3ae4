/*
 * Persists the novel reader's scenario state, such as bookmarks, the common prologue list, the
 * read-break prologue type and a mail acquisition flag, as string entries in GlobalPreferences, so
 * the values outlive this object. Callers get the one instance, which getInstance creates on its
 * first call, and use paired setters and getters on the same preference keys. Lists and JSON
 * arrays are turned into text when stored and parsed back when read. Only the index is kept in
 * memory alone.
 */
package com.solrodex.smap.scenario.novels.core;

import com.solrodex.smap.item.MailItem;
import com.solrodex.smap.utils.GlobalPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ScenarioPreferences {

	private static boolean initialized = false;
	private static ScenarioPreferences instance = null;
	private ScenarioPreferences() {

	}
	/**
	 * Kept only in this object and never written to preferences, so it starts again at 0 with each
	 * new instance.
	 */
	private int index = 0;
	public static ScenarioPreferences getInstance() {
		if (instance == null) {
			instance = new ScenarioPreferences();
		}
		return instance;
	}
	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public void setIndex(int index) {
		this.index =  index;
	}

	public void setMailAcquisitionScreen(String flag){
		GlobalPreferences.getInstance().putDefaultString("pref_key_mail_acquisition_screen", flag);
	}

	public void setReadBreakCommonPrologue(String commonPrologueType){
		GlobalPreferences.getInstance().putDefaultString("pref_key_read_break_common_prologue", String.valueOf(commonPrologueType));
	}

	public void setCommonPrologueList(List<String> arrayList){
		// Stores the list as comma-separated text by removing the brackets from List.toString,
		// e.g. [a, b] becomes "a, b"; getCommonPrologueList splits it again.
		GlobalPreferences.getInstance().putDefaultString("pref_key_common_prologue_list", arrayList.toString().replace("[", "").replace("]", ""));
	}

	public void setBookmarkArray(JSONArray arrayList){
		GlobalPreferences.getInstance().putDefaultString("pref_key_bookmark_array", arrayList.toString());
	}

	public List<String> getCommonPrologueList(){
		List<String> list = new ArrayList<String>();
		String commonPrologueList =  GlobalPreferences.getInstance().getDefaultString("pref_key_common_prologue_list");
		// A missing or empty stored value gives an empty list rather than null.
		if(StringUtils.isNotEmpty(commonPrologueList)){
			String[] arrayStr = commonPrologueList.split(",");
				for(int i =0; i<arrayStr.length;i++){
					// trimToNull removes the space that toString put after each comma, so "a, b"
					// reads back as [a, b]; a blank piece becomes a null entry.
					list.add(StringUtils.trimToNull(arrayStr[i].toString()));
				}
		}
		return list;
	}

	public void setBookmarkTermId(String bookmarkTermId){
		GlobalPreferences.getInstance().putDefaultString("pref_key_bookmark_term_id", bookmarkTermId);
	}

	public String getReadBreakCommonPrologue(){
		return GlobalPreferences.getInstance().getDefaultString("pref_key_read_break_common_prologue");
	}

	public void setBookmarkDate(String date){
		GlobalPreferences.getInstance().putDefaultString("pref_key_bookmark_date", date);
	}

	public int getIndex()
	{
	    return this.index;
	}

	public JSONArray getBookmarkArray(){
		String bookmarkArrayString =  GlobalPreferences.getInstance().getDefaultString("pref_key_bookmark_array");
		JSONArray jArray;
		try {
			// Stored text that is not a valid JSON array yields a new empty array instead of an
			// exception.
			jArray = new JSONArray(bookmarkArrayString);
		} catch (JSONException e) {
			jArray = new JSONArray();
		}
		return jArray;
	}

	public String getBookmarkTermId(){
		return GlobalPreferences.getInstance().getDefaultString("pref_key_bookmark_term_id");
	}
	public String getBookmarkDate(){
		return GlobalPreferences.getInstance().getDefaultString("pref_key_bookmark_date");
	}

	public boolean isMailAcquisitionScreen(){
		// True only when the stored value is exactly "1"; a missing key reads as "0", which gives
		// false.
		return "1".equals( GlobalPreferences.getInstance().getDefaultStringOr("pref_key_mail_acquisition_screen", "0"));
	}



	/**
	 * Rebuilds a MailItem from one stored key per field, mapped as written below.
	 */
	public MailItem getMailItem() {
		MailItem item = new MailItem();
		GlobalPreferences preferences = GlobalPreferences.getInstance();
		item.setMailId(preferences.getDefaultString("pref_key_mail_auth_code"));
		item.setImageKeyName(preferences.getDefaultString("pref_key_mail_id"));
		item.setSender(preferences.getDefaultString("pref_key_mail_character_id"));
		item.setSubject(preferences.getDefaultString("pref_key_mail_scenairo_id"));
		item.setBody(preferences.getDefaultString("pref_key_mail_adv_name"));
		item.setTitle(preferences.getDefaultString("pref_key_mail_title"));
		// A missing receive time counts as 0; stored text that is not a number makes parseLong
		// throw NumberFormatException.
		item.setReceivedTime(Long.parseLong(preferences.getDefaultStringOr("pref_key_mail_recive_time", "0")));
		item.setDetailUrl(preferences.getDefaultString("pref_key_mail_send_name"));
		return item;
	}
}
