/*
 * Carries one market app's metadata, filled field by field from its JSON, and passes it between
 * Android components as a Parcel. Instances sort so the most recently installed app comes first.
 */
package com.prisavo.wae.utils.Market;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 每一个Jsonstring对应一个app
 * json 对应此类
 *
 *
 */
public class AppInfo implements Comparable<AppInfo>, Parcelable{


	/**
	 * Reads fields in exactly the order writeToParcel writes them: thirteen strings, two longs,
	 * then the int. A change on either side must be mirrored on the other, or values shift into
	 * the wrong fields.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public AppInfo createFromParcel(Parcel source) {
			AppInfo info = new AppInfo();
			info.app_id = source.readString();
			info.ico = source.readString();
			info.lang = source.readString();
			info.platfrom = source.readString();
			info.isfree = source.readString();
			info.device = source.readString();
			info.apk_name = source.readString();
			info.model = source.readString();
			info.cnName = source.readString();
			info.tags = source.readString();
			info.version = source.readString();
			info.description = source.readString();
			info.cate_id = source.readString();
			info.updatetime = source.readLong();
			info.installtime = source.readLong();
			info.ver_code = source.readInt();
			return info;
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}

	};

	public String  app_id="";
    public String ico="";
	public String lang="";
	public String platfrom="";
	public String isfree="";
	public String device="";
	public String apk_name="";
	public String apk_size="";
	public String model="";
	public String cnName="";
	public String tags="";
	public String version="";
	public String description="";
	/**
	 * Unlike the other strings, the category id defaults to "0" rather than empty.
	 */
	public String cate_id="0";
	public long updatetime;
	public long installtime;
	public int ver_code;


	public AppInfo(){

	}

	/**
	 * Sets only name, package and icon; every other field keeps its default.
	 */
	public AppInfo(String cnName,String apk_name,String ico){
		this.ico=ico;
		this.apk_name=apk_name;
		this.cnName=cnName;
	}

	/**
	 * Sorts by installtime descending, newest first.
	 */
	@Override
	public int compareTo(AppInfo another) {
		// Arguments are swapped to get descending order: installtime 200 against 100 gives a
		// negative result, so the 200 item sorts first. Long.compare also avoids the overflow a
		// subtraction of longs could hit.
		return Long.compare(another.installtime, this.installtime);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the layout that CREATOR reads back.
		dest.writeString(app_id);
		dest.writeString(ico);
		dest.writeString(lang);
		dest.writeString(platfrom);
		dest.writeString(isfree);
		dest.writeString(device);
		dest.writeString(apk_name);
		dest.writeString(model);
		dest.writeString(cnName);
		dest.writeString(tags);
		dest.writeString(version);
		dest.writeString(description);
		dest.writeString(cate_id);
		dest.writeLong(updatetime);
		dest.writeLong(installtime);
		dest.writeInt(ver_code);
	}
}
