/*
 * Stand-in for the player library's chooser dialog (outside code that cannot be had): lists the
 * given players by label and starts the intent with the one the user picks.
 */
package com.prisavo.player.chooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.prisavo.player.PlayerFinderUtils;
import com.prisavo.player.PlayerInfo;

import java.util.List;

public class ResolveDialog {
	private final Activity activity;
	private final List<PlayerInfo> players;
	private final Intent intent;

	public ResolveDialog(Activity activity, List<ResolveInfo> infos, Intent intent) {
		this.activity = activity;
		this.players = PlayerFinderUtils.getAppInfosFromResolveInfos(activity, infos);
		this.intent = intent;
	}

	public void show() {
		final String[] labels = new String[players.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = players.get(i).getName();
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setItems(labels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PlayerInfo p = players.get(which);
						intent.setComponent(new ComponentName(p.getPackageName(), p.getClassName()));
						activity.startActivity(intent);
					}
				}).show();
			}
		});
	}
}
