/*
 * Starts and stops a peer-to-peer process by running open_p2p.sh or close_p2p.sh from the app's
 * native directory, and records the last request in a static flag shared by all instances.
 */
package com.prisavo.p2p;

import android.content.Context;
import android.util.Log;

import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.file.FileOperateUtil;

/**
 * 
 * 
 * P2P的连接控制类
 * 
 */

public class P2PHandler {

	Context mContext = null;
	FileOperateUtil util = null;
	public static boolean isP2PStarted = false;

	public P2PHandler(Context con) {
		mContext = con;
		util = FileOperateUtil.getFileOperateUtil(mContext);
	}

	/**
	 * 
	 * 开始启动P2P应用程序
	 * 
	 */
	public void startP2P() {
		Log.d("p2p", "p2p start command --> " + util.getRootNativePath()
				+ "/open_p2p.sh");
		CommandExecutor comExecutor = CommandExecutor.getCommandExecutor();
		// The relative ./open_p2p.sh only resolves inside the native directory if execCommands
		// runs both entries in order in one shell.
		String[] cmds = { "cd " + FileOperateUtil.getFileOperateUtil(mContext).getRootNativePath(),
				"./open_p2p.sh" };
		comExecutor.execCommands(cmds);
		isP2PStarted = true;
	}

	public void stopP2P() {
		Log.d("p2p", "End P2P");
		CommandExecutor comExecutor = CommandExecutor.getCommandExecutor();
		String[] cmds = { "cd " + FileOperateUtil.getFileOperateUtil(mContext).getRootNativePath(),
				"./close_p2p.sh" };
		comExecutor.execCommands(cmds);
		isP2PStarted = false;
	}

}
