/*
 * Reports byte counters and transfer speeds from TrafficStats, either for this app's uid or, in
 * total mode, for the whole device. SpeedTester keeps the previous sample and time, and it turns
 * the change between samples into bytes per millisecond. init must run first so the uid is known.
 */
package com.prisavo.wae.jsobject.Net;

import android.net.TrafficStats;

import com.prisavo.wae.WaeAbstractJsObject;

public class NetSpeed  extends WaeAbstractJsObject {
	
	/**
	 * Static so the nested SpeedTester can read it; it stays 0 until init runs.
	 */
	static int myUid; 
	
	@Override
	protected void init() {
		myUid = android.os.Process.myUid(); 
	}
	
	public long  getDownloadBytes() {
		return TrafficStats.getUidRxBytes(myUid); 
	}
	
	public long  getUploadBytes() {
		return TrafficStats.getUidTxBytes(myUid); 
	}
	
	static boolean total_mode = false;
	public void setTotalMode(boolean totalmode) { total_mode = totalmode ; }
	
	public static class  SpeedTester {
		long bytes_download ; 
		long bytes_upload ; 
		long ms_last = -1L ; 
		
		/**
		 * The first call only records a baseline and sets both speeds to -1. Later calls update
		 * only once min_interval_ms has passed and otherwise leave the previous speeds in place.
		 */
		public void check(int min_interval_ms){
			long bdown , bup ; 
			if(ms_last == -1 ) {
				ms_last = System.currentTimeMillis(); 
				if(total_mode) {
					bytes_download = TrafficStats.getTotalRxBytes(); 
					bytes_upload = TrafficStats.getTotalTxBytes();
				} else {
					bytes_download = TrafficStats.getUidRxBytes(myUid); 
					bytes_upload = TrafficStats.getUidTxBytes(myUid);
				}
				speed_download=-1;
				speed_upload=-1;
			} else {
				long now = System.currentTimeMillis();
				long interval_ms = now - ms_last; 
				if(interval_ms>=min_interval_ms) {
					if(total_mode) {
						 bdown = TrafficStats.getTotalRxBytes(); 
						 bup = TrafficStats.getTotalTxBytes();
					} else {
						 bdown= TrafficStats.getUidRxBytes(myUid); 
						 bup= TrafficStats.getUidTxBytes(myUid);
					}
					// Gives bytes per millisecond truncated to one decimal: 12345 bytes over 1000
					// ms gives 123450 / 1000 = 123, then 12.3.
					speed_download = (bdown - bytes_download)*10 / interval_ms / 10f;
					speed_upload = (bup - bytes_upload)*10 / interval_ms / 10f;
					ms_last = now ; 
					bytes_download = bdown ; 
					bytes_upload = bup ; 
				}
			}
		}
		
		float speed_download ; 
		float speed_upload ; 
	}
	
	SpeedTester speedTester = new SpeedTester();
	/**
	 * Restarts measuring from a new baseline, so speeds read -1 until at least a second has
	 * passed.
	 */
	public void resetSpeed() { speedTester.ms_last=-1;  speedTester.check(1000);} 
	public void checkSpeed() { speedTester.check(1000); }
	public float getDownloadSpeed() {  speedTester.check(1000); return speedTester.speed_download ; }
	public float getUploadSpeed() {  speedTester.check(1000); return speedTester.speed_upload ; }
	
}
