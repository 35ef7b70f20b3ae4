/*
 * Holds font settings for scenario text as a name, size and bold flag, starting from an empty
 * name, size 0 and not bold.
 */
package com.solrodex.smap.scenario;

public class FontInfoBean {
	private String fontName = "";
	private int fontSize = 0;
	private boolean bold = false;
	
	public int getFontSize() {
		return fontSize;
	}
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public void setBold(boolean bold) {
		this.bold = bold;
	}

	
	
}
