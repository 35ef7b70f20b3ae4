package com.solrodex.smap.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObjectのパースをするユーティリティ
 *
 */
public final class JsonParseUtils {

	/**
	 * コンストラクタ
	 */
	private JsonParseUtils() {

	}

	/**
	 * JSONArrayから特定のインデックス位置に存在するJSONObjectを取得する
	 * @param array JSONArray
	 * @param index 格納位置インデックス
	 * @return JSONObject
	 */
	public static JSONObject optJsonObjectAt(JSONArray array, int index) {
		// Returns null for a null array, an index past the end, a JSON null, an element that is
		// not an object, or an empty object. Callers cannot tell these cases apart.
		if (null == array || array.isNull(index)) {
			return null;
		}

		JSONObject object = null;
		try {
			object = array.getJSONObject(index);
			if (0 == object.length()) {  			// check empty
				return null;
			}
		} catch (JSONException e) {}

		return object;
	}

	/**
	 * JSONObjectから指定されたキーのJSONObject情報を取得する
	 * @param json JSONObject
	 * @param name JSONObjectのidになる名前
	 * @return JSONObject
	 */
	public static JSONObject optJsonObject(JSONObject json, String name) {
		if (null == json || json.isNull(name)) {
			return null;
		}

		JSONObject object = null;
		try {
			object = json.getJSONObject(name);
			if (0 == object.length()) {  			// check empty
				return null;
			}
		} catch (JSONException e) {}

		return object;
	}

	/**
	 * JSONObjectから指定されたキーのJSONArray情報を取得する
	 * @param json JSONObject
	 * @param key JSONArrayのidになる名前
	 * @return JSONArray
	 */
	public static JSONArray optJsonArray(JSONObject json, String key) {
		if (null == json || json.isNull(key)) {
			return null;
		}

		JSONArray array = null;
		try {
			array = json.getJSONArray(key);
			// An empty array is returned as null, so a null check is all a caller needs before
			// iterating.
			if (0 == array.length()) {
				return null;
			}
		} catch (JSONException e) {}

		return array;
	}

	/**
	 * JSONObjectから指定されたキーの値を文字列で取得する
	 * @param json JSONObject
	 * @param key 値を取得するキー
	 * @return キーに指定された値
	 */
	public static String optString(JSONObject json, String key) {
		// A missing key or JSON null gives null here, not "".
		if (null == json || json.isNull(key)) {
			return null;
		}

		String ret = null;
		try {
			ret = json.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * JSONObjectから指定されたキーの値を論理値で取得する
	 * @param json JSONObject
	 * @param key 値を取得するキー
	 * @return キーに指定された値
	 */
	public static boolean optBoolean(JSONObject json, String key) {
		if (null == json || json.isNull(key)) {
			return false;
		}
		// A missing key gives false, the same as a stored false; optInt and optLong likewise give
		// 0.
		return json.optBoolean(key, false);
	}

	/**
	 * JSONObjectから指定されたキーの値を整数値で取得する
	 * @param json JSONObject
	 * @param key 値を取得するキー
	 * @return キーに指定された値
	 */
	public static int optInt(JSONObject json, String key) {
		if (null == json || json.isNull(key)) {
			return 0;
		}
		return json.optInt(key, 0);
	}

	/**
	 * JSONObjectから指定されたキーの値を長整数で取得する
	 * @param json JSONObject
	 * @param key 値を取得するキー
	 * @return キーに指定された値
	 */
	public static long optLong(JSONObject json, String key) {
		if (null == json || json.isNull(key)) {
			return 0;
		}
		return json.optLong(key, 0);
	}

	/**
	 * JSONObjectから指定されたキーの値を少数値で取得する
	 * @param json JSONObject
	 * @param key 値を取得するキー
	 * @return キーに指定された値
	 */
	public static float optFloat(JSONObject json, String key) {
		float result = 0;
		if (null == json || json.isNull(key)) {
			return 0;
		}

		try {
			// Goes through the string form, so both 1.5 and "1.5" give 1.5f. Anything that does
			// not parse as a float gives 0.
			result = Float.parseFloat(json.optString(key, "0"));
		} catch (Exception e) {}

		return result;
	}
}
