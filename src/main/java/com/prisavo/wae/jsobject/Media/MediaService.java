/*
 * Exposes the device's external MediaStore to the script side as string results shaped like
 * {JsArray:[...]}, a JavaScript literal with unquoted keys rather than strict JSON. getPictures,
 * getVideos and getSounds query one media table each, copy every row into a MediaInfo, and pass
 * the list to convertJsArray, which escapes and serializes it. scanMedias registers
 * ScanSdFilesReceiver and then broadcasts a mount intent for a path. When the scanner-finished
 * broadcast arrives, calcCountOfMedia stores per-type counts in shared fields, and the receiver
 * sends them in a ScanFinished message. finalize unregisters the last registered receiver.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.prisavo.wae.WaeSingletonJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 多媒体服务
 * 
 */
public class MediaService extends WaeSingletonJsObject {

	/**
	 * Event name the scan receiver passes to MessageManager.sendMessage once the scanner reports
	 * it has finished.
	 */
	private static final String EventScanFinished = "ScanFinished"; // 扫描完成消息
	/**
	 * Returned by the list methods when the query gives no cursor or no rows; it has the same
	 * shape convertJsArray produces for an empty list.
	 */
	private static final String NullJsArray = "{JsArray:[]}"; // 空数组

	@Override
	protected void init() {
	}

	/**
	 * 遍历媒体列表（默认扫描外部存储）
	 */
	public void scanMedias() {
		String path = "file://"
				+ Environment.getExternalStorageDirectory().getAbsolutePath();
		scanMedias(path);
	}

