package com.prisavo.wae.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.Utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

public class SimpleAdapter2 extends BaseAdapter implements Filterable {

	Context context = null;
	long busyTime = -1;
	TextviewListener textviewListener = null;
	Handler handler = null;
	int perferWidth = -1;
	static ThreadPoolExecutor dwnThrPool = null;
	/**
	 * Memory cache keyed by URL. Soft references let the collector reclaim bitmaps under memory
	 * pressure.
	 */
	HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	
	public static void log(String msg) {
		if (WaeWebChromeClient.isOutputConsoleMessage) {
			Log.d("ILIST", msg);
		}
	}

	/**
	 * No-op by default. It is called after each TextView gets its text, so a subclass can restyle
	 * it.
	 */
	public static class TextviewListener {
		public void onGetview(int pos, TextView view) {
			
		}
	}

	/**
	 * Holds the views of one item, keyed by view id.
	 */

	class ViewHolder {
		HashMap<Integer, View> map = new HashMap<Integer, View>();

	}

	private List<? extends Map<String, ?>> mData;
	private int mDropDownResource;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mInflater;
	private SimpleAdapter2.ViewBinder mViewBinder;

	public SimpleAdapter2(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		this.context = context;
		// A configured localImageCacheRoot is applied on every construction. Otherwise the default
		// root is set only while the static sCacheRoot is still null. If setCacheRoot fails,
		// sCacheRoot stays null and http images load without a cache.
		if (WaeSettings.s().localImageCacheRoot != null) {
			setCacheRoot(WaeSettings.s().localImageCacheRoot);
		
		} else if (sCacheRoot == null) {
			String homePath = WaeSettings.s().getTVAHOME(context);
			setCacheRoot(homePath + "/listimg/");	
		}
		log("ILIST  check cache root  " + sCacheRoot);
		mData = data;
		// Drop-down views use the item layout until setDropDownViewResource changes it.
		mDropDownResource = mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return mData.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// The id is the position, so ids shift after filtering.
		return position;
	}
	
	public boolean isOnMeasure() {
		return false;
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		int listChildCount = parent.getChildCount();

		// while measuring with children present, the view at position 0 is
		// returned without binding
		if ((position == 0) && (listChildCount > 0) && (convertView != null) && isOnMeasure()) {
			log("ILIST getView bindView position : 0, skip it!");
		} else {
			return createViewFromResource(position, convertView, parent,
					mResource);
		}
		return convertView;
	}

	private View createViewFromResource(int position, View convertView,
			ViewGroup parent, int resource) {
		View v;
		if (convertView == null) {
			v = mInflater.inflate(resource, parent, false);

		} else {
			v = convertView;
		}

		if ((v instanceof TextView) && (WaeApplication.localtypeface != null)) {
			TextView textv = (TextView) v;
			textv.setTypeface(WaeApplication.localtypeface);
		}

		bindView(position, v);

		return v;
	}

	/**
	 * <p>
	 * Sets the layout resource to create the drop down views.
	 * </p>
	 * 
	 * @param resource
	 *            the layout resources defining the views
	 */
	public void setDropDownViewResource(int resource) {
		this.mDropDownResource = resource;
	}

	/**
	 * @see android.widget.SpinnerAdapter#getDropDownView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent,
				mDropDownResource);
	}

	public void setTextviewListener(TextviewListener l) {
		textviewListener = l;
	}
	private void bindView(int position, View view){

		log("ILIST bindView position : " + position + " view: " + view);

		Map dataSet = null;
		// A position outside mData or a null entry leaves the view with whatever it showed before.
		try {
			dataSet = (Map) mData.get(position);
		} catch (Exception e) {
		}
		if (dataSet == null) {

			return;
		}

		final ViewBinder binder = mViewBinder;
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;

		// Records when the latest bind started.
		busyTime = System.currentTimeMillis();
		for (int i = 0; i < count; i++) {

			final View v = view.findViewById(to[i]);
			if (v != null) {
				final Object data = dataSet.get(from[i]);
				// Null data becomes "", so textRepresentation is never null, as ViewBinder
				// promises.
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);
				}

				if (!bound) {
					if (v instanceof Checkable) {
						// A Boolean sets the checked state. Other data on a checkable TextView is
						// shown as text.
						if (data instanceof Boolean) {
							((Checkable) v).setChecked((Boolean) data);
						} else if (v instanceof TextView) {
							setViewText((TextView) v, text);

							if (this.textviewListener != null) {
								this.textviewListener.onGetview(position,
										(TextView) v);
							}
						} else {
							throw new IllegalStateException(v.getClass()
									.getName()
									+ " should be bound to a Boolean, not a "
									+ (data == null ? "<unknown type>" : data
											.getClass()));
						}
					} else if (v instanceof TextView) {
						// Note: keep the instanceof TextView check at the
						// bottom of these
						// ifs since a lot of views are TextViews (e.g.
						// CheckBoxes).
						setViewText((TextView) v, text);

						if (this.textviewListener != null) {
							this.textviewListener.onGetview(position,
									(TextView) v);
						}
					} else if (v instanceof ImageView) {
						if (data instanceof Integer) {
							setViewImage((ImageView) v, (Integer) data);
						} else {
							setViewImage((ImageView) v, text);
						}
					} else {
						throw new IllegalStateException(v.getClass().getName()
								+ " is not a "
								+ " view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}
	}

	/**
	 * Returns the {@link SimpleAdapter2.ViewBinder} used to bind data to views.
	 * 
	 * @return a ViewBinder or null if the binder does not exist
	 * 
	 * @see #setViewBinder(SimpleAdapter2.ViewBinder)
	 */
	public SimpleAdapter2.ViewBinder getViewBinder() {
		return mViewBinder;
	}

