package com.prisavo.market.provider;

/**
 * URI strings for the market content provider, all built from one authority.
 */
public class AppContentProviderHelper {
	/**
	 * Must match the authority AppDBServer registers its paths under.
	 */
	public static final String AUTHORITY = "com.prisavo.wae.market.provider";
	public static final String QUERY_BASIC = AUTHORITY + "/appinfo";
	public static final String AUTHORITY_UPDATE = "com.prisavo.wae.market.provider.updatebroadcast";
	public static final String QUERY_CATE = AUTHORITY + "/cataloginfo";
	public static final String QUERY_TAGS = AUTHORITY + "/apptag";
	public static final String AUTHORITY_ORDER = AUTHORITY + "/appinfoorder";
}
