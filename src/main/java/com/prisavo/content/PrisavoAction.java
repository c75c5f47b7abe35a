/*
 * Holds the exact string actions the program matches intents and local broadcasts against: link
 * opening, movie detail, a dispatch activity, two license-check results, one activity per playback
 * mode plus P2P start and stop, and the launcher's app-list screen. Every value is a compile-time
 * constant, so matching compares whole strings.
 */
package com.prisavo.content;

/**
 * @Description: 本地广播响应的Action
 */
public class PrisavoAction {

    /**
     * 使用本地启动的行为Action
     */
    public static final String VAKAKA_OPEN_LINK = "com.prisavo.iseemovie.link.OPEN";
    /**
     * Unlike the other actions here, this one is not under the com.prisavo.iseemovie prefix;
     * receivers must match this exact string.
     */
    public static final String VAKAKA_ACTION_URL = "com.prisavo.vakaka.MovieDetail";

    /**
     * 起到分发作用
     */
    public static final String PRISAVO_FIRST_ACTIVITY = "com.prisavo.activity.first";

    /**
     * 验证APP的LicenseID返回结果
     */
    public static final String PRISAVO_LICENSE_ERROR_APP = "com.prisavo.license.ERROR_APP";
    /**
     * This is the second license result beside the error-app one; only the last segment differs.
     */
    public static final String PRISAVO_LICENSE_ERROR_LICENSEID = "com.prisavo.license.ERROR_LICENSEID";

    /**
     * Normal 版的播放器，只对应Activity
     */
    public static final String PRISAVO_NORMAL_PLAYER_HVOD = "com.prisavo.player.hvod";
    public static final String PRISAVO_NORMAL_PLAYER_SVOD = "com.prisavo.player.svod";
    public static final String PRISAVO_NORMAL_PLAYER_HLIVE = "com.prisavo.player.hlive";
    public static final String PRISAVO_NORMAL_PLAYER_SLIVE = "com.prisavo.player.slive";
    public static final String PRISAVO_NORMAL_PLAYER_P2P = "com.prisavo.player.p2p";
    /**
     * Start and stop extend the plain p2p action with a suffix, and action matching is by whole
     * string, so a filter for the plain p2p action does not catch them.
     */
    public static final String PRISAVO_NORMAL_PLAYER_P2P_START = "com.prisavo.player.p2p.START";
    public static final String PRISAVO_NORMAL_PLAYER_P2P_STOP = "com.prisavo.player.p2p.STOP";
    public static final String PRISAVO_NORMAL_PLAYER_DEMAND = "com.prisavo.player.demand";
    public static final String PRISAVO_NORMAL_PLAYER_LIVE = "com.prisavo.player.live";

    /**
     * PrisavoLauncher 启动界面
     */
    public static final String PRISAVO_START_LAUNCHER_SHOW_APPLIST = "com.prisavo.tpad.STARTAPPLIST";

}
