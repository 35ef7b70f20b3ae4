/*
 * Reads and writes the user's scenario settings (BGM, vibration, scroll speed), name, invite code
 * and resume-story flag, all stored as GlobalPreferences entries; the singleton keeps no state of
 * its own. Setters turn enum values into the preference strings from ScenarioConstants, and
 * getters map them back, falling back to a fixed default when the stored value is missing or
 * unrecognised. Names fall back to SgpConfig values when the stored preference is empty.
 */
package com.solrodex.smap.scenario;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.utils.GlobalPreferences;

import org.apache.commons.lang.StringUtils;

public class Option {

	private static Option instance = null;

	/**
	 * Creates the single instance lazily on the first call.
	 */
	public static Option getInstance() {
		if (instance == null) {
			instance = new Option();
		}
		return instance;
	}

	private Option() {

	}

	/**
	 * Each enum constant maps to its ScenarioConstants string; the default branch writes nothing.
	 */
	public void setBgm(Bgm bgm) {
		GlobalPreferences prefInstance = GlobalPreferences.getInstance();
		switch (bgm) {
			case On:
				prefInstance.putDefaultString(ScenarioConstants.bgmSelectKey, ScenarioConstants.bgmOnValue);
				break;
			case Off:
				prefInstance.putDefaultString(ScenarioConstants.bgmSelectKey, ScenarioConstants.bgmOffValue);
				break;
			default:
				break;
		}
	}

	public void setScrollSpeed(ScrollSpeed scrollSpeed) {
		GlobalPreferences prefInstance = GlobalPreferences.getInstance();
		switch (scrollSpeed) {
			case Normal:
				prefInstance.putDefaultString(ScenarioConstants.scrollSpeedKey, ScenarioConstants.scrollNormalValue);
				break;
			case Fast:
				prefInstance.putDefaultString(ScenarioConstants.scrollSpeedKey, ScenarioConstants.scrollFastValue);
				break;
			case Batch:
				prefInstance.putDefaultString(ScenarioConstants.scrollSpeedKey, ScenarioConstants.scrollBatchValue);
				break;
			default:
				break;
		}
	}

	public void setVibrate(Vibrate vibrate) {
		GlobalPreferences prefInstance = GlobalPreferences.getInstance();
		switch (vibrate) {
			case On:
				prefInstance.putDefaultString(ScenarioConstants.vibrationSelectKey, ScenarioConstants.vibrationOnValue);
				break;
			case Off:
				prefInstance
					.putDefaultString(ScenarioConstants.vibrationSelectKey, ScenarioConstants.vibrationOffValue);
				break;
			default:
				break;

		}
	}

	public void setInviteCode(String inviteCode) {
		GlobalPreferences prefInstance = GlobalPreferences.getInstance();
		prefInstance.putDefaultString("invite_code", inviteCode);
	}

	/**
	 * Newlines in each name become spaces, while null or empty values are stored as given.
	 * fullName holds only the cleaned first name, stored under firstNameKey.
	 */
	public void setFullName(String first_name, String last_name) {
		String fullName = StringUtils.isNotEmpty(first_name) ? first_name.replaceAll("\n", " ") : first_name;
		last_name = StringUtils.isNotEmpty(last_name) ? last_name.replaceAll("\n", " ") : last_name;
		GlobalPreferences prefInstance = GlobalPreferences.getInstance();
		prefInstance.putDefaultString(ScenarioConstants.firstNameKey, fullName);
		prefInstance.putDefaultString(ScenarioConstants.lastNameKey, last_name);
	}

	public void setResumeStory(boolean isResumeStory) {
		GlobalPreferences prefInstance = GlobalPreferences.getInstance();
		prefInstance.putDefaultBoolean("resume_story_flag", isResumeStory);
	}

	/**
	 * Writes the same resume_story_flag as setResumeStory, so both setters share one flag.
	 */
	public void setInChapter(boolean isInChapter) {
		setResumeStory(isInChapter);
	}

