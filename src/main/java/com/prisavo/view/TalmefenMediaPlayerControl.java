/*
 * Extends the standard media-controller player interface with a choice of how video is scaled to
 * the screen, given as a ScaleType value.
 */
package com.prisavo.view;

import android.widget.MediaController;

public interface TalmefenMediaPlayerControl extends MediaController.MediaPlayerControl {
	public enum ScaleType {
		/**
		 * 自动模式
		 */
		AUTO, 
		
		/**
		 * 全屏
		 */
		FILLSCREEN, 
		
		/**
		 * 4:3
		 */
		W4H3, 
		
		/**
		 * 16:9
		 */
		W16H9, 
		
		/**
		 * 16:10
		 */
		W16H10, 
		
		/**
		 * 以视频宽度为准，调节宽度适配全屏
		 */
		WIDTH;
	}

	boolean setScaleType(ScaleType type);
}
