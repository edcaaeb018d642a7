/*
 * Plays one pre-roll or post-roll ad at a time through an AdPlayer, using downloaded ad data from
 * Storage or a bundled resource. startAd opens the ad. Callers then drive drawFrame and nextFrame
 * while handleKey and handlePointer feed input, all under one lock. Each path that ends the ad
 * disposes the player and notifies the lock, which releases finishAd from its wait on another
 * thread. finishAd then reports stats for an ad that ran to its end and returns its forward URL.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class AdController { // shows pre-roll and post-roll ads and routes input to them while one is playing
 
	/**
	 * Set only when nextFrame sees the ad end by itself, so finishAd reports stats only in that
	 * case.
	 */
	private boolean reportPending;
	private AdPlayer adPlayer;
	private String clickUrl;
	private String adInfoRaw;
	
	/**
	 * Ticks still to hold before the player advances; startAd sets it to 5.
	 */
	private int framesRemaining;
	/**
	 * Snapshot of the stored start counter taken at construction; incrementStartCount updates
	 * Storage but not this field.
	 */
	private int startCount;
	/**
	 * Guards adPlayer and the fields around it; finishAd waits on it, and every path that drops
	 * the player calls notifyAll on it.
	 */
	private Object lock;
	
	public AdController() {
		lock = new Object();
		adPlayer = null;
		framesRemaining = -1;
		adInfoRaw = null;
		clickUrl = null;
		reportPending = false;
		Integer cnt = (Integer)Storage.get("ad.startCount");
		startCount = (cnt == null ? 0 : cnt.intValue());
	}
	
	/**
	 * Stores 1 when no counter exists yet; only instances built afterwards see the new value.
	 */
	public static void incrementStartCount() {
		Integer cnt = (Integer)Storage.get("ad.startCount");
		int n = cnt == null ? 1 : cnt.intValue() + 1;
		Storage.put("ad.startCount", new Integer(n), 0);
	}
	
	/**
	 * Index 1 selects the pre-roll resource and any other index selects the post-roll one; returns
	 * null if the resource is missing or a read fails.
	 */
	private static byte[] loadAdBinary(int resIndex) {
		InputStream in = null;
		String resName = (resIndex == 1) ? "preRoll.pma" : "postRoll.pma";
		byte[] result = null;
		try {
			in = AdController.class.getResourceAsStream("/" + resName);
			if(in == null) return null;
			
			// first pass only measures the resource length
			int total = 0;
			int chunkLen;
			byte[] tmp = new byte[1000]; // temp buffer for chunk reading
			while((chunkLen = in.read(tmp)) > 0) total += chunkLen;
			in.close();
			in = null;
			
			in = AdController.class.getResourceAsStream("/" + resName);
			DataInputStream dis = new DataInputStream(in);
			result = new byte[total];
			dis.readFully(result);
			return result;
		} catch(IOException e) {
		} finally {
			try {
				if(in != null) in.close();
			} catch(IOException e2) {}
		}
		return null;
	}
	
	/**
	 * Returns -1 when no ad is active, otherwise the low 24 bits of the current tag; after a paint
	 * failure disposes the player, the tag is still returned for this call.
	 */
	public final int drawFrame(Graphics g) {
		int result = -1;
		synchronized(lock) {
			if(adPlayer != null) {
				try {
					adPlayer.paintAd(g);
				} catch(Throwable t) {
					adPlayer.dispose();
					adPlayer = null;
					lock.notifyAll();
				}
				result = AdPlayer.currentTag() & 0xFFFFFF;
			}
		}
		return result;
	}
	
	public final void nextFrame() {
		synchronized(lock) {
			if(adPlayer == null) return;
			boolean alive = false;
			try {
				// hold the first frame for a few ticks before advancing
				if(framesRemaining > 0) {
					framesRemaining--;
					return;
				}
				// After the five held ticks, each call advances the player; false means the ad has
				// run out.
				alive = AdPlayer.tickFrame();
				if(!alive) {
					// ad finished – pick up the forward URL
					clickUrl = AdPlayer.forwardUrl;
					reportPending = true;
				}
			} catch(Throwable t) {
				// An exception ends the ad like a normal finish but leaves reportPending false, so
				// no stats are sent.
				alive = false;
			}
			if(!alive) {
				adPlayer.dispose();
				adPlayer = null;
				lock.notifyAll();
			}
		}
	}
	
	public final void handlePointer(int x, int y) {
		synchronized(lock) {
			if(adPlayer == null) return;
			try {
				// Taps are ignored unless the ad has a clickable area; resetting idleFrames marks
				// recent input.
				if(!AdPlayer.hasClickable) return;
				AdPlayer.idleFrames = 0;
				AdPlayer.onTap(x, y);
			} catch(Throwable t) {
				adPlayer.dispose();
				adPlayer = null;
				lock.notifyAll();
			}
		}
	}
	
	public final void handleKey(int keyCode, int dir) {
		synchronized(lock) {
			if(adPlayer == null) return;
			try {
				if(keyCode != 35) { // 35 = key '#' to dismiss
					if(AdPlayer.hasClickable) {
						AdPlayer.idleFrames = 0;
						// Direction 1 or 2 maps to 1, 5 or 6 maps to 0, and anything else maps to
						// 2; for example, dir 6 sends handleKey(0).
						switch(dir) {
							case 1: case 2:  AdPlayer.handleKey(1); break;
							case 5: case 6:  AdPlayer.handleKey(0); break;
							default:         AdPlayer.handleKey(2); break;
						}
					}
					// Non-dismiss keys return here and keep the ad open; when the ad isn't
					// clickable they are simply ignored.
					return;
				}
			} catch(Throwable t) {
			}
			// Reached by the dismiss key or by any exception while routing a key.
			adPlayer.dispose();
			adPlayer = null;
			lock.notifyAll();
		}
	}
	
	public final boolean isActive() {
		synchronized(lock) {
			return adPlayer != null;
		}
	}
	
	public final void startAd(int source, int width, int height) {
		synchronized(lock) {
			if(adPlayer != null) return; // one ad at a time
			// Cleared first so a start that fails below doesn't hand the previous ad's URL or
			// report to finishAd.
			reportPending = false;
			clickUrl = null;
			AdPlayer ad = null;
			String info = null;
			try {
				byte[] data = null;
				if(source < 0) {
					// A negative source picks a bundled resource directly, with empty info: -1
					// gives the pre-roll and any other negative value gives the post-roll.
					data = loadAdBinary(-source);
					info = "";
				} else {
					String etBinary, etInfo;
					// Source 1 reads the pre-roll slot; any other non-negative source reads the
					// post-roll slot.
					if(source == 1) {
						etBinary = "ad.preRollBinary";
						etInfo = "ad.preRollInfo";
					} else {
						etBinary = "ad.postRollBinary";
						etInfo = "ad.postRollInfo";
					}
					Object[] adMeta = (Object[]) Storage.get(etInfo);
					if(adMeta != null) {
						info = (String) adMeta[1];
						int showEvery = ((Integer) adMeta[6]).intValue();
						// Shown only on every showEvery-th start: with showEvery 3, counts 0, 3
						// and 6 show it, while 4 leaves data null and no ad runs; showEvery of 0
						// or below never shows it.
						if(showEvery > 0 && startCount % showEvery == 0) {
							data = (byte[]) Storage.get(etBinary);
						}
					} else { // nothing fetched for this slot: the bundled ad
						data = loadAdBinary(source);
						info = "";
					}
				}
				// Missing data or info means no ad: adPlayer stays null, so isActive is false and
				// finishAd returns at once.
				if(info == null || data == null) return;
				ad = AdPlayer.createFromBytes(data, width, height);
				// The first tick checks that the ad can play at all; a player that ends
				// immediately is disposed and never becomes active.
				if(!AdPlayer.tickFrame()) {
					ad.dispose();
					return;
				}
			} catch(Throwable t) {
				if(ad != null) ad.dispose();
				return;
			}
			adPlayer = ad;
			framesRemaining = 5;
			adInfoRaw = info;
		}
	}
	
	/**
	 * Blocks until the ad ends by any path, so it must run on a thread other than the one calling
	 * nextFrame or handleKey. Returns null unless the ad ran to its end and set a forward URL.
	 */
	public final String finishAd() {
		synchronized(lock) {
			while(adPlayer != null) {
				try { lock.wait(); } catch(InterruptedException e) {}
			}
		}
		if(reportPending) {
			AdService svc = AdService.getInstance();
			svc.recordStat(adInfoRaw, 3592);
			// A click is recorded only when a forward URL exists.
			if(clickUrl != null) svc.recordClick(adInfoRaw, clickUrl);
		}
		return clickUrl;
	}
}
