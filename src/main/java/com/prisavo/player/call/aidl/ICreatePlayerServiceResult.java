/*
 * Callbacks through which BasePrisavoPlayer.create reports each outcome to its caller.
 */
package com.prisavo.player.call.aidl;

public interface ICreatePlayerServiceResult {
	public void onCreateSuccess(BasePrisavoPlayer basePlayer);

	public void onCreateFailure();

	public void onCanCreateNow();
}
