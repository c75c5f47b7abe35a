package com.prisavo.tools.res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.prisavo.content.PrisavoConstants;
import com.prisavo.tools.ui.WebViewSettingUtil;
import com.prisavo.tools.ui.WidgetBackgroundUtil;
import com.prisavo.view.PrisavoWebView;
import com.prisavo.view.ProgressView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ResourceAndViewTest {

	private static InputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void resourceUtilsBuildsButtonStatesFromAssetsUnderThePrefix() throws Exception {
		ResourceUtils res = ResourceUtils.getResourceUtils(RuntimeEnvironment.getApplication(),
				PrisavoConstants.JAR_NAME);
		StateListDrawable left = (StateListDrawable) res.getDrawList("btn_left");
		assertEquals(4, left.getStateCount());
		left.setState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed });
		assertSame(res.getDrawable("btn_left_p.9"), left.getCurrent());
		left.setState(new int[] { android.R.attr.state_pressed });
		assertSame(res.getDrawable("btn_left_d.9"), left.getCurrent());
		assertTrue(res.getDrawable("play_bg_f") instanceof BitmapDrawable);
		assertNull(res.getDrawable("absent"));
	}

	@Test
	public void valuesXmlReachesMapsTablesAndBundles() {
		String strings = "<resources><string name=\"greet\"> Hi %s </string>"
				+ "<string-array name=\"days\"><item>Mon</item><item>Tue</item></string-array></resources>";
		// as WaeActivity.initConfig reads its config
		Map<String, String> config = new HashMap<String, String>();
		StringUtils.putAll(stream(strings), config);
		assertEquals(" Hi %s ", config.get("greet"));

		StringUtils.putAll(stream(strings));
		ResourceUtils res = ResourceUtils.getResourceUtils(RuntimeEnvironment.getApplication(), null);
		assertEquals("Hi Bo", res.getString("greet", "Bo"));
		assertNull(res.getString("absent", "Bo"));
		assertArrayEquals(new String[] { "Mon", "Tue" }, res.getStringArray("days"));

		String mixed = "<resources><item name=\"debug\" type=\"bool\">true</item>"
				+ "<string-array name=\"days\"><item>Sat</item></string-array></resources>";
		ValuesUtils.putAll(stream(mixed));
		assertEquals(Boolean.TRUE, ValuesUtils.getBoolean("debug"));
		assertNull(ValuesUtils.get("absent", "Bo"));
		Bundle bundle = String2Util.parseResStream2Bundle(stream(mixed));
		assertTrue(bundle.getBoolean("debug"));
		assertArrayEquals(new String[] { "Sat" }, bundle.getStringArray("days"));
	}

	@Test
	public void backgroundsAndProgressOverlays() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShapeDrawable bg = (ShapeDrawable) WidgetBackgroundUtil.getRadiusBackground(6, 6.0f, 0x99222222);
		Rect padding = new Rect();
		bg.getPadding(padding);
		assertEquals(new Rect(6, 6, 6, 6), padding);
		assertEquals(0x99222222, bg.getPaint().getColor());

		View overlay = ProgressView.getProgressView(activity, ResourceAndViewTest.class);
		assertSame(overlay, ProgressView.getProgressView(activity, ResourceAndViewTest.class));
		assertTrue(((ViewGroup) overlay).getChildAt(0) instanceof ProgressBar);
		View single = ProgressView.getProgressView(activity);
		assertNotSame(single, ProgressView.getProgressView(activity));
		assertSame(ProgressView.getProgressView(activity), ProgressView.getCreatedProgressView());
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-mdpi")
	public void webViewSettingsAndScaleForTheScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PrisavoWebView web = new PrisavoWebView(activity, activity);
		WebViewClient client = new WebViewClient();
		WebChromeClient chrome = new WebChromeClient();
		WebViewSettingUtil.FormatWebView(activity, web, client, chrome, true, true);

		// a 1280x720 layout fitted to 1920x1080
		assertEquals(150, WebViewSettingUtil.getInitScaleValue(activity, false));
		assertSame(client, shadowOf(web).getWebViewClient());
		assertSame(chrome, shadowOf(web).getWebChromeClient());
		WebSettings settings = web.getSettings();
		assertTrue(settings.getJavaScriptEnabled() && settings.getBlockNetworkImage() && settings.getAllowFileAccess());
		assertFalse(settings.supportZoom());

		// focus re-applies the scale (the platform WebView no longer has the field: only logged)
		assertSame(web, web.getOnFocusChangeListener());
		web.getOnFocusChangeListener().onFocusChange(web, true);
	}
}
