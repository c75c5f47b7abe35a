/*
 * Holds a shared string constant that announces a change in the app database.
 */
package com.prisavo.wae.utils.Market;

public class Constant {
        public final static String BC_DB_CHANGED ="prisavo.market.DataBaseChanged";// 数据库有数据变化,通常用于界面更新或同步等
	
}
