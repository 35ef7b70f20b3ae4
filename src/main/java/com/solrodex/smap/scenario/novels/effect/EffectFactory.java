/*
 * Maps a numeric effect type to a new CanvasEffect built with the given duration in frames; types
 * 6 to 9 pick a wipe class and its mode, and any type not listed, such as 0 or 1, yields null.
 */
package com.solrodex.smap.scenario.novels.effect;

/**
 * @class	EffectFactory
 * @brief	エフェクトクラス生成ファクトリ
 */
public class EffectFactory {
	/**
	 * エフェクトオブジェクトを生成する
	 * @param	effect_type		エフェクトタイプ
	 * @param	duration		効果時間
	 * @return	エフェクトオブジェクト
	 */
	public static	 CanvasEffect	 create(int effect_type, int duration) {
		CanvasEffect	 effect = null;

		switch (effect_type) {
		case   6: effect = new WipeBlindOpenEffect(duration, 1); break;
		case   7: effect = new WipeBlindOpenEffect(duration, 0); break;
		case   8: effect = new WipeBlindCloseEffect(duration, 0); break;
		case   9: effect = new WipeBlindCloseEffect(duration, 1); break;
		case   2: effect = new FadeOutEffect(duration); break;
		case   3: effect = new FadeInEffect(duration); break;
		case   4: effect = new ShinyEffect(duration); break;
		case   5: effect = new BackScreenEffect(duration);  break;
		}
		// Stays null for unknown types, so callers must check before use.
		return	effect;
	}
}
