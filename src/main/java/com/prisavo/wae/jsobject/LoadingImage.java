package com.prisavo.wae.jsobject;

/**
 * Whether the launcher's loading image is still shown; the launcher clears it when the page is up.
 */
public class LoadingImage {

	public static boolean m_IsLoading = true;

}
