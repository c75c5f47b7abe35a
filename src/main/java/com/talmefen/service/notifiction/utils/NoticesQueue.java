/*
 * FIFO of notices backed by a linked list, with each method locking that same list so calls from
 * different threads do not interleave. Items are added once by value, taken off the front, rotated
 * for repeated display, or pruned when the current time falls outside their window.
 */
package com.talmefen.service.notifiction.utils;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 数据片队列(双向列表)
 */
public class NoticesQueue {
	private LinkedList<NoticeItemInfo> ls = new LinkedList<NoticeItemInfo>();
	
	/**
	 * 添加一片，已存在相同的则忽略
	 */
	public void addNotice(NoticeItemInfo nii){
		synchronized (ls) {
			// Linear scan using NoticeItemInfo.equals, so insertion costs grow with queue length.
			for(NoticeItemInfo info : ls){
				if(info.equals(nii))
					return;
			}
		 ls.addLast(nii);
		}
	}
	
	/**
	 * 弹出队首
	 */
	public NoticeItemInfo popNotice(){
		synchronized (ls) {
			if(ls.size() == 0)
				return null;
			NoticeItemInfo nii = ls.getFirst();
			if(nii == null)
				return null;
			ls.removeFirst();
			return nii;
		}
	}
	
	/**
	 * 弹出队首元素，并放到最后
	 */
	public NoticeItemInfo peekNotice(){
		synchronized (ls) {
			if(ls.size() == 0)
				return null;
			NoticeItemInfo nii = ls.getFirst();
			if(nii == null)
				return null;
			ls.removeFirst();
			ls.addLast(nii);
			return nii;
		}
	}
	
	/**
	 * 时间过了之后清除相关数据
	 * @param now 系统时间戳
	 * @return 清除的个数
	 */
	public int clearNotices(long now){
		int count = 0;
		Date date = new Date(now);
		synchronized (ls) {
			Iterator<NoticeItemInfo> it = ls.iterator();
			while(it.hasNext()){
				NoticeItemInfo info = it.next();
				// Bounds are inclusive, so a notice is kept when now equals begin or end. Every
				// queued item needs non-null begin and end here.
				if(info.begin.after(date) || info.end.before(date)){
					it.remove();
					count++;
				}
			}
			return count;
		}
	}
	
	/**
	 * 获取个数
	 */
	public int getCount(){
		synchronized (ls) {
			return ls.size();
		}
	}
}
