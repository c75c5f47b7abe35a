/*
 * Shows pictures fetched by URL in a two-pane view placed on the activity's absolute layout,
 * swapping a front and a back pane with an optional caption and optional enter and exit
 * animations. init builds both panes on the UI thread and only then sets isInitReady. showPicOnUrl
 * waits for that flag, finds the picture in the URL-to-path map or downloads it into the app's
 * files directory, decodes it off the UI thread and posts the pane swap to the UI thread. release
 * waits until init is done and showThreadCount is back to zero, then removes the views and can
 * delete the cached files. isInitReady and isRealeased are flipped together at the end of each
 * UI-thread runnable, and init and release poll them every 200 ms before acting.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prisavo.wae.WaeSingletonJsObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

public class PicsFlipper extends WaeSingletonJsObject
{
	/**
	 * Codes accepted by showPicOnUrl and mapped by switchAnimation; any code outside 0..9 gives a
	 * null animation, so the pane still swaps but without motion.
	 */
	private static final int AINIMATION_TRANSLATE_LEFT_IN = 0;
	private static final int AINIMATION_TRANSLATE_LEFT_OUT = 1;
	private static final int AINIMATION_TRANSLATE_RIGHT_IN = 2;
	private static final int AINIMATION_TRANSLATE_RIGHT_OUT = 3;
	private static final int AINIMATION_TRANSLATE_TOP_IN = 4;
	private static final int AINIMATION_TRANSLATE_TOP_OUT = 5;
	private static final int AINIMATION_TRANSLATE_BOTTOM_IN = 6;
	private static final int AINIMATION_TRANSLATE_BOTTOM_OUT = 7;
	private static final int AINIMATION_ALPHA_IN = 8;
	private static final int AINIMATION_ALPHA_OUT = 9;
	
	/**
	 * The front pane is the visible one; each shown picture swaps the front and back references,
	 * so these names follow the current role, not a fixed view.
	 */
	RelativeLayout rl_front;
	RelativeLayout rl_back;
	ImageView iv_front;
	ImageView iv_back;
	TextView tv_front;
	TextView tv_back;
	/**
	 * Counts 200 ms polls in showPicOnUrl while it waits for init; after the 26th poll (about 5.2
	 * s) the call gives up and the counter is reset.
	 */
	volatile int time_out;
	/**
	 * Number of showPicOnUrl calls past the init wait and not yet finished; changed only under
	 * countLock, and release waits for it to reach zero.
	 */
	volatile int showThreadCount;
	private final Object countLock = new Object();
	
	/**
	 * Start as "released, not ready"; both are set together on the UI thread, so waiting threads
	 * see either a full layout or none.
	 */
	volatile boolean isInitReady;
	volatile boolean isRealeased = true;
	
	File pic_dir;
	/**
	 * Maps a picture URL to the absolute path of its downloaded file; filled by downloadpic and
	 * emptied by release(true).
	 */
	HashMap<String, String> pics_catch = new HashMap<String, String>();

	@Override
	protected void init() {
		
	}

	/**
	 * Waits until any earlier instance is fully released, or returns at once if already
	 * initialised; the layout is built later on the UI thread, so this returns before the views
	 * exist and callers rely on isInitReady to know when they do.
	 */
	public void init(final int widths, final int height, final int x, final int y) {
		pic_dir = new File(view.activity.getFilesDir().getAbsolutePath(), "flipper_pic");
		while (!isRealeased || isInitReady)
		{
			if(isInitReady)
				return;//已经初始化
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				//必须在release 之后
				view.activity.pic_flipper_layout = null;//释放内存
				// The container is placed in absolute-layout coordinates: widths by height at (x,
				// y).
				view.activity.pic_flipper_layout = new LinearLayout(view.activity.getApplicationContext());
				view.activity.abs_layout.addView(view.activity.pic_flipper_layout, new AbsoluteLayout.LayoutParams(widths, height, x, y));
				
				RelativeLayout rl_iv = new RelativeLayout(view.activity.getApplicationContext());
				ImageView iv = new ImageView(view.activity.getApplicationContext());
				iv.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv_front = iv;
		
		        TextView tv = new TextView(view.activity.getApplicationContext());
		        RelativeLayout.LayoutParams r_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		        r_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        tv.setLayoutParams(r_lp);
		        // Each two-digit hex pair is parsed in turn and passed to Color.argb as alpha,
		        // red, green and blue.
		        int bgcolor = Color.argb(Integer.valueOf("BF3A3A3A".substring(0, 2), 16), 
		        		Integer.valueOf("BF3A3A3A".substring(2, 4), 16), 
		        		Integer.valueOf("BF3A3A3A".substring(4, 6), 16), 
		        		Integer.valueOf("BF3A3A3A".substring(6, 8), 16)); 
		        tv.setBackgroundColor(bgcolor);
		        tv.setGravity(Gravity.CENTER_VERTICAL);
		        tv.setTextSize(25);
		        tv.setTextColor(Color.WHITE);
		        tv.setSingleLine(true);
		        // Captions stay on one line and long text is cut with an ellipsis at the end.
		        tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		        tv_front = tv;
		        
		        rl_iv.addView(iv);
		        rl_iv.addView(tv);
		        rl_front = rl_iv;
		        view.activity.pic_flipper_layout.addView(rl_iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				// The caption stays hidden until a show call passes a non-empty message.
				tv.setVisibility(View.GONE);
				
				
				
				
				
				// The back pane is built the same way as the front one, so the two can trade roles
				// freely.
				RelativeLayout rl_iv2 = new RelativeLayout(view.activity.getApplicationContext());
				ImageView iv2 = new ImageView(view.activity.getApplicationContext());
				iv2.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				iv2.setScaleType(ImageView.ScaleType.FIT_XY);
				iv_back = iv2;
				
						
				 TextView tv2 = new TextView(view.activity.getApplicationContext());
				 RelativeLayout.LayoutParams r_lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				 r_lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				 tv2.setLayoutParams(r_lp2);
                 int bgcolor2 = Color.argb(Integer.valueOf("BF3A3A3A".substring(0, 2), 16), 
               		Integer.valueOf("BF3A3A3A".substring(2, 4), 16), 
               		Integer.valueOf("BF3A3A3A".substring(4, 6), 16), 
               		Integer.valueOf("BF3A3A3A".substring(6, 8), 16)); 
                 tv2.setBackgroundColor(bgcolor2);
                 tv2.setGravity(Gravity.CENTER_VERTICAL);
                 tv2.setTextSize(25);
                 tv2.setTextColor(Color.WHITE);
                 tv2.setSingleLine(true);
                 tv2.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                 tv_back = tv2;
                 
                 rl_iv2.addView(iv2);
                 rl_iv2.addView(tv2);
                 rl_back = rl_iv2;
                 view.activity.pic_flipper_layout.addView(rl_iv2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                 // Only the front pane starts visible; the back pane is where the next picture is
                 // loaded before the swap.
                 rl_iv2.setVisibility(View.GONE);
				
				// Set last, after both panes exist, so showPicOnUrl never touches a half-built
				// layout.
				isInitReady = true;
				isRealeased = false;
			}
		});
	}
	
	/**
	 * Waits until init has finished and no show call is in flight, or returns at once if already
	 * released; it exits only when showThreadCount is zero and isInitReady is true.
	 */
	public void release(final boolean isClearCachePics)
	{
		while (showThreadCount != 0 || !isInitReady)
		{
			if(isRealeased)
				return;//已经释放
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// A second queued release may run after the first has already cleared the views.
				if (iv_front == null)
					return;//已经释放
				view.activity.abs_layout.removeView(view.activity.pic_flipper_layout);
				view.activity.pic_flipper_layout = null;
				// Clearing the bitmaps drops the image references together with the views.
				iv_front.setImageBitmap(null);
				iv_front = null;
				iv_back.setImageBitmap(null);
				iv_back = null;
				// When false, files and map entries stay, so a later show of the same URL reuses
				// the file without downloading.
				if(isClearCachePics)
				{
					for(String f:pics_catch.values())
					{
						File p_f = new File(f);
						p_f.delete();
					}
					pics_catch.clear();
				}
				isRealeased = true;
				isInitReady = false;
			}
		});
	}

	/**
	 * Sleeps and may download, so it does its work on the caller's thread and posts only view
	 * changes to the UI thread; it always waits at least one 200 ms poll before checking
	 * isInitReady.
	 */
	public void showPicOnUrl(final String url, final String msg, final int in_animType, final int duration_in, final int out_animType, final int duration_out) {
		while (true)
		{
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if(isInitReady)
				break;
			time_out++;
			if(time_out>25)
			{
				//初始化完成超时
				time_out = 0;
				return;
			}
		}
		time_out = 0;
		// Counted before taking the object lock, so release also waits for calls still queued
		// behind another show.
		synchronized (countLock)
		{
			showThreadCount++;
		}
		// Serialises shows so downloads, map updates and pane swaps happen one at a time.
		synchronized (this)
		{
			try
			{
				String path = pics_catch.get(url);
				File pic_file = null;
				if(path != null)//去内存中找
					pic_file = new File(path);
				// A cached path is reused only while its file still exists; otherwise the picture
				// is fetched again.
				if (path == null || !(pic_file.exists()))//缓存中没有或文件不存在则下载
				{
					path = downloadpic(url);
				}
				// On download failure a marker file is written to external storage and the display
				// is left unchanged; the count is decremented here because this return skips the
				// decrement at the end.
				if(path == null)//下载失败
				{
					File file = new File(
							Environment.getExternalStorageDirectory()
									.getAbsolutePath(), "ziphtmllogPicfilenot.txt");
					try {
						if (!file.exists()) {
							file.createNewFile();
						}
						FileOutputStream fos = new FileOutputStream(file);
						fos.write("path is null".getBytes());
						fos.flush();
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					synchronized (countLock)
					{
						showThreadCount--;
					}
					return;
				}
				else
				{
					pic_file = new File(path);
				}
				//下面代码该pic_file不可用,因为path可能被赋值了,也就是说废弃该pic_file
				if(in_animType>-1 && out_animType>-1)
				{
					// Decoding happens off the UI thread; a file that cannot be decoded yields
					// null, which leaves the new pane without an image.
					final Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(path));
					final Animation in_anim = switchAnimation(in_animType, duration_in);
					final Animation out_anim = switchAnimation(out_animType, duration_out);
					view.activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// release may have run between posting this runnable and its
							// execution.
							if (iv_back == null)
								return;//已经释放
							String _msg = null;
							if(msg != null)
								_msg = msg.trim();
							// The new picture goes into the hidden back pane first; after the swap
							// below, that pane is the front one.
							iv_back.setImageBitmap(bitmap);//替换图片进行动画显示
							//为便于 操作,对象进行切换
							ImageView temp = iv_front;
							iv_front = iv_back;
							iv_back = temp;
							
							RelativeLayout temp2 = rl_front;
							rl_front = rl_back;
							rl_back = temp2;
							
							TextView temp3 = tv_front;
							tv_front = tv_back;
							tv_back = temp3;
							
							// The caption shows only when the trimmed message is non-empty, so a
							// message of only spaces hides it.
							if(_msg != null && !"".equals(_msg))
							{
								tv_front.setText(_msg);
								tv_front.setVisibility(View.VISIBLE);
							}else{
								tv_front.setVisibility(View.GONE);
							}
							rl_front.setVisibility(View.VISIBLE);
							if (in_anim != null)
								rl_front.startAnimation(in_anim);
							if (out_anim != null)
								rl_back.startAnimation(out_anim);
							rl_back.setVisibility(View.GONE);
						}
					});
				}
				else if(in_animType>-1 && out_animType<0)
				{
					log2file("path:"+path+"--------------");
					final Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(path));
					// A null bitmap is recorded in a marker file, but the swap still proceeds with
					// an empty pane.
					if(bitmap==null)
					{
						File file = new File(
								Environment.getExternalStorageDirectory()
										.getAbsolutePath(), "ziphtmllogBitmap.txt");
						try {
							if (!file.exists()) {
								file.createNewFile();
							}
							FileOutputStream fos = new FileOutputStream(file);
							fos.write("bitmap is null".getBytes());
							fos.flush();
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					final Animation in_anim = switchAnimation(in_animType, duration_in);
					
					view.activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (iv_back == null)
								return;//已经释放
							String _msg = null;
							if(msg != null)
								_msg = msg.trim();
							iv_back.setImageBitmap(bitmap);//替换图片进行动画显示
							//为便于 操作,对象进行切换
							ImageView temp = iv_front;
							iv_front = iv_back;
							iv_back = temp;
							
							RelativeLayout temp2 = rl_front;
							rl_front = rl_back;
							rl_back = temp2;
							
							TextView temp3 = tv_front;
							tv_front = tv_back;
							tv_back = temp3;
							
							if(_msg != null && !"".equals(_msg))
							{
								tv_front.setText(_msg);
								tv_front.setVisibility(View.VISIBLE);
							}else{
								tv_front.setVisibility(View.GONE);
							}
							rl_front.setVisibility(View.VISIBLE);
							if (in_anim != null)
								rl_front.startAnimation(in_anim);
							rl_back.setVisibility(View.GONE);
						}
					});
					// Logged once the swap is posted, not once it has run.
					log2file("run over");
				}
			}
			catch (Exception e)
			{
				// Any other exception, such as the picture file missing when decoding, creates an
				// empty marker file; execution then falls through to the count decrement below.
				File file = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath(), "ziphtmlloginPicFlipper.txt");
				try {
					if (!file.exists()) {
						file.createNewFile();
					}
					PrintWriter pw = new PrintWriter(file);
					pw.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Matches the increment above; reached on success and after a caught exception.
		synchronized (countLock)
		{
			showThreadCount--;
		}
	}
	
	/**
	 * Returns null for unknown codes, and callers then skip starting that animation.
	 */
	private Animation switchAnimation(int anim_type, int duration)
	{
		Animation anim = null;
		switch (anim_type)
		{
			case AINIMATION_TRANSLATE_LEFT_IN:
				// Deltas are fractions of the view's own size: -1 is one full width to the left,
				// so LEFT_IN slides from fully off-screen left into place.
				anim = getTranslateAnimation(-1, 0, 0, 0, duration);
				break;
			case AINIMATION_TRANSLATE_LEFT_OUT:
				anim = getTranslateAnimation(0, -1, 0, 0, duration);
				break;
			case AINIMATION_TRANSLATE_RIGHT_IN:
				anim = getTranslateAnimation(1, 0, 0, 0, duration);
				break;
			case AINIMATION_TRANSLATE_RIGHT_OUT:
				anim = getTranslateAnimation(0, 1, 0, 0, duration);
				break;
			case AINIMATION_TRANSLATE_TOP_IN:
				anim = getTranslateAnimation(0, 0, -1, 0, duration);
				break;
			case AINIMATION_TRANSLATE_TOP_OUT:
				anim = getTranslateAnimation(0, 0, 0, -1, duration);
				break;
			case AINIMATION_TRANSLATE_BOTTOM_IN:
				anim = getTranslateAnimation(0, 0, 1, 0, duration);
				break;
			case AINIMATION_TRANSLATE_BOTTOM_OUT:
				anim = getTranslateAnimation(0, 0, 0, 1, duration);
				break;
			case AINIMATION_ALPHA_IN:
				anim = getAlphaAnimation(0, 1, duration);
				break;
			case AINIMATION_ALPHA_OUT:
				anim = getAlphaAnimation(1, 0, duration);
				break;
		}
		return anim;
	}
	
	private Animation getTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, long duration)
	{
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 
													fromXDelta, 
													Animation.RELATIVE_TO_SELF, 
													toXDelta, 
													Animation.RELATIVE_TO_SELF, 
													fromYDelta, 
													Animation.RELATIVE_TO_SELF, 
													toYDelta);
		animation.setDuration(duration);
		return animation;
	}
	
	private Animation getAlphaAnimation(float fromAlpha, float toAlpha, long duration)
	{
		Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(duration);
		return animation;
	}
	
	/**
	 * Children of the set keep their own interpolators because the set is built with false.
	 */
	private Animation getAnimationSet(Animation... animations)
	{
		AnimationSet anim_set = new AnimationSet(false);
		if(animations != null)
			for(Animation animation:animations)
			{
				anim_set.addAnimation(animation);
			}
		return anim_set;
	}
	
	/**
	 * Returns the saved file's absolute path, or null on any non-200 response or I/O error; only
	 * the 5000 ms connect timeout is set.
	 */
	private String downloadpic(String urlstr) {
		HttpURLConnection conn = null;
		FileOutputStream fos = null;
		String path = null;
		try {
			URL url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				if (!pic_dir.exists()) {
					pic_dir.mkdirs();
				}
				File pic_file = new File(pic_dir.getAbsolutePath(),
						urlstr.substring(urlstr.lastIndexOf("/") + 1));
				if (!pic_file.exists()) {
					pic_file.createNewFile();
				}
				fos = new FileOutputStream(pic_file);
				InputStream is = conn.getInputStream();
				int data_length;
				byte[] data = new byte[2048];
				while ((data_length = is.read(data)) != -1) {
					fos.write(data, 0, data_length);
					fos.flush();
				}
				// The map is updated only after the whole body has been copied.
				pics_catch.put(urlstr, pic_file.getAbsolutePath());// 加入内存缓存进行管理
				path = pic_file.getAbsolutePath();
				log2file("pic down load over--------------");
			}
		} catch (MalformedURLException e) {
			log2file(e.getMessage()+"---------------------------");
			e.printStackTrace();
		}catch (ProtocolException e) {
			log2file(e.getMessage()+"---------------------------");
			e.printStackTrace();
		}catch (IOException e) {
			log2file(e.getMessage()+"---------------------------");
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return path;
	}
	
	/**
	 * Appends to a file in external storage only when it is mounted; no line break is added, so
	 * messages run together. Write errors are printed and otherwise ignored.
	 */
	private void log2file(String msg)
	{
		FileOutputStream fos = null;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File file = new File(
					Environment.getExternalStorageDirectory()
							.getAbsolutePath(), "zipHtmllog2file.txt");
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				fos = new FileOutputStream(file, true);
				fos.write(msg.toString().getBytes());
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
}