	/**
	 * Sets the binder used to bind data to views.
	 * 
	 * @param viewBinder
	 *            the binder used to bind data to views, can be null to remove
	 *            the existing binder
	 * 
	 * @see #getViewBinder()
	 */
	public void setViewBinder(ViewBinder viewBinder) {
		mViewBinder = viewBinder;
	}

	/**
	 * Called by bindView() to set the image for an ImageView but only if there
	 * is no existing ViewBinder or if the existing ViewBinder cannot handle
	 * binding to an ImageView.
	 * 
	 * This method is called instead of {@link #setViewImage(ImageView, String)}
	 * if the supplied data is an int or Integer.
	 * 
	 * @param v
	 *            ImageView to receive an image
	 * @param value
	 *            the value retrieved from the data set
	 * 
	 * @see #setViewImage(ImageView, String)
	 */
	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}
	public void setPerferWidth(int w) {
		this.perferWidth = w;
	}
	/**
	 * Called by bindView() to set the image for an ImageView but only if there
	 * is no existing ViewBinder or if the existing ViewBinder cannot handle
	 * binding to an ImageView.
	 * 
	 * By default, the value will be treated as an image resource. If the value
	 * cannot be used as an image resource, the value is used as an image Uri.
	 * 
	 * This method is called instead of {@link #setViewImage(ImageView, int)}
	 * if the supplied data is not an int or Integer.
	 * 
	 * @param v
	 *            ImageView to receive an image
	 * @param value
	 *            the value retrieved from the data set
	 * 
	 * @see #setViewImage(ImageView, int)
	 */
	public void setViewImage(ImageView v, String value) {
		try {
			// Numeric strings are treated as resource ids. Anything else is handled as a URL.
			v.setImageResource(Integer.parseInt(value));
			return;
		} catch (NumberFormatException nfe) {
		}	
		setViewImageByUrl(v, value);
	}
	
	public void setViewImageByUrl(ImageView v, String img_url) {
		// Values shorter than 5 characters leave the view untouched, keeping whatever image it
		// had.
		if (img_url == null || img_url.length() < 5) {
			return;
		}
		// The pool is static and shared by all adapters. It is created on first use, with at most
		// 5 threads that idle out after 60 s.
		if (dwnThrPool == null) {
			dwnThrPool = new ThreadPoolExecutor(0, 5, 60, TimeUnit.SECONDS,				 
						new LinkedBlockingQueue(), new InefficiencyThreadFactory());
		}
		
		if (img_url.startsWith("file://")) {
			String path = img_url.substring(7);
			v.setTag(img_url);
			boolean r = setViewImageForFile(v, new File(path));
			if (r) {
				return;
			}
		}
		if (img_url.startsWith("http://") || img_url.startsWith("https://")) {

			if (handler == null) {
				// new Handler() binds to the current thread's Looper, so the first http image must
				// be bound on a thread that has one. Every later bitmap update is posted back to
				// that thread.
				handler = new Handler();
			} 
			
			/*
			 * if local image cache is not accessed, directly download the image from remote and show it
			 */
			if (sCacheRoot == null) {			
				this.setViewHttpImageWithoutCache(v, img_url);
			} else {          //otherwise, load the image through the cache
				// The tag must be set before updateImage, which compares against it. The view
				// stays hidden until a bitmap is posted.
				v.setTag(img_url);
				v.setVisibility(View.INVISIBLE);
				updateImage(img_url, v);
			}
			
			return;
		}

		// Any other scheme hides the view.
		v.setVisibility(View.INVISIBLE);
	}
	
	public void updateImage(final String img_url, final ImageView v) {
		final String o_imgurl = (String) v.getTag();
		// The tag holds the URL last requested for this view. A recycled view whose tag has moved
		// on is skipped, so an old load does not overwrite a newer item. After a bitmap is shown
		// the tag becomes "updated", and the method returns here until setViewImageByUrl sets the
		// tag again.
		if (!img_url.equals(o_imgurl)) { 
			return;
		}
	
		SoftReference<Bitmap> rbmp;
		synchronized (imageCache) {
			rbmp = imageCache.get(o_imgurl);
		}
		if (rbmp != null) {

			
			// A soft reference may already be cleared, and then the disk cache is tried.
			final Bitmap bmp = rbmp.get();
			if (bmp != null) {
				handler.post(new Runnable() {
					public void run() {
						v.setImageBitmap(bmp);
						v.setTag("updated");
						v.setVisibility(View.VISIBLE);
					}
				});
				return;
			}
		}

		
		final String cache_filename =  getCachePath(o_imgurl);

		final File cache_file = new File(cache_filename);

		if (cache_file.isFile()) {
			final Bitmap bmp = this.getBitmapFromFile(cache_file);
			if (bmp != null) {

				handler.post(new Runnable() {
					public void run() {
						v.setImageBitmap(bmp);
						v.setTag("updated");
						v.setVisibility(View.VISIBLE);
					}
				});

				synchronized (imageCache) {
					imageCache.put(o_imgurl, new SoftReference<Bitmap>(bmp));
				}

			}
		} else {

			dwnThrPool.execute(new Runnable() {
				public void run() {
					// Checked again inside the task because another queued task for the same URL
					// may already have produced the file.
					if (!cache_file.isFile()) {
						// The download is written to a ".dwn" sibling and renamed only after it
						// succeeds, so isFile() on the cache path does not see a partly written
						// image.
						File downFile = new File(cache_file.getAbsolutePath() + ".dwn");
						if (downFile.isFile()) {
							// A ".dwn" file younger than 180000 ms (3 minutes) counts as a
							// download in progress, so this task gives up. An older one counts as
							// abandoned and is deleted before downloading again.
							if (System.currentTimeMillis() - downFile.lastModified() > 180000) {
								downFile.delete();
							} else {
								log("ILIST  cache file is downloading  " + img_url);
								return;
							}
						}
						boolean r = downloadTo(img_url, downFile.getAbsolutePath());

						log("ILIST  download result =  " + r + " ImageView is " + v + " for " + img_url);
						if (r == false) {
							downFile.delete();
							return;

						} else {
							downFile.renameTo(cache_file);
						}

						String o_img_url = (String) v.getTag();
						log("ILIST updateImage download " + img_url + " tag : " + o_img_url);
						if (img_url.equals(o_img_url)) {
							String path = cache_file.getAbsolutePath();

							final Bitmap bmp = getBitmapFromFile(cache_file);

							if (bmp != null) {

								handler.post(new Runnable() {
									public void run() {
										v.setImageBitmap(bmp);
										v.setTag("updated");
										v.setVisibility(View.VISIBLE);
									}
								});

								synchronized (imageCache) {
									imageCache.put(o_imgurl, new SoftReference<Bitmap>(bmp));
								}

							}
						}
					}
				}
			});

		}// deal with http
	}
	public boolean setViewImageForFile(ImageView v, File cache_file) {
		try {

			if (perferWidth > 0) {

				BitmapFactory.Options opts = new BitmapFactory.Options();// 解析图片的配置信息
				// This first pass reads only the dimensions into opts and decodes no pixels.
				opts.inJustDecodeBounds = true;

				Bitmap bmp = BitmapFactory.decodeFile(
						cache_file.getAbsolutePath(), opts);
				int width = opts.outWidth;
				// Example: width 1000 and perferWidth 300 give ceil(3.33) = 4, which decodes at
				// about 250 px wide. A narrower image, or a failed bounds read, ends up with ratio
				// 1.
				int wRatio = (int) Math.ceil((double) width / perferWidth);
				if (wRatio < 1) { // image narrower than the preferred width
					wRatio = 1;
				}

				opts.inJustDecodeBounds = false;
				opts.inSampleSize = wRatio;

				bmp = BitmapFactory.decodeFile(cache_file.getAbsolutePath(),
						opts);

				v.setImageBitmap(bmp);
				v.setVisibility(View.VISIBLE);

			} else {
				Bitmap bmp = BitmapFactory.decodeFile(
						cache_file.getAbsolutePath(), null);
				v.setImageBitmap(bmp);

				if (v.getVisibility() != View.VISIBLE) {

					log("ILIST SimpleAdapater decodeFile OK, VISIBLE is not visible: " + v.getVisibility());
				}
				v.setVisibility(View.VISIBLE);
			}

			return true;
		} catch (Exception e) {

			log("ILIST SimpleAdapater meet exception " + e.getLocalizedMessage());
			e.printStackTrace();

			return false;
		}
	}
	
	public Bitmap getBitmapFromFile(File cache_file) {
		try {

			Bitmap bmp = null;
			log("ILIST  setViewImageForFile perferWidth " + perferWidth + " : "
					+ cache_file.getAbsolutePath());
			if (perferWidth > 0) {
			

				BitmapFactory.Options opts = new BitmapFactory.Options();// 解析图片的配置信息
				opts.inJustDecodeBounds = true;

				bmp = BitmapFactory.decodeFile(
						cache_file.getAbsolutePath(), opts);
				int width = opts.outWidth;
				int wRatio = (int) Math.ceil((double) width / perferWidth);
				if (wRatio < 1) { // image narrower than the preferred width
					wRatio = 1;
				}
				log("ILIST SimpleAdapater use ratio to : "
						+ wRatio);
		

				opts.inJustDecodeBounds = false;
				opts.inSampleSize = wRatio;

				bmp = BitmapFactory.decodeFile(cache_file.getAbsolutePath(),
						opts);
				log("ILIST get bmp: " + bmp);

			} else {
				bmp = BitmapFactory.decodeFile(
						cache_file.getAbsolutePath(), null);
				log("ILIST2 get bmp: " + bmp);
			}

			return bmp;
		} catch (Exception e) {

			log("ILIST SimpleAdapater meet exception " + e.getLocalizedMessage());

			e.printStackTrace();
		}

		return null;
	}
	
	public void setViewHttpImageWithoutCache(final ImageView v, final String value) {
		
		// Always load the image in a separate thread.
		Thread thr = new Thread(new Runnable() {
			// Runs on its own thread with no caching. On a failed URL or IO error the view is left
			// unchanged.
			public void run() {
				try {
					URL iurl = new URL(value);

					final Bitmap ibmp = BitmapFactory.decodeStream(iurl
							.openStream());
					if (ibmp == null) {
						return;
					}

					// Example: 800x600 with perferWidth 400 becomes 400x300. The height is
					// multiplied before dividing so integer math keeps the aspect ratio.
					if (perferWidth > 0 && ibmp.getWidth() > perferWidth) {
						final Bitmap tbmp = Bitmap.createScaledBitmap(ibmp,
								perferWidth, ibmp.getHeight()
										* perferWidth / ibmp.getWidth(),
								true);

						handler.post(new Runnable() {
							public void run() {
								v.setImageBitmap(tbmp);
							}
						});

						// Only the scaled copy is posted, so the full-size bitmap can be recycled
						// here.
						ibmp.recycle();

					} else {
						handler.post(new Runnable() {
							public void run() {
								v.setImageBitmap(ibmp);
							}
						});
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thr.start();
	}



	static String sCacheRoot = null;

	public static boolean setCacheRoot(String path) {
	
		path += "/listgrid/";
		File fpath = new File(path);
		if (!fpath.exists()) {
			fpath.mkdirs();
		}
		
		log("ILIST  setCacheRoot " + path);
		// sCacheRoot is replaced only when the directory exists and is writable. On failure the
		// previous root is kept.
		if (!fpath.isDirectory() || !fpath.canWrite()) {
			log("ILIST  setCacheRoot failed ");
			return false;
		}
		
		sCacheRoot = path;
		
		
		return true;
	}
	
	String getCachePath(String url) {
		// One cache file per URL, named by Utils.url2name.
		return sCacheRoot + Utils.url2name(url);
	}
	
	private int connectTimeout = 10;
	private int readTimeout = 3;

	public boolean downloadTo(String url, String fullPath) {

		 try {
			URL urlStr = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urlStr
					.openConnection();

			// Timeouts are kept in seconds: 10 s to connect, 3 s between reads.
			conn.setConnectTimeout(connectTimeout * 1000);
			conn.setReadTimeout(readTimeout * 1000);

			conn.setRequestMethod("GET");

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();

				FileOutputStream out = new FileOutputStream(fullPath);

				IOUtils.copy(in, out);

				in.close();
				out.close();
			}
			
			return true;
		} catch (IOException e) {
			Log.d("imgadapather", "imgadapather download meet exception "
					+ e.getLocalizedMessage() + " for " + url);
		}
		
		return false;
	}
	
	/**
	 * Called by bindView() to set the text for a TextView but only if there is
	 * no existing ViewBinder or if the existing ViewBinder cannot handle
	 * binding to a TextView.
	 * 
	 * @param v
	 *            TextView to receive text
	 * @param text
	 *            the text to be set for the TextView
	 */
	public void setViewText(TextView v, String text) {
		v.setText(text);
	}

	/**
	 * This class can be used by external clients of SimpleAdapter to bind
	 * values to views.
	 * 
	 * You should use this class to bind values to views that are not
	 * automatically bound by SimpleAdapter. In most cases, you only need to
	 * requires SimpleAdapter as follows:
	 * 
	 * adapter.setViewBinder(new ViewBinder() { public boolean setViewValue(View
	 * view, Object data, String textRepresentation) { if(view.getId() ==
	 * R.id.until) { Date bindDate = (Date)data; SimpleDateFormat format = new
	 * SimpleDateFormat("MMMM dd"); ((TextView)view).setText(format.format(
	 * bindDate)); return true; } return false; } });
	 */
	public static interface ViewBinder {
		/**
		 * Binds the specified data to the specified view.
		 * 
		 * When binding is handled by this ViewBinder, this method must return
		 * true. If this method returns false, SimpleAdapter will attempts to
		 * handle the binding on its own.
		 * 
		 * @param view
		 *            the view to bind the data to
		 * @param data
		 *            the data to bind to the view
		 * @param textRepresentation
		 *            a safe String representation of the supplied data: it is
		 *            either the result of data.toString() or an empty String
		 *            but it may never be null
		 * 
		 * @return true if the data was bound to the view, false otherwise
		 */
		boolean setViewValue(View view, Object data, String textRepresentation);
	}

	/**
	 * <p>
	 * An array filter constrains the content of the array adapter with a
	 * prefix. Each item that does not start with the supplied prefix is removed
	 * from the list.
	 * </p>
	 */
	private class SimpleFilter extends Filter {

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			if (mUnfilteredData == null) {
				// The original rows are copied on the first filter call and every later filter
				// works from that copy, not from mData.
				mUnfilteredData = new ArrayList<Map<String, ?>>(mData);
			}

			if (prefix == null || prefix.length() == 0) {
				ArrayList<Map<String, ?>> list = mUnfilteredData;
				results.values = list;
				results.count = list.size();
			} else {
				String prefixString = prefix.toString().toLowerCase();

				ArrayList<Map<String, ?>> unfilteredValues = mUnfilteredData;
				int count = unfilteredValues.size();

				ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>(
						count);

				for (int i = 0; i < count; i++) {
					Map<String, ?> h = unfilteredValues.get(i);
					if (h != null) {
						final int len = mTo.length;
						for (int j = 0; j < len; j++) {
							Object value = h.get(mFrom[j]);
							if (value == null) {
								continue;
							}
							String str = value.toString();

							// Matches word prefixes without regard to case: "Red Apple" matches
							// "app".
							String[] words = str.split(" ");
							final int wordCount = words.length;

							// Start at index 0, in case valueText starts with
							// space(s)
							for (int k = 0; k < wordCount; k++) {
								final String word = words[k];

								if (word.toLowerCase().startsWith(prefixString)) {
									newValues.add(h);
									break;
								}
							}
						}
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// noinspection unchecked
			mData = (List<Map<String, ?>>) results.values;
			// An empty result invalidates the list instead of reporting a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	private ArrayList<Map<String, ?>> mUnfilteredData;
	private SimpleFilter mFilter;

	/**
	 * @see android.widget.Filterable#getFilter()
	 */
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new SimpleFilter();
		}
		return mFilter;
	}
	
	
	static private class InefficiencyThreadFactory implements ThreadFactory {

		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {

			Thread thread = new Thread(r, "Imageloader #"
					+ mCount.getAndIncrement());
			// Downloads run just above minimum priority so they yield to the UI thread.
			thread.setPriority(Thread.MIN_PRIORITY + 1);
			return thread;

		}
	}
	

}
