/*
 * Plain mutable record for one notice: its text, ARGB colors, background alpha, timing, display
 * window, kind and position. XmlUtil fills one per data element and NoticesQueue stores them.
 * equals and hashCode use only id, type, title, content, detail, begin and end. Two notices that
 * differ only in colors, interval, duration, position or URL therefore count as the same, and
 * NoticesQueue.addNotice drops the second one.
 */
package com.talmefen.service.notifiction.utils;

import android.graphics.Color;

import java.util.Date;

/**
 * 通告数据结构
 */
public class NoticeItemInfo{
	
	public static final int NOTICE_MARQUEE = 3; //滚动广告
	public static final int NOTICE_SIMPLE  = 2; //插播简单的广告
	
	public String title = "";		//标题
	public String content = "";	//内容
	public String detail = "";  //详情
	
	public int bj_color = Color.rgb(0x63, 0x63, 0x63);	//背景色
	public int text_color = Color.rgb(0xff, 0xff, 0x00);//文字颜色
	
	/**
	 * -1 marks "not set" on a fresh object; XmlUtil stores 0 instead when the attribute is absent.
	 */
	public int interval = -1;//时间间隔
	public int duration = -1;//显示的时长
	
	public float bj_alpha = 0.8f;//背景的透明度【0~1】

	//通告的唯一id
	public int id;
	//点击触发的URL
	public String action_url = null;

	public Date begin;//通告开始显示的时间
	public Date end;//通告结束显示的时间
	
	public int type = 0;//通告的类型, 见NOTICE_MARQUEE/NOTICE_SIMPLE
	//播放的位置
	public int position;  
	
	/**
	 * Shared across all instances and bumped by each getDefNodify call, so those items get ids 0,
	 * 1, 2 and so on.
	 */
	static int count = 0;
	/**
	 * Always uses id 0 and leaves begin and end null, so two results compare equal and a queue
	 * keeps only one. Type 3 is NOTICE_MARQUEE.
	 */
	public static NoticeItemInfo getTestNodify(){
		NoticeItemInfo		nf = new NoticeItemInfo();
		nf.id = 0;
		nf.type = 3;
		nf.title = "Notice";
		nf.content = "欢迎使用TVA IPTV/OTT系统，通知通告系统采用不同的方式方法，会引起不同的性能对比，如果设备不具备比较高的性能，那么只能采用普通的方法，通过休眠来降低处理器利用率，但是也会造成滚动的效果不够流畅，这种情况是性能和效果的协调！";
		nf.detail = "Hello world!";
		nf.position = 3;
		return nf;
	}
	
	/**
	 * Each call yields a distinct id, so repeated default notices are not treated as duplicates.
	 */
	public static NoticeItemInfo getDefNodify(){
		NoticeItemInfo nf = new NoticeItemInfo();
		nf.id = count++;
		nf.type = 3;
		nf.title = "Notice";
		nf.content = "Hello!";
		nf.position = 3;
		return nf;
	}

	@Override
	public String toString() {
		return "NoticeItemInfo [title=" + title + ", content=" + content
				+ ", interval=" + interval + ", duration " + duration
				+ ", pos=" + position
				+ ", type=" + type 
				+ ", begin=" + begin + ", end=" + end
				+ "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Standard 31-multiplier combination over the same seven fields equals compares; a null
		// field contributes 0, so equal objects hash alike.
		int result = 1;
		result = prime * result + ((begin == null) ? 0 : begin.hashCode());
		result = prime * result + ((content == null) ? 0 : content.hashCode());
		result = prime * result + ((detail == null) ? 0 : detail.hashCode());
		result = prime * result + ((end == null) ? 0 : end.hashCode());
		result = prime * result + id;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NoticeItemInfo other = (NoticeItemInfo) obj;
		// Each reference field counts as equal when both are null or both are non-null and equal.
		if (begin == null) {
			if (other.begin != null)
				return false;
		} else if (!begin.equals(other.begin))
			return false;
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (!content.equals(other.content))
			return false;
		if (detail == null) {
			if (other.detail != null)
				return false;
		} else if (!detail.equals(other.detail))
			return false;
		if (end == null) {
			if (other.end != null)
				return false;
		} else if (!end.equals(other.end))
			return false;
		if (id != other.id)
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	
}