	public ScrollSpeed getScrollSpeed() {
		// Batch is returned when the stored value is missing or matches none of the three
		// constants.
		ScrollSpeed scrollSpeedType = ScrollSpeed.Batch;
		String scrollSpeedValue = GlobalPreferences.getInstance().getDefaultString(ScenarioConstants.scrollSpeedKey);
		if (ScenarioConstants.scrollBatchValue.equals(scrollSpeedValue)) {
			scrollSpeedType = ScrollSpeed.Batch;
		} else if (ScenarioConstants.scrollFastValue.equals(scrollSpeedValue)) {
			scrollSpeedType = ScrollSpeed.Fast;
		} else if (ScenarioConstants.scrollNormalValue.equals(scrollSpeedValue)) {
			scrollSpeedType = ScrollSpeed.Normal;
		}
		return scrollSpeedType;
	}

	public float getScrollSpeedFactor() {
		// Each speed maps one step down the constants: Normal gives slowSpeed, Fast gives
		// normalSpeed and Batch gives fastSpeed.
		float scrollSpeedFactor = ScenarioConstants.normalSpeed;
		switch (getScrollSpeed()) {
			case Normal:
				scrollSpeedFactor = ScenarioConstants.slowSpeed;
				break;
			case Fast:
				scrollSpeedFactor = ScenarioConstants.normalSpeed;
				break;
			case Batch:
				scrollSpeedFactor = ScenarioConstants.fastSpeed;
				break;
			default:
				break;
		}
		return scrollSpeedFactor;
	}

	public Vibrate getVibrate() {
		// On is the result when nothing, or an unknown value, is stored.
		Vibrate vibrateType = Vibrate.On;
		String vibrateValue = GlobalPreferences.getInstance().getDefaultString(
			ScenarioConstants.vibrationSelectKey);
		if (ScenarioConstants.vibrationOnValue.equals(vibrateValue)) {
			vibrateType = Vibrate.On;
		} else if (ScenarioConstants.vibrationOffValue.equals(vibrateValue)) {
			vibrateType = Vibrate.Off;
		}
		return vibrateType;
	}

	public Bgm getBgm() {
		// Like getVibrate, this defaults to On for a missing or unknown value.
		Bgm bgmType = Bgm.On;
		String bgmValue = GlobalPreferences.getInstance().getDefaultString(ScenarioConstants.bgmSelectKey);
		if (ScenarioConstants.bgmOnValue.equals(bgmValue)) {
			bgmType = Bgm.On;
		} else if (ScenarioConstants.bgmOffValue.equals(bgmValue)) {
			bgmType = Bgm.Off;
		}
		return bgmType;
	}

	public String getFirstName() {
		GlobalPreferences prefInstance = GlobalPreferences.getInstance();
		String userFirstName = prefInstance.getDefaultString(ScenarioConstants.firstNameKey);
		// An empty stored first name falls back to the first_name value from SgpConfig.
		if (StringUtils.isEmpty(userFirstName)) {
			SgpConfig sgpConfig = SgpConfig.getInstance(prefInstance.getContext());
			userFirstName = sgpConfig.getValue("first_name");
		}
		return userFirstName;
	}

	public String getLastName() {
		GlobalPreferences prefInstance = GlobalPreferences.getInstance();
		String userLastName = prefInstance.getDefaultString(ScenarioConstants.lastNameKey);
		// An empty stored last name falls back to SgpConfig's last_name value.
		if (StringUtils.isEmpty(userLastName)) {
			SgpConfig sgpConfig = SgpConfig.getInstance(prefInstance.getContext());
			userLastName = sgpConfig.getValue("last_name");
		}
		return userLastName;
	}

	/**
	 * Checks only the stored preferences, without the SgpConfig fallback, so getFirstName can
	 * return a name while this is false.
	 */
	public boolean hasUserName() {
		GlobalPreferences prefInstance = GlobalPreferences.getInstance();
		String firstName = prefInstance.getDefaultString(ScenarioConstants.firstNameKey);
		String lastName = prefInstance.getDefaultString(ScenarioConstants.lastNameKey);
		if (StringUtils.isEmpty(firstName) == false && StringUtils.isEmpty(lastName) == false) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isResumeStory() {
		// Defaults to false when the flag has never been written.
		return GlobalPreferences.getInstance().getDefaultBoolean("resume_story_flag", false);
	}

	public String getInviteCode() {
		GlobalPreferences prefInstance = GlobalPreferences.getInstance();
		// Returns an empty string when no invite code is stored.
		return prefInstance.getDefaultStringOr("invite_code", "");
	}

	public enum Bgm {
		On, Off
	}

	public enum Vibrate {
		On, Off
	}

	public enum ScrollSpeed {
		Batch, Fast, Normal
	}
}
