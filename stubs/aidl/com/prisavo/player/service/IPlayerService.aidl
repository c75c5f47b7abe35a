// Stand-in for the outside player library's service interface (its AIDL cannot be had):
// the methods BasePrisavoPlayer calls, served by stubs/java/.../PlayerService.
package com.prisavo.player.service;

import com.prisavo.player.service.OnPreparedListener;
import com.prisavo.player.service.OnCompletionListener;
import com.prisavo.player.service.OnErrorListener;
import com.prisavo.player.service.OnDestroyPlayListener;

interface IPlayerService {
	void start(String path, String action, String jsonName);
	void updatePlayPath(String path, String jsonName);
	void mImBtnStop();
	void mImBtnPause();
	void mImBtnPauseSecond();
	void mPgbPlay(int msec);
	void mPgbSound(int value);
	void mImBtnSoundAdd();
	void mImBtnSoundSub();
	void mImBtnSoundYes();
	void mImBtnFfwd();
	void mImBtnRew();
	void mImBtnPrev();
	void mImBtnNext();
	void mBtnEpgList();
	void mImBtnAbout();
	void mImBtnSwitchAspectRatio();
	void setOnPreparedListener(OnPreparedListener l);
	void setOnCompletionListener(OnCompletionListener l);
	void setOnErrorListener(OnErrorListener l);
	void setOnDestroyPlayListener(OnDestroyPlayListener l);
}
