// Stand-in for the outside player library's callback interface (its AIDL cannot be had).
package com.prisavo.player.service;

interface OnDestroyPlayListener {
	void OnDestroyPlay();
}