	/**
	 * 遍历媒体列表
	 * 
	 * @param path
	 *            扫描目录
	 */
	public void scanMedias(String path) {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Scanner broadcasts carry a file Uri as their data, and an IntentFilter with no data
		// scheme does not match intents that have data, so the receiver needs this line to get
		// them.
		intentFilter.addDataScheme("file");
		// scanReceiver keeps only the receiver from the most recent call; finalize unregisters
		// that one.
		scanReceiver = new ScanSdFilesReceiver();
		// Registering before the broadcast is sent means the started and finished events that
		// follow can be received.
		view.activity.registerReceiver(scanReceiver, intentFilter);
		// Nothing is returned; the outcome reaches the script later through ScanSdFilesReceiver
		// and a ScanFinished message.
		view.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
				Uri.parse(path)));
	}

	/**
	 * 获取所有图片列表
	 * 
	 * 
	 * @return： JSArray 数据 { name:,// 名字 path:,//路径 thumb_path:,//缩略图路径 size://
	 *           字节大小 }
	 */
	public String getPictures() {
		String result;
		// _ID is projected only to look up each image's thumbnail; the other three columns fill
		// MediaInfo.
		String[] prjs = new String[] { MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.SIZE, };
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = view.activity.getContentResolver();
		Cursor cur = resolver.query(uri, prjs, null, null, null);

		// A null cursor and an empty result both give NullJsArray. Checking the count first
		// guarantees moveToFirst lands on a row, so the do-while reads at least one row.
		if (cur != null && cur.getCount() > 0) {
			List<MediaInfo> ls = new ArrayList<MediaInfo>();
			cur.moveToFirst();
			do {
				MediaInfo mif = new MediaInfo();

				mif.Name = cur.getString(cur
						.getColumnIndex(MediaStore.Images.Media.TITLE));
				mif.Path = cur.getString(cur
						.getColumnIndex(MediaStore.Images.Media.DATA));
				mif.size = cur.getLong(cur
						.getColumnIndex(MediaStore.Images.Media.SIZE));

				// Each image costs one extra query on the thumbnail table, keyed by this id.
				int img_id = cur.getInt(cur
						.getColumnIndex(MediaStore.Images.Media._ID));
				String imgpath = getImageThumb(resolver, img_id);
				mif.ThumbPath = imgpath;

				ls.add(mif);
			} while (cur.moveToNext());
			result = this.convertJsArray(ls);
		} else {
			result = NullJsArray;
		}
		// The cursor is closed in both branches, after the result string has been built.
		if (cur != null) {
			cur.close();
		}
		return result;
	}

	/**
	 * 获取所有视频列表
	 * 
	 * 
	 * @return： JSArray 数据 { name:,// 名字 path:,//路径 thumb_path:,//缩略图路径 size://
	 *           字节大小 }
	 */
	public String getVideos() {
		String result;
		String[] prjs = new String[] { MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.SIZE };
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = view.activity.getContentResolver();
		// Same flow as getPictures, but on the video table, with thumbnails taken from the video
		// thumbnail table.
		Cursor cur = resolver.query(uri, prjs, null, null, null);

		if (cur != null && cur.getCount() > 0) {
			List<MediaInfo> ls = new ArrayList<MediaInfo>();
			cur.moveToFirst();
			do {
				MediaInfo mif = new MediaInfo();

				mif.Name = cur.getString(cur
						.getColumnIndex(MediaStore.Video.Media.TITLE));
				mif.Path = cur.getString(cur
						.getColumnIndex(MediaStore.Video.Media.DATA));
				mif.size = cur.getLong(cur
						.getColumnIndex(MediaStore.Video.Media.SIZE));

				int vid = cur.getInt(cur
						.getColumnIndex(MediaStore.Video.Media._ID));

				String vthumb = getVideoThumb(resolver, vid);

				mif.ThumbPath = vthumb;
				ls.add(mif);
			} while (cur.moveToNext());
			result = this.convertJsArray(ls);
		} else {
			result = NullJsArray;
		}
		if (cur != null) {
			cur.close();
		}
		return result;
	}

	/**
	 * 列表列表所有音频
	 * 
	 * 
	 * @return： JSArray 数据 { name:,// 名字 path:,//路径 thumb_path:,//缩略图路径 size://
	 *           字节大小 }
	 */
	public String getSounds() {
		String result;
		String[] prjs = new String[] { MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.SIZE };
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		ContentResolver resolver = view.activity.getContentResolver();
		Cursor cur = resolver.query(uri, prjs, null, null, null);

		if (cur != null && cur.getCount() > 0) {
			List<MediaInfo> ls = new ArrayList<MediaInfo>();
			cur.moveToFirst();
			do {
				MediaInfo mif = new MediaInfo();

				mif.Name = cur
						.getString(cur
								.getColumnIndex(MediaStore.Audio.Media.TITLE));
				mif.Path = cur.getString(cur
						.getColumnIndex(MediaStore.Audio.Media.DATA));
				mif.size = cur.getLong(cur
						.getColumnIndex(MediaStore.Audio.Media.SIZE));
				ls.add(mif);
			} while (cur.moveToNext());
			result = this.convertJsArray(ls);
		} else {
			result = NullJsArray;
		}
		if (cur != null) {
			cur.close();
		}
		return result;
	}

	/**
	 * 获取缩略图路径
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 空字符串
	 */

	public String getThumbnail(String filePath) {

		return "";
	}

	/**
	 * Looks up thumbnails whose IMAGE_ID equals imgid and returns the DATA path of the first
	 * match, or "" when there is none.
	 */
	private String getImageThumb(ContentResolver resolver, int imgid) {
		String result = "";
		String[] prj_thumb = new String[] { MediaStore.Images.Thumbnails.DATA,
				MediaStore.Images.Thumbnails._ID, };
		Uri uri_thumb = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		String sel = MediaStore.Images.Thumbnails.IMAGE_ID + "=?";
		String[] sel_arg = new String[] { String.valueOf(imgid) };
		Cursor cur_thumb = resolver.query(uri_thumb, prj_thumb, sel, sel_arg,
				null);
		// When several thumbnails exist for one image, only the first row returned is used.
		if (cur_thumb.getCount() > 0) {
			cur_thumb.moveToFirst();
			String path = cur_thumb.getString(cur_thumb
					.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
			result = path;
		}
		cur_thumb.close();

		return result;
	}

	/**
	 * The same lookup as getImageThumb, run against the video thumbnail table; despite its name,
	 * imgid holds a video id matched on VIDEO_ID.
	 */
	private String getVideoThumb(ContentResolver resolver, int imgid) {
		String result = "";
		String[] prj_thumb = new String[] { MediaStore.Video.Thumbnails.DATA,
				MediaStore.Video.Thumbnails._ID, };
		Uri uri_thumb = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
		String sel = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
		String[] sel_arg = new String[] { String.valueOf(imgid) };
		Cursor cur_thumb = resolver.query(uri_thumb, prj_thumb, sel, sel_arg,
				null);
		if (cur_thumb.getCount() > 0) {
			cur_thumb.moveToFirst();
			String path = cur_thumb.getString(cur_thumb
					.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
			result = path;
		}
		cur_thumb.close();

		return result;
	}

	/**
	 * 转换MediaInfo数组成JsArray
	 * 
	 * @param ls
	 *            MediaInfo数组
	 * @return js Array
	 */
	private String convertJsArray(List<MediaInfo> ls) {
		StringBuilder sb = new StringBuilder();
		sb.append("{JsArray:[");
		int i = 0;
		for (MediaInfo one : ls) {
			// The counter makes sure commas appear only between elements, never before the first
			// one.
			if (i != 0)
				sb.append(",");
			sb.append("{name:\"" + escapeJsString(one.Name) + "\"");
			sb.append(",path:\"" + escapeJsString(addFilePrefix(one.Path)) + "\"");
			sb.append(",thumb_path:\"" + escapeJsString(addFilePrefix(one.ThumbPath)) + "\"");
			sb.append(",size:" + one.size + "}");
			i++;
		}
		sb.append("]}");
		return sb.toString();
	}

	/**
	 * Escapes only double quote, backslash, newline and carriage return, the characters that would
	 * break out of a double-quoted literal. Null input returns null.
	 */
	private static String escapeJsString(String src) {
		if (src == null)
			return null;
		StringBuilder out = new StringBuilder(src.length());
		for (int k = 0; k < src.length(); k++) {
			char c = src.charAt(k);
			switch (c) {
			case '"':
				out.append("\\\"");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * calcCountOfMedia writes these counts, and the receiver reads them immediately afterwards, so
	 * they reflect the latest finished scan.
	 */
	private int countImage = 0;
	private int countVideo = 0;
	private int countSound = 0;

	/**
	 * Runs three queries in a fixed order (video, image, sound), adds up each table's SIZE column,
	 * and returns one array entry per type in that same order.
	 */
	private String calcCountOfMedia() {
		ContentResolver resolver = view.activity.getContentResolver();

		// 统计视频的相关信息
		String[] prjs = new String[] { MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.SIZE };
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = resolver.query(uri, prjs, null, null, null);
		this.countVideo = cursor.getCount();
		long s_vid = 0;
		if (countVideo > 0) {
			// 先把Cursor移动到第一个位置
			cursor.moveToFirst();
			do {
				// 获取文件大小
				long ss = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Video.Media.SIZE));
				// Totals are kept in a long, so sums beyond the int range (about 2 GB) do not
				// wrap.
				s_vid += ss;
			} while (cursor.moveToNext());
		}
		cursor.close();

		// 统计图片的相关信息
		uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// The projection built from Video column names is reused here. DATA and SIZE are the
		// shared MediaStore.MediaColumns names, so the projection fits the image and audio tables
		// as well.
		cursor = resolver.query(uri, prjs, null, null, null);
		this.countImage = cursor.getCount();
		long s_img = 0;
		if (countImage > 0) {
			// 先把Cursor移动到第一个位置
			cursor.moveToFirst();
			do {
				// 获取文件大小
				long ss = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Images.Media.SIZE));
				s_img += ss;
			} while (cursor.moveToNext());
		}
		cursor.close();

		// 统计音乐的相关信息
		uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		cursor = resolver.query(uri, prjs, null, null, null);
		this.countSound = cursor.getCount();
		long s_snd = 0;
		if (countSound > 0) {
			// 先把Cursor移动到第一个位置
			cursor.moveToFirst();
			do {
				// 获取文件大小
				long ss = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Audio.Media.SIZE));
				s_snd += ss;
			} while (cursor.moveToNext());
		}
		cursor.close();

		// Example: 2 videos of 100 and 50 bytes give {media_type:"video",count:2,size:150} as the
		// first element.
		String s = "{media_type:\"video\",count:" + this.countVideo + ",size:"
				+ (s_vid) + "}";
		String s1 = ",{media_type:\"image\",count:" + this.countImage
				+ ",size:" + (s_img) + "}";
		String s2 = ",{media_type:\"sound\",count:" + this.countSound
				+ ",size:" + (s_snd) + "}";
		String result = "{JsArray:[" + s + s1 + s2 + "]}";

		return result;
	}

	/**
	 * 去除本地文件路径前缀 "file://"
	 * 
	 * @param src
	 *            带前缀的本地文件路径
	 * @return 去除前缀后的文件路径
	 */
	private static String removeFilePrefix(String src) {
		String ret = src;
		if (src.toLowerCase().startsWith("file://")) {
			ret = Uri.parse(src).getPath();
		}
		return ret;
	}

	/**
	 * 增加本地文件路径前缀 例如： E:\test\aa/a => file://E:\test\aa/a
	 * 
	 * @param src
	 *            文件路径
	 * @return 增加前缀后本地文件路径
	 */
	private static String addFilePrefix(String src) {
		String ret = src;
		if (!src.toLowerCase().startsWith("file://")) {
			ret = "file://" + src;
		}
		return ret;
	}

	class MediaInfo {
		/**
		 * The string fields default to "", so an entry that never gets a thumbnail still
		 * serializes with a value; size defaults to 0.
		 */
		public String Name = "";
		public String Path = "";
		public String ThumbPath = "";
		public long size;

		@Override
		public String toString() {
			return "MediaInfo [Name=" + Name + ", Path=" + Path
					+ ", ThumbPath=" + ThumbPath + ", size=" + size + "]";
		}

	}

	private ScanSdFilesReceiver scanReceiver;

	private class ScanSdFilesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter also delivers SCANNER_STARTED, which is ignored here; only the finished
			// action triggers counting and the message.
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				// calcCountOfMedia must run first because it updates countImage, countVideo and
				// countSound; sent earlier, the message would carry the previous scan's values.
				String detail = calcCountOfMedia();
				MessageManager.sendMessage(view, objectId, EventScanFinished,
						countImage, countVideo, countSound, detail);
			}
		}
	};

	@Override
	protected void finalize() throws Throwable {
		// The guards cover objects whose view or receiver was never set, for example when
		// scanMedias was never called. Any exception from unregistering is caught, so
		// super.finalize still runs.
		if (view != null && view.activity != null && scanReceiver != null) {
			try {
				view.activity.unregisterReceiver(scanReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.finalize();
	}

	/**
	 * The unit is chosen from the integer split, and the value is printed as a float. For example,
	 * 1572864 bytes gives kb 512 and mb 1, so the result is 1.5MB; 1536 bytes gives kb 1, so the
	 * result is 1.5kB.
	 */
	private String size2Text(long size) {
		long s = size;
		s = s / 1024;// KB
		int kb = (int) (s % 1024);
		s = s / 1024;// MB
		int mb = (int) (s % 1024);
		int gb = (int) (s / 1024);

		String str = "";
		Log.i("*****", size + "---->" + str);
		if (gb > 0) {
			str = 1.0f * size / 1024 / 1024 / 1024 + "GB";
		} else if (mb > 0) {
			str = 1.0f * size / 1024 / 1024 + "MB";
		} else if (str == "" || kb > 0) {
			str = 1.0f * size / 1024 + "kB";
		}
		return str;
	}
}
