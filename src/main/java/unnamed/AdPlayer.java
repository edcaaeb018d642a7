/*
 * Plays a scene-based advert on a MIDP canvas. It reads a chunked, run-length packed package from
 * a bundled resource, from a byte array or from the record store, and decodes its scenes, sprites,
 * animations, conditions and actions into parallel static arrays. It then steps the scene about
 * ten times a second, while paint composites each sprite through crop, scale, rotate, halve and
 * alpha passes. Nearly all state is static and shared by the player thread, the paint callback and
 * the worker threads that run server requests: stateLock guards the state and progress read by
 * paint, and playLock guards playState and record writes. Per-advert counters live in record 1 and
 * are posted in reports; actions can change scene, forward to a URL, exit, or pick their next
 * action from a request's outcome. showScreen starts the player thread, and run loads, plays and
 * ends through releaseResources, writeState and finishRun.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdPlayer implements Runnable, CommandListener {

	/**
	 * Held for the whole of paint, so a swapState or setProgress call from another thread waits
	 * until the frame being drawn is finished.
	 */
	private static Object stateLock = new Object();
	/**
	 * Guards playState changes in showScreen, pause and finishRun, and stops fetchAndStore from
	 * writing advert records while those transitions run.
	 */
	private static Object playLock = new Object();
	/**
	 * When non-null, run plays these bytes instead of the bundled resource or the stored records,
	 * and reads them with a four-byte header skipped.
	 */
	public static byte[] advertData;
	/**
	 * Only reset to zero here, in start2; run stops for launch types other than 0 while it is
	 * non-zero and less than ten seconds old.
	 */
	private static long lastFailTime = 0L;
	/**
	 * The three values of state: idle makes paint draw nothing, busy draws the progress bar, done
	 * draws the scene.
	 */
	private static int state_idle = 0;
	private static int state_busy = 1;
	private static int state_done = 2;

	/**
	 * Holds one of the state_ constants; it is changed through swapState so the old value can be
	 * restored afterwards.
	 */
	private static int state;
	public static AdPlayer instance;
	/**
	 * Null when start2 gets flag bit 2, which is the byte-array path; size and key handlers then
	 * return at once.
	 */
	private static AdCanvas canvas;

	/**
	 * With launch type 1, start2 waits in one-second steps while the calling thread is listed
	 * here, then clears the list.
	 */
	private static Vector pendingThreads = new Vector();
	private static Vector timers = new Vector();
	private static Vector timerList = new Vector();

	// 0 = player thread, 1 = server request
	private int mode;
	/**
	 * Request kind, sent in the report's third byte: 0 downloads advert data, 1 reads key/value
	 * properties, and any other value only checks the reply status.
	 */
	private int kind;
	private int requestParam;
	/**
	 * Transport choice: 1 skips the socket attempt, 2 skips both HTTP attempts, and any other
	 * value allows all three.
	 */
	private int connMode;
	/**
	 * When true, fetchAndStore throttles the download and switches to the new advert at once,
	 * instead of after the current scene.
	 */
	private boolean stored;
	// 0 = pending, 1 = succeeded, 2 = failed
	private int result;
	/**
	 * Zero while no connection is open; otherwise it is the moment the remaining budget runs out,
	 * and waitForResult draws the bar from it.
	 */
	private long timeoutDeadline;
	private long startTime;
	/**
	 * A 45-second budget shared by all attempts of one request; setTiming(false) subtracts the
	 * time since the last connection began.
	 */
	private long timeLeft;

	/**
	 * 450 entries, so a cosine read at angle + 90 stays in range for every angle from 0 to 359.
	 */
	private static int[] sinCosTable;
	private static MIDlet midlet;
	/**
	 * 0 counts launch ticks and records failures, 1 counts sessions and destroys the MIDlet when
	 * it finishes, 2 plays preloaded bytes without touching the record store.
	 */
	private static byte launchType;
	// 0 = paused, 1 = running, 3 = stopped
	private static byte playState;
	private static boolean running;
	private static boolean exitRequested;
	private static boolean restart;
	private static boolean shown;
	private static boolean keyPending;
	private static int lastKey;
	private static boolean pointerPending;
	private static int pointerX;
	private static int pointerY;
	private static int canvasWidth;
	private static int canvasHeight;
	public static int screenWidth;
	public static int screenHeight;
	private static boolean initialized;
	/**
	 * Milliseconds that recent frames ran past 200 ms; paint skips one frame for each 200 ms owed
	 * and turns smoothing off while it is non-zero.
	 */
	private static int lagMillis;
	/**
	 * Fill width in pixels of the loading bar, 0 to 100, which fits inside the 103-pixel outline
	 * drawn by paint.
	 */
	private static int progress;

	/**
	 * Per-font tables indexed by font number; renderText copies one font's rows into the glyph
	 * fields when the font changes.
	 */
	private static int[][] fontChars;
	private static int[][] fontBearings;
	private static int[][] fontAdvances;
	private static int[][] fontAtlasX;
	private static int[][] fontWidths;
	private static int[] fontLineHeights;
	private static int[] fontImages;

	/**
	 * Action tables indexed by action number; thenActions and elseActions name the follow-up
	 * action after a server request.
	 */
	private static int[] actionTypes;
	private static int[] actionFlags;
	private static int[] actionCounterSlots;
	private static int[] actionScenes;
	private static int[] actionSceneA;
	private static int[] actionSceneB;
	private static String[] actionUrls;
	private static int[] actionParams;
	private static int[] thenActions;
	private static int[] elseActions;

	/**
	 * Animation tables indexed by animation number; the from and to values are read in frames and
	 * in units set by the animation type.
	 */
	private static int[] animTypes;
	private static int[] animNextStarts;
	private static int[] animStarts;
	private static int[] animDurations;
	private static int[] animFromX;
	private static int[] animFromY;
	private static int[] animToX;
	private static int[] animToY;
	private static int[] animModes;
	private static int[] animRepeats;
	private static int[] animLimits;
	private static int[] animInteractive;

	/**
	 * Sprite tables indexed by sprite id; updateScene and animations change spriteX and spriteY in
	 * place once the layout has been centred.
	 */
	private static int[] spriteTypes;
	private static int[] spriteX;
	private static int[] spriteY;
	private static int[] spriteWidths;
	private static int[] spriteHeights;
	private static int[][] spriteAnimations;
	private static int[] spriteActions;
	private static int[] spriteFlags;
	private static int[] spriteImages;
	private static String[] spriteTexts;
	private static int[] textAligns;
	private static int[] spriteFonts;
	private static int[] textColors;
	private static int[] spriteBgColors;
	private static String[] spriteKeys;
	private static int[] spriteBorderColors;

	/**
	 * Condition tables; kinds pick the measured value, operators the comparison, and condActions
	 * the action fired when the condition holds.
	 */
	private static int[] condKinds;
	private static int[] condOperators;
	private static int[] condValues;
	private static int[] condActions;

	private static int[] bgColors;
	private static int[] tagColors;
	private static int[][] sceneSprites;
	/**
	 * Per scene, the sprite ids that can be selected by key or tap, in focus order.
	 */
	private static int[][] sceneFocusables;
	/**
	 * Per scene, the condition indices that updateScene checks in order on every frame.
	 */
	private static int[][] sceneConditions;

	private static int formatVersion;
	/**
	 * Design size of the scene; updateScene centres content on the canvas, and paint clips to this
	 * area when centring leaves a margin.
	 */
	private static int layoutWidth;
	private static int layoutHeight;
	/**
	 * A value of -2 means the advert is not shown, or, where a scene is needed, startSceneAlt is
	 * used.
	 */
	private static int startScene;
	private static int startSceneAlt;
	/**
	 * Set by action type 2; it ends playback and makes finishRun destroy the MIDlet.
	 */
	private static boolean forwardFlag;
	public static String forwardUrl;
	private static DataInputStream inStream;
	private static DataOutputStream outStream;
	private static ByteArrayOutputStream outBuffer;
	private static int sceneIndex;
	/**
	 * Per visible slot, the ARGB pixels of the sprite rendered at its own size; paint reads them
	 * and never changes them.
	 */
	private static int[][] frames;
	/**
	 * Offset added to all coordinates to centre the layout; when positive it also marks the left
	 * or top edge of the clip area.
	 */
	private static int centerX;
	private static int centerY;
	private static int selectedIndex;
	private static int[] focusIds;
	private static int[] spriteIds;
	private static boolean[] enabled;
	private static int[] currentAnims;
	/**
	 * Per slot transform values, reset at scene start: crop origin and size, alpha as a percent,
	 * scale in 1/2048 steps where 2048 is the original size, and rotation in degrees.
	 */
	private static int[] offsetX;
	private static int[] offsetY;
	private static int[] spriteW;
	private static int[] spriteH;
	private static int[] alpha;
	private static int[] scale;
	private static int[] rotation;
	private static int[] alphaTable;
	/**
	 * Unpacked chunks of the last full loadData; for an advert package, chunk 1 is the scene data
	 * and other chunks are images and font atlases.
	 */
	private static byte[][] rawChunks;
	public static boolean hasClickable;
	/**
	 * Bit 1 makes any key or tap end playback; bit 2 means no canvas is created.
	 */
	private static int flags;
	private static boolean failed;
	// 0 = bundled advert, 1 = downloaded advert
	private static int adState;
	/**
	 * Statistics slot of the current advert: 0 to 2 while it plays and 3 to 5 during play of a
	 * downloaded advert; -1 before the first rotation.
	 */
	private static int adIndex;
	/**
	 * Launch counters; tickB -1 means counting has stopped, and resetTicks counts each time tickB
	 * steps from -1 back to 0.
	 */
	private static int tickA;
	private static int tickB;
	private static int resetTicks;
	private static int runCount;
	/**
	 * Taken from seedMix the first time it is needed and then kept in the saved state.
	 */
	private static long randomId;
	/**
	 * Mixed with object hash codes and clock values on each paint and frame; forced odd by the OR
	 * with 1 so the product never becomes zero.
	 */
	private static long seedMix;
	private static long sessionStart;
	private static long firstStart;
	private static int totalSeconds;
	private static int lastSeconds;
	private static int sessions;
	private static int freeSpace;
	/**
	 * Number of 1000-byte data records after state record 1; it caps the size of a downloaded
	 * advert at maxRecords * 1000 bytes.
	 */
	private static short maxRecords;
	/**
	 * lifeCount counts session entries dropped from the front once lifeStamps holds 50; the two
	 * arrays hold start seconds and session lengths.
	 */
	private static short lifeCount;
	private static int[] lifeStamps;
	private static int[] lifePoints;
	/**
	 * The failed flag as read from storage; when it was already set the state is not rewritten at
	 * the end of run.
	 */
	private static boolean storedFailed;
	private static byte dataVersion;
	/**
	 * Expiry time in milliseconds (0 or less means none), launch limit, and the period and phase
	 * that choose which ticks show an advert.
	 */
	private static long expiry;
	private static int maxLaunches;
	private static int period;
	private static int phase;
	private static long batchId;
	/**
	 * Number of adverts in the loaded package, one per chunk after the configuration chunk.
	 */
	private static int chunkCount;
	/**
	 * Six statistics slots each: 0 to 2 for bundled adverts and 3 to 5 for downloaded ones; a
	 * stamp of -1 marks an unused slot.
	 */
	private static int[] valueA;
	private static int[] valueB;
	private static int[] shownA;
	private static int[] shownB;
	private static int[] clicksA;
	private static int[] clicksB;
	private static int[][] hitsA;
	private static int[][] hitsB;
	private static long[] stamps;
	private static byte[][] blobs;
	private static long advertId;
	/**
	 * Set when a request stored new advert data while a scene was playing; run then switches to
	 * the downloaded advert after play ends.
	 */
	private static boolean reloadPending;
	private static boolean reportRms;
	/**
	 * Named text values filled by input sprites and property requests; expandTemplate resolves
	 * names that are not built in from this table.
	 */
	private static Hashtable properties;
	/**
	 * Scratch image used by the paint passes, stored row by row with bufWidth pixels per row.
	 */
	private static int bufWidth;
	private static int bufHeight;
	private static int[] pixels;
	/**
	 * Input to expandTemplate, which sets it back to null after each use, so it must be set again
	 * before every call.
	 */
	private static String urlTemplate;
	private static StringBuffer urlBuffer;
	private static int templateLen;
	private static boolean toggle;
	/**
	 * Sprite id that renderText works on; set by the caller before each call.
	 */
	private static int currentIndex;
	/**
	 * Font currently held in the glyph fields; -1 forces renderText to load the font again.
	 */
	private static int loadedIndex;
	private static int areaWidth;
	private static int[] glyphChars;
	private static int[] glyphBearings;
	private static int[] glyphAdvances;
	private static int[] glyphAtlasX;
	private static int[] glyphWidths;
	private static int lineHeight;
	private static Image atlas;
	private static String textTemp;
	private static int textLen;
	private static int[] charIdx;
	private static int[] xPos;
	private static int[] yPos;
	/**
	 * Per glyph, the atlas pixels cached as chars; rebuilt empty whenever the font changes.
	 */
	private static char[][] glyphCache;
	private static long dataId;
	private static byte[] lastChunk;
	/**
	 * Input to executeAction; request actions overwrite it with their then or else action before
	 * recursing.
	 */
	private static int actionIndex;
	private static boolean sceneChanged;
	private static int condIndex;
	private static int condValue;
	private static int condTarget;
	/**
	 * Holds the frame's start time and then its length, both truncated to int.
	 */
	private static int frameTime;
	private static TextBox editBox;
	/**
	 * Frames since the current scene began; zero makes updateScene build the scene's sprites.
	 */
	private static int frameNo;
	public static int idleFrames;
	private static boolean needsLayout;

	/**
	 * Player-thread instance; run with mode 0 plays adverts.
	 */
	public AdPlayer() {
		mode = 0;
	}

	/**
	 * Worker for one server request, run on its own thread; run sends the report and setResult
	 * passes the outcome to waitForResult.
	 */
	private AdPlayer(int kind, int requestParam, int connMode, boolean stored) {
		mode = 1;
		this.kind = kind;
		this.requestParam = requestParam;
		this.connMode = connMode;
		this.stored = stored;
		result = 0;
		timeoutDeadline = 0L;
		startTime = 0L;
		timeLeft = 45000L;
	}

	/**
	 * Resets shared playback state for a new launch and creates the single player instance. Launch
	 * type 1 cancels and forgets old timers, shows the canvas (which may start the player thread)
	 * and waits until the current thread is gone from pendingThreads; other launch types start
	 * with fresh vectors and a cleared fail time.
	 */
	private static AdPlayer start2(MIDlet dlet, byte launch, int newFlags) {
		lagMillis = 0;
		midlet = dlet;
		launchType = launch;
		flags = newFlags;
		advertData = null;
		playState = 3;
		state = state_idle;
		canvasWidth = -1;
		canvasHeight = -1;
		initialized = true;
		shown = false;
		instance = new AdPlayer();
		// Flag bit 2 runs without a canvas, so the caller must supply a size and drive frames
		// through tickFrame and paintAd.
		if ((newFlags & 2) != 0) {
			canvas = null;
		} else {
			canvas = new AdCanvas();
		}

		instance.applyFullscreen();
		if (launch == 1) {
			for (int t = 0; t < timers.size(); t++) {
				Timer timer = (Timer) timers.elementAt(t);

				try {
					timer.cancel();
				} catch (Throwable unused) {
				}
			}
			timers.removeAllElements();
			timerList.removeAllElements();

			instance.showScreen();

			while (pendingThreads.contains(Thread.currentThread())) {
				waitMillis(1000, false);
			}
			pendingThreads.removeAllElements();
		} else {
			lastFailTime = 0L;
			pendingThreads = new Vector();
			timers = new Vector();
			timerList = new Vector();
		}

		return instance;
	}

	/**
	 * Picks the first statistics slot to report: 3 for a downloaded advert, or when RMS reporting
	 * is on and slot 3 holds a stamp; otherwise 0.
	 */
	private static int recordOffset() {
		return (adState == 1 || reportRms && stamps[3] >= 0L) ? 3 : 0;
	}

	// Packs the visit statistics into a short redirect URL when the forward URL matches the template.
	private static String encodeUrl(String template, String fallback, boolean encode) {
		boolean matched = false;
		byte[] bytes = null;
		Vector extras = new Vector();
		DataOutputStream dataOut = null;

		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(bytesOut);
			// Header: encode flag, 40 bits of the package id (a high byte and a low int), then the
			// numeric random id. An empty or non-numeric property throws here, and the catch
			// leaves matched false so fallback is returned.
			dataOut.writeByte(encode ? 1 : 0);

			long packageId = Long.parseLong(getSysProperty(9));
			dataOut.writeByte((int) (packageId >> 32));
			dataOut.writeInt((int) packageId);
			dataOut.writeLong(Long.parseLong(getSysProperty(2)));

			int sceneStart = recordOffset();
			int sceneEnd = sceneStart + 3;
			// Drops trailing slots whose stamp is negative, which resetCounters uses to mark
			// unused slots.
			while (sceneEnd > sceneStart && stamps[sceneEnd - 1] < 0L) {
				sceneEnd--;
			}

			// Writes bits 24 to 39 of the first stamp as a base, then each stamp as a 24-bit delta
			// from the one before. Example: a first stamp of 0x0105000010 writes base 0x0105 and
			// delta 0x000010.
			long lastStamp = stamps[sceneStart] & 0xffff000000L;
			dataOut.writeShort((short) (lastStamp >> 24));
			dataOut.writeByte((byte) (sceneEnd - sceneStart));

			int idx = sceneStart;
			while (idx < sceneEnd) {
				long delta = stamps[idx] - lastStamp;
				dataOut.writeByte((int) (delta >> 16));
				dataOut.writeShort((int) delta);
				lastStamp = stamps[idx];
				// writeByte keeps only the low 8 bits, so counters above 255 wrap in this packed
				// form.
				dataOut.writeByte(shownA[idx]);
				dataOut.writeByte(shownB[idx]);
				dataOut.writeByte(clicksA[idx]);
				dataOut.writeByte(clicksB[idx]);
				idx++;
			}

			// Walks template and fallback together: each literal part must match, and each
			// three-character placeholder such as [x] takes the fallback's value up to the next
			// '&'.
			int fallbackPos = 0;
			int templatePos = 0;
			while (true) {
				int bracket;
				// No placeholder left: the match holds only if the rest of both strings is equal.
				if ((bracket = template.indexOf('[', templatePos)) < 0) {
					matched = template.substring(templatePos).equals(fallback.substring(fallbackPos));
				} else if (fallback.substring(fallbackPos).startsWith(template.substring(templatePos, bracket))) {
					int valueStart = fallbackPos + (bracket - templatePos);
					templatePos = bracket + 3;
					int valueEnd;
					String valueText = (valueEnd = fallback.indexOf('&', valueStart)) < 0 ?
							fallback.substring(valueStart) : fallback.substring(valueStart, valueEnd);

					char typeChar = template.charAt(templatePos - 2);
					int valueLen = valueText.length();
					dataOut.writeByte(valueLen);

					// Type x values are packed as hex bytes, with a leading zero added when the
					// length is odd. Example: abc becomes 0abc, giving bytes 0x0a and 0xbc after a
					// length byte of 3.
					if (typeChar == 'x') {
						if (valueLen % 2 != 0) {
							valueText = new StringBuffer().append("0").append(valueText).toString();
						}

						for (int c = 0; c < valueText.length(); c += 2) {
							dataOut.writeByte(Integer.parseInt(valueText.substring(c, c + 2), 16));
						}
					} else {
						extras.addElement(valueText);
					}

					// Uses the length before padding, so the position lands on the character after
					// the value in fallback.
					fallbackPos = valueStart + valueLen;
					continue;
				}

				bytes = bytesOut.toByteArray();
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (Throwable unused) {
				}
			}
		}

		if (matched) {
			// A match replaces the URL with a short path on the host, followed by the packed bytes
			// and the raw values.
			urlTemplate = "http://~sys:hostId~/r/";
			StringBuffer buffer = new StringBuffer(expandTemplate(false));

			int acc = 0;
			int accBits = 0;
			// Emits 6 bits at a time, low bits first, from the 64-character alphabet. Example: the
			// byte 0x41 gives 0x41 & 63 = 1, which is B, then leaves 1 in 2 bits, which is flushed
			// as another B.
			for (int b = 0; b < bytes.length; b++) {
				acc |= (bytes[b] & 0xff) << accBits;
				accBits += 8;
				while (accBits >= 6) {
					String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz._";
					buffer.append(alphabet.charAt(acc & 63));
					acc >>= 6;
					accBits -= 6;
				}
			}

			if (accBits > 0) {
				String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz._";
				buffer.append(alphabet.charAt(acc & 63));
			}

			buffer.append('-');

			for (int e = 0; e < extras.size(); e++) {
				buffer.append(extras.elementAt(e));
			}

			// The short form is used only if it is under 128 characters; otherwise the original
			// URL is returned.
			if (buffer.length() < 128) {
				fallback = buffer.toString();
			}
		}

		return fallback;
	}

	/**
	 * Turns on full-screen mode only while the largest size seen so far fits within screenWidth
	 * and screenHeight.
	 */
	private void applyFullscreen() {
		AdCanvas target;

		if ((target = canvas) == null) {
			return;
		}

		if (canvasWidth <= screenWidth && canvasHeight <= screenHeight) {
			target.setFullScreenMode(true);
			updateSize();
		}
	}

	private void updateSize() {
		AdCanvas target;

		if ((target = canvas) == null) {
			return;
		}

		growSize(target.getWidth(), target.getHeight());
	}

	/**
	 * Sizes only grow: each field keeps the largest value seen since start2 set it to -1.
	 */
	private static void growSize(int newWidth, int newHeight) {
		AdCanvas target;
		if ((target = canvas) == null) {
			return;
		}

		if (newWidth > canvasWidth) {
			canvasWidth = newWidth;
		}
		if (newHeight > canvasHeight) {
			canvasHeight = newHeight;
		}
	}

	public final void showNotify() {
		applyFullscreen();
	}

	public final void sizeChanged(int width, int height) {
		growSize(width, height);
	}

	/**
	 * Stores the game action; playScene reads it at most once per frame and clears it.
	 */
	public static void keyPressed(int keyCode) {
		AdCanvas target;
		if ((target = canvas) == null) {
			return;
		}

		lastKey = target.getGameAction(keyCode);
		keyPending = true;
	}

	public static void pointerPressed(int px, int py) {
		pointerX = px;
		pointerY = py;
		pointerPending = true;
	}

	/**
	 * Tracks canvas visibility: when the canvas hides, playback pauses, and when it shows again
	 * showScreen sets playState back to 1. While playState stays 0 it polls every 100 ms, so the
	 * player thread blocks as long as the canvas is hidden.
	 */
	private static void pollShown() {
		for (;;) {
			boolean nowShown;
			if ((nowShown = canvas.isShown()) != shown) {
				if (shown) {
					pause();
				} else {
					instance.showScreen();
				}
				shown = nowShown;
			}

			if (playState != 0) {
				break;
			}

			waitMillis(100, false);
		}
	}

	/**
	 * Sleeps in slices of at most 100 ms, so with poll set the visibility check runs between
	 * slices and a stopped run ends the wait early. Example: 250 ms sleeps 100, 100 and 50.
	 */
	private static void waitMillis(int millis, boolean poll) {
		while (millis > 0) {
			if (poll) {
				pollShown();
				if (!running) {
					break;
				}
			}

			int slice = millis;
			if (millis > 100) {
				slice = 100;
			}

			try {
				Thread.sleep(slice);
			} catch (InterruptedException ex) {
			}

			millis -= slice;
		}
	}

	/**
	 * Returns the old state so that runRequest can restore it after its busy period.
	 */
	private static int swapState(int newState) {
		int oldState;
		synchronized (stateLock) {
			oldState = state;
			state = newState;
		}

		return oldState;
	}

	private static void setProgress(int newProgress) {
		synchronized (stateLock) {
			progress = newProgress;
		}
	}

	/**
	 * Keeps the w by h window at (x, y) and leaves every other pixel 0, which is fully
	 * transparent; the buffer keeps its size.
	 */
	private static void cropBuffer(int x, int y, int w, int h) {
		int[] source = pixels;
		int[] cropped = new int[source.length];
		int pos = x + y * bufWidth;
		int skip = bufWidth - w;

		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				cropped[pos] = source[pos];
				pos++;
			}
			pos += skip;
		}

		pixels = cropped;
	}

	/**
	 * Nearest-neighbour scale where factor is the source step per output pixel in 1/2048 units:
	 * 2048 keeps the size, 4096 halves it and 1024 doubles it. Example: width 100 with factor 1024
	 * gives width 200, each output column moving half a source pixel.
	 */
	private static void scaleBuffer(int factor) {
		int newWidth = 2048 * bufWidth / factor;
		int newHeight = 2048 * bufHeight / factor;
		int[] source = pixels;
		int[] scaled = new int[newWidth + newHeight * newWidth];

		int srcY = 0;
		int outPos = 0;

		for (int row = 0; row < newHeight; row++) {
			// Row start in source units, taken from the whole source row srcY / 2048.
			int srcRow = 2048 * bufWidth * (srcY / 2048);

			for (int col = 0; col < newWidth; col++) {
				scaled[outPos] = source[srcRow / 2048];
				outPos++;
				srcRow += factor;
			}

			srcY += factor;
		}

		pixels = scaled;
		bufWidth = newWidth;
		bufHeight = newHeight;
	}

	/**
	 * Rotates by angle degrees with the sine and cosine in 1/2048 units. It first finds the
	 * bounding box of the four rotated corners, then maps each output pixel back into the source
	 * with rounding (+1024); output pixels that fall outside the source stay 0, which is
	 * transparent.
	 */
	private static void rotateBuffer(int angle) {
		int sinV = sinCosTable[angle];
		int cosV = sinCosTable[angle + 90];

		int halfW = bufWidth / 2;
		int halfH = bufHeight / 2;

		int minX = 999999;
		int maxX = -999999;
		int minY = 999999;
		int maxY = -999999;

		int cx0 = 0;
		int cy0 = 0;

		// The corners are visited as (0,0), (w,0), (w,h) and (0,h), because cx0 and cy0 carry over
		// between steps.
		for (int corner = 0; corner < 4; corner++) {
			switch (corner) {
			case 1:
				cx0 = bufWidth;
				break;
			case 2:
				cy0 = bufHeight;
				break;
			default:
				cx0 = 0;
				break;
			}

			int rx = 2048 * halfW + (cx0 - halfW) * cosV - (cy0 - halfH) * sinV;
			int ry = 2048 * halfH + (cy0 - halfH) * cosV + (cx0 - halfW) * sinV;

			if (rx > maxX) {
				maxX = rx;
			}
			if (rx < minX) {
				minX = rx;
			}

			if (ry > maxY) {
				maxY = ry;
			}
			if (ry < minY) {
				minY = ry;
			}
		}

		// Adds 8 pixels of margin to the box size.
		int newWidth = (maxX - minX) / 2048 + 8;
		int newHeight = (maxY - minY) / 2048 + 8;
		int newHalfW = newWidth / 2;
		int newHalfH = newHeight / 2;

		int[] source = pixels;
		int[] rotated = new int[newWidth * newHeight + newWidth];

		int outPos = 0;

		for (int row = 0; row < newHeight; row++) {
			// Source position of the row's first pixel; each output column then steps by (cos,
			// -sin).
			int sx = 2048 * halfW + (0 - newHalfW) * cosV + (row - newHalfH) * sinV;
			int sy = 2048 * halfH + (row - newHalfH) * cosV - (0 - newHalfW) * sinV;

			for (int col = 0; col < newWidth; col++) {
				int px = (sx + 1024) / 2048;
				int py = (sy + 1024) / 2048;

				if (!(px < 0 || px >= bufWidth || py < 0 || py >= bufHeight)) {
					rotated[outPos] = source[px + py * bufWidth];
				}
				outPos++;
				sx += cosV;
				sy -= sinV;
			}
		}

		pixels = rotated;
		bufWidth = newWidth;
		bufHeight = newHeight;
	}

	/**
	 * Averages each 2x2 block into one pixel. Every channel is halved before adding (>> 1 &
	 * 0x7f7f7f7f), so no sum carries into the next byte. A pixel whose halved value is below
	 * 0x01000000 (alpha 0 or 1) takes its neighbour's value, so transparent pixels do not darken
	 * edges.
	 */
	private static void halveBuffer() {
		int newWidth = bufWidth / 2;
		int newHeight = bufHeight / 2;
		int[] source = pixels;
		int[] halved = new int[newWidth * newHeight + newWidth];
		int rowWidth = bufWidth;
		int outPos = 0;

		for (int row = 0; row < newHeight; row++) {
			int srcPos = row * 2 * rowWidth;

			for (int col = 0; col < newWidth; col++) {
				int a0 = source[srcPos] >> 1 & 0x7f7f7f7f;
				int a1 = source[srcPos + 1] >> 1 & 0x7f7f7f7f;

				if (a0 < 16777216) {
					a0 = a1;
				}
				if (a1 < 16777216) {
					a1 = a0;
				}
				a0 = a0 + a1;

				int b0 = source[srcPos + rowWidth] >> 1 & 0x7f7f7f7f;
				int b1 = source[srcPos + rowWidth + 1] >> 1 & 0x7f7f7f7f;

				if (b0 < 16777216) {
					b1 = b0;
				}
				if (b1 < 16777216) {
					b0 = b1;
				}
				b0 = b0 + b1;

				int t0 = a0 >> 1 & 0x7f7f7f7f;
				int t1 = b0 >> 1 & 0x7f7f7f7f;

				if (t0 < 16777216) {
					t0 = t1;
				}
				if (t1 < 16777216) {
					t1 = t0;
				}

				int merged;
				// A negative merged value at or above -0x10000000 has an alpha byte of 0xF0 or
				// more, and is made fully opaque.
				if ((merged = t0 + t1) < 0 && merged >= -268435456) {
					merged |= 0xff000000;
				}

				halved[outPos] = merged;
				outPos++;
				srcPos += 2;
			}
		}

		pixels = halved;
		bufWidth = newWidth;
		bufHeight = newHeight;
	}

	public static int currentTag() {
		return tagColors[sceneIndex];
	}

	/**
	 * Draws one frame under stateLock. The first call builds the sine table and alpha table; later
	 * calls draw nothing when idle or stopped, a progress bar when busy, and otherwise the
	 * background and every enabled, non-zero-scale sprite. Any failure stops playback.
	 */
	public final void paint(Graphics graphics) {
		synchronized (stateLock) {
			try {
				// Mixes seedMix with a fresh hash code and the clock; the OR with 1 keeps the
				// factor odd.
				seedMix *= new Object().hashCode() * System.currentTimeMillis() | 1L;
				if (initialized) {
					// Quarter-wave sine table in 1/2048 units, mirrored so that index + 90 gives the cosine.
					sinCosTable = new int[450];
					// Each three-hex-digit group fills five places by symmetry: sin(180 - a) = sin
					// a, sin(180 + a) = sin(360 - a) = -sin a, and 360 + a repeats the first
					// quarter so index + 90 reaches 449.
					for (int angle = 0; angle < 90; angle++) {
						int parsed = Integer.parseInt("00002304706b08e0b20d60f911d1401631861a91cc1ef21223425627829a2bc2dd2ff3203403613813a13c13e03ff41e43d45b4794964b34d04ec50852453f55a57458e5a85c15d95f160962063764d66367868d6a16b56c86db6ed6ff71072073074074e75d76a77778479079b7a67b07ba7c37cb7d37da7e07e67ec7f07f47f87fb7fd7fe7ff".substring(angle * 3, angle * 3 + 3), 16);
						sinCosTable[angle] = parsed;
						sinCosTable[360 + angle] = parsed;
						sinCosTable[179 - angle] = parsed;
						sinCosTable[180 + angle] = -parsed;
						sinCosTable[359 - angle] = -parsed;
					}
					alphaTable = new int[256];
					applyFullscreen();
					initialized = false;
				}

				updateSize();

				// Returns without clearing, so the screen keeps whatever was last drawn.
				if (state == state_idle || !running) {
					return;
				}

				graphics.setClip(0, 0, canvasWidth, canvasHeight);

				if (state == state_busy) {
					graphics.setColor(0xffffff);
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
					int barX = (canvasWidth - 103) / 2;
					int barY = (canvasHeight - 9) / 2;
					graphics.setColor(0);
					graphics.drawRect(barX, barY, 103, 9);
					graphics.fillRect(barX + 2, barY + 2, progress, 6);
					return;
				}

				// Pays off 200 ms of lag per skipped frame. Example: 450 skips, 250 skips, 50
				// draws.
				if (lagMillis > 200) {
					lagMillis -= 200;
					return;
				}

				graphics.setColor(bgColors[sceneIndex]);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);

				long frameStart = System.currentTimeMillis();

				for (int s = 0; s < spriteIds.length; s++) {
					if (enabled[s] && scale[s] != 0) {
						int spriteId = spriteIds[s];
						// Smoothing: render at double size and halve, only while not lagging.
						boolean smooth = lagMillis == 0;

						if ((spriteFlags[spriteId] & 1) == 0) {
							smooth = false;
						}

						// pixels starts as the slot's cached frame; each pass builds a new array,
						// so frames[s] is left unchanged for the next frame.
						bufWidth = spriteWidths[spriteId];
						bufHeight = spriteHeights[spriteId];
						pixels = frames[s];
						int sx = offsetX[s];
						int sy = offsetY[s];
						int sw = spriteW[s];
						int sh = spriteH[s];

						if (sx != 0 || sy != 0 || sw != bufWidth || sh != bufHeight) {
							cropBuffer(sx, sy, sw, sh);
						}

						int sc = scale[s];
						int origW;

						// Smoothing halves the scale factor, which renders at twice the size, then
						// halveBuffer brings it back with averaged edges. Example: 2048 becomes
						// 1024, doubling the sprite before it is halved.
						if (smooth) {
							sc /= 2;
						}

						// Size after cropping but before scaling and rotation, used below to keep
						// the result centred on the sprite's box.
						origW = bufWidth;
						int origH = bufHeight;

						if (sc != 2048) {
							scaleBuffer(sc);
						}

						int rot;

						if ((rot = rotation[s] % 360) != 0) {
							rotateBuffer(rot);
						}

						if (smooth) {
							halveBuffer();
						}

						int alphaValue;
						// Scales each pixel's own alpha by the percentage through a 256-entry
						// table. Example: 50 percent turns alpha 200 into 100.
						if ((alphaValue = alpha[s]) != 100) {
							int[] lut = alphaTable;

							for (int k = 0; k < 256; k++) {
								lut[k] = (alphaValue * k / 100) << 24;
							}

							int[] src;
							int count = (src = pixels).length;
							int[] blended = new int[count];

							while (--count >= 0) {
								int px = src[count];
								blended[count] = (lut[px >> 24 & 0xff]) | (0xffffff & px);
							}

							pixels = blended;
						}

						// Centres the transformed image on the original box. Example: origW 40
						// grown to 60 moves drawX 10 pixels left.
						int drawX = spriteX[spriteId] + (origW - bufWidth) / 2;
						int drawY = spriteY[spriteId] + (origH - bufHeight) / 2;

						int scaledW = bufWidth;
						int skipPixels = 0;
						int diff;
						int clipLeft;
						int clipShift;

						// Clips to the layout area when centring left a margin, and otherwise to
						// the canvas. skipPixels moves drawRGB's start point, while scanlength
						// stays the full row width scaledW.
						if ((clipShift = (clipLeft = centerX > 0 ? centerX : 0) - drawX) > 0) {
							bufWidth -= clipShift;
							skipPixels = (0 + clipShift);
							drawX = clipLeft;
						}

						if (bufWidth > 0) {
							int clipRight = (centerX > 0 ? layoutWidth + centerX : canvasWidth);

							if ((diff = drawX + bufWidth - clipRight) > 0) {
								bufWidth -= diff;
							}
						}

						int clipTop;
						int clipShiftY;

						if ((clipShiftY = (clipTop = centerY > 0 ? centerY : 0) - drawY) > 0) {
							bufHeight -= clipShiftY;
							skipPixels += clipShiftY * scaledW;
							drawY = clipTop;
						}

						if (bufHeight > 0) {
							int clipBottom = centerY > 0 ? layoutHeight + centerY : canvasHeight;

							if ((diff = drawY + bufHeight - clipBottom) > 0) {
								bufHeight -= diff;
							}
						}

						if (bufWidth > 0 && bufHeight > 0) {
							int bgColor;
							if ((bgColor = spriteBgColors[spriteId]) >= 0) {
								graphics.setColor(bgColor);
								graphics.fillRect(drawX, drawY, bufWidth, bufHeight);
							}

							graphics.drawRGB(pixels, skipPixels, scaledW, drawX, drawY, bufWidth, bufHeight, true);
						}

						pixels = null;
						int borderColor;

						// The selected focus sprite gets the scene's tag colour as its border;
						// other sprites use their own border colour, and a negative colour draws
						// no border.
						if (hasClickable && spriteId == focusIds[selectedIndex]) {
							borderColor = tagColors[sceneIndex];
						} else {
							borderColor = spriteBorderColors[spriteId];
						}

						if (borderColor >= 0) {
							graphics.setColor(borderColor);
							graphics.drawRect(drawX - 2, drawY - 2, bufWidth + 3, bufHeight + 3);
						}
					}
				}

				long elapsed;

				// Time over 200 ms is added to the lag that later frames pay off.
				if ((elapsed = System.currentTimeMillis() - frameStart) > 200L) {
					lagMillis = (int) ((long) lagMillis + (elapsed - 200L));
				}
			} catch (Throwable e) {
				pixels = null;

				// Only launch type 0 records the failure, which stops later runs through the while
				// (!failed) loop in run.
				if (launchType == 0) {
					failed = true;
				}
				running = false;
				e.printStackTrace();
			}
			return;
		}
	}

	/**
	 * Writes a 16-bit count, then the values from last to first in 1, 2 or 4 bytes; a negative
	 * count means the whole array. readIntArray also fills from the end, so the order is kept.
	 */
	private static void writeIntArray(DataOutputStream out, int[] values0, int kindCode, int offset, int count)
			throws IOException {
		if (count < 0) {
			count = values0.length;
		}

		out.writeShort(count);

		while (--count >= 0) {
			switch (kindCode) {
			case 1:
				out.writeByte(values0[offset + count]);
				break;
			case 2:
				out.writeShort(values0[offset + count]);
				break;
			default:
				out.writeInt(values0[offset + count]);
				break;
			}
		}
	}

	private static void writeIntArrays(DataOutputStream out, int[][] arrays, int kindCode, int offset, int count)
			throws IOException {
		if (count < 0) {
			count = arrays.length;
		}
		out.writeShort(count);

		while (--count >= 0) {
			int[] item = arrays[offset + count];
			writeIntArray(out, item, kindCode, 0, item.length);
		}
	}

	// A negative kind code reads unsigned values of that byte width.
	private static int[] readIntArray(int kindCode) throws IOException {
		int readCount;
		int[] result0 = new int[readCount = inStream.readShort()];
		int mask = -1;
		if (kindCode < 0) {
			// Example: kind -1 gives mask -1 >>> 24 = 0xFF, so the byte -1 reads as 255; kind -2
			// gives 0xFFFF.
			mask = -1 >>> (4 + kindCode) * 8;
			kindCode = -kindCode;
		}

		while (--readCount >= 0) {
			result0[readCount] = (kindCode == 1 ? (int) inStream.readByte()
					: (kindCode == 2 ? (int) inStream.readShort() : inStream.readInt())) & mask;
		}

		return result0;
	}

	private static int[][] readIntMatrix(int kindCode) throws IOException {
		int readCount;
		int[][] result0 = new int[readCount = inStream.readShort()][];

		while (--readCount >= 0) {
			result0[readCount] = readIntArray(kindCode);
		}

		return result0;
	}

	private static String[] readStringArray() throws IOException {
		int readCount;
		String[] result0 = new String[readCount = inStream.readShort()];

		while (--readCount >= 0) {
			result0[readCount] = inStream.readUTF();
		}

		return result0;
	}

	/**
	 * Maps an index to a built-in value: 0 to 2 come from state, 3 to 10 from JAD properties, and
	 * any higher index gives the host, with a default host when that property is absent. A missing
	 * value becomes the empty string.
	 */
	private static String getSysProperty(int index) {
		String value;
		switch (index) {
		case 0:
			value = Long.toString(advertId);
			break;
		case 1:
			value = Long.toString(batchId);
			break;
		case 2:
			// The random id is fixed from seedMix on first use and then kept in the saved state.
			if (randomId == 0L) {
				randomId = seedMix;
			}

			value = Long.toString(randomId << 16 | (long) resetTicks);
			break;
		case 3:
			// This property names another JAD property, whose value is returned.
			if ((value = midlet.getAppProperty("Yadget-Custom")) != null) {
				value = midlet.getAppProperty(value);
			}
			break;
		case 4:
			value = midlet.getAppProperty("Yadget-Download");
			break;
		case 5:
			value = midlet.getAppProperty("Yadget-Instance");
			break;
		case 6:
			value = midlet.getAppProperty("Yadget-JAR");
			break;
		case 7:
			value = midlet.getAppProperty("Yadget-Application");
			break;
		case 8:
			value = midlet.getAppProperty("Yadget-Batch");
			break;
		case 9:
			value = midlet.getAppProperty("Yadget-Package");
			break;
		case 10:
			value = midlet.getAppProperty("Yadget-Owner");
			break;
		default:
			if ((value = midlet.getAppProperty("Yadget-Host")) == null) {
				value = "ws.adhost.example";
			}
			break;
		}

		if (value != null) {
			return value;
		}

		return "";
	}

	// Replaces every ~name~ segment of urlTemplate with its value, optionally URL-encoded.
	private static String expandTemplate(boolean encode) {
		// Without a MIDlet, which is the byte-array path, the template is returned unexpanded.
		if (midlet == null) {
			String pending = urlTemplate;
			urlTemplate = null;

			return pending;
		}

		templateLen = urlTemplate.length();
		toggle = false;
		urlBuffer = new StringBuffer();
		int pos = 0;

		// Each '~' flips between literal and name segments, starting with a literal. Example:
		// a~sys:batchId~b gives a, the batch id, then b; an empty segment between two tildes still
		// flips the toggle.
		while (pos < templateLen) {
			int tilde;
			if ((tilde = urlTemplate.indexOf('~', pos)) < 0) {
				tilde = templateLen;
			}

			if (tilde > pos) {
				String segment = urlTemplate.substring(pos, tilde);

				if (toggle) {
					String resolved;
					if (segment.startsWith("jad:")) {
						resolved = midlet.getAppProperty(segment.substring(4));
					} else if (segment.equals("sys:advertId")) {
						resolved = getSysProperty(0);
					} else if (segment.equals("sys:batchId")) {
						resolved = getSysProperty(1);
					} else if (segment.equals("sys:randomId")) {
						resolved = getSysProperty(2);
					} else if (segment.equals("sys:customId")) {
						resolved = getSysProperty(3);
					} else if (segment.equals("sys:downloadId")) {
						resolved = getSysProperty(4);
					} else if (segment.equals("sys:instanceId")) {
						resolved = getSysProperty(5);
					} else if (segment.equals("sys:jarId")) {
						resolved = getSysProperty(6);
					} else if (segment.equals("sys:applicationId")) {
						resolved = getSysProperty(7);
					} else if (segment.equals("sys:originalBatchId")) {
						resolved = getSysProperty(8);
					} else if (segment.equals("sys:packageId")) {
						resolved = getSysProperty(9);
					} else if (segment.equals("sys:ownerId")) {
						resolved = getSysProperty(10);
					} else if (segment.equals("sys:hostId")) {
						resolved = getSysProperty(11);
					} else {
						resolved = (String) properties.get(segment);
					}

					if (resolved == null) {
						resolved = "-";
					}

					for (int c = 0; c < resolved.length(); c++) {
						char ch = resolved.charAt(c);
						// Encodes a character outside the kept set as % followed by two hex digits
						// of its low 8 bits, taken from the string's first 16 characters, which
						// are 0 to F. Example: a space becomes %20.
						if (encode
								&& "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()\""
										.indexOf(ch) < 0) {
							urlBuffer.append('%');

							char low = (char) (ch & 255);
							urlBuffer.append(
									"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()\"".charAt(
											low >> 4));
							urlBuffer.append(
									"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()\"".charAt(
											low & 15));
						} else {
							urlBuffer.append(ch);
						}
					}
				} else {
					urlBuffer.append(segment);
				}
			}

			toggle = !toggle;
			pos = tilde + 1;
		}

		String expanded = urlBuffer.toString();
		urlTemplate = null;
		urlBuffer = null;
		return expanded;
	}

	/**
	 * Lays out the sprite's text, with ~name~ placeholders expanded, in its font and returns an
	 * ARGB buffer areaWidth wide. The text colour comes from textColors and the alpha from the
	 * font atlas. Layout works in quarter pixels, breaks lines at the last glyph-0 character, then
	 * aligns each line.
	 */
	private static int[] renderText() throws IOException {
		areaWidth = spriteWidths[currentIndex];

		// A font is loaded only when it changes; its atlas image is decoded from the chunk that
		// fontImages names.
		if (loadedIndex != spriteFonts[currentIndex]) {
			loadedIndex = spriteFonts[currentIndex];
			glyphChars = fontChars[loadedIndex];
			glyphBearings = fontBearings[loadedIndex];
			glyphAdvances = fontAdvances[loadedIndex];
			glyphAtlasX = fontAtlasX[loadedIndex];
			glyphWidths = fontWidths[loadedIndex];
			lineHeight = fontLineHeights[loadedIndex];
			glyphCache = new char[glyphChars.length][];
			byte[] atlasBytes;
			atlas = Image.createImage(atlasBytes = rawChunks[fontImages[loadedIndex]], 0, atlasBytes.length);
		}

		urlTemplate = spriteTexts[currentIndex];
		textTemp = expandTemplate(false);
		textLen = textTemp.length();
		charIdx = new int[textLen];

		for (int i = 0; i < textLen; i++) {
			char ch = textTemp.charAt(i);
			int g;

			// Characters missing from the font map to glyph 0, which layout also treats as a space
			// and a line-break point.
			for (g = 0; g < glyphChars.length && glyphChars[g] != ch; g++) {
			}

			charIdx[i] = g < glyphChars.length ? g : 0;
		}

		textTemp = null;
		xPos = new int[textLen];
		yPos = new int[textLen];
		int cursor = 0;
		int lastSpace = -1;
		// lineStart is in quarter pixels and starts at 10, a 2.5-pixel margin. Example: bearing 2
		// gives xPos (10 + 2 + 2) / 4 = 3.
		int lineStart = 10;
		int lineTop = 0;

		// Word wrap: positions are kept in quarter pixels until divided by 4.
		while (cursor < textLen) {
			int gi;
			if ((gi = charIdx[cursor]) == 0) {
				lastSpace = cursor;
			}

			xPos[cursor] = (lineStart + glyphBearings[gi] + 2) / 4;
			yPos[cursor] = lineTop;

			// A glyph that would pass the 5-pixel right margin starts a new line. If a break point
			// was seen, layout restarts after it; otherwise this glyph moves down on its own.
			if (xPos[cursor] + glyphWidths[gi] > areaWidth - 5) {
				lineStart = 10;
				if (lastSpace >= 0) {
					cursor = lastSpace + 1;
					lastSpace = -1;
				}
				lineTop += lineHeight;
			} else {
				lineStart += glyphAdvances[gi] & 255;
				cursor++;
			}
		}

		int[] rendered = new int[areaWidth * (lineTop + lineHeight) + areaWidth];
		int runX = 0;
		int runEnd = 0;
		int runStart = 0;
		int spaces = 0;

		// Aligns each line: runX tracks the right edge of the line's last non-space glyph, and at
		// the line's end becomes the slack left. Align 1 shifts right, 3 centres, 4 spreads the
		// slack over the spaces, and other values keep left alignment.
		for (int p = 0; p < textLen; p++) {
			int glyph;

			if ((glyph = charIdx[p]) != 0) {
				runX = xPos[p] + glyphWidths[glyph];
			}

			if (p != textLen - 1 && yPos[p + 1] == runEnd) {
				if (glyph == 0) {
					spaces++;
				}
			} else {
				runX = areaWidth - 5 - runX;

				if (p < textLen - 1) {
					runEnd = yPos[p + 1];
				}

				int extra = 0;
				while (runStart <= p) {
					switch (textAligns[currentIndex]) {
					case 1:
						xPos[runStart] += runX;
						break;
					case 3:
						xPos[runStart] += runX / 2;
						break;
					case 4:
						// For justify, each space adds its share of the slack to the shift applied
						// to every later glyph, capped at the whole slack.
						if (charIdx[runStart] == 0 && spaces > 0 && (extra += runX / spaces) + spaces > runX) {
							extra = runX;
						}

						xPos[runStart] += extra;
						break;
					default:
						break;
					}
					runStart++;
				}

				spaces = 0;
			}
		}

		for (int p = 0; p < textLen; p++) {
			int glyph;

			if ((glyph = charIdx[p]) != 0) {
				char[] cached;

				// Caches the atlas pixels for the glyph; coverage is later read from their lowest
				// colour byte.
				if ((cached = glyphCache[glyph]) == null) {
					int width;
					int[] glyphPixels = new int[(width = glyphWidths[glyph]) * lineHeight];
					atlas.getRGB(glyphPixels, 0, width, glyphAtlasX[glyph], 0, width, lineHeight);
					cached = new char[width * lineHeight];

					for (int k = width * lineHeight - 1; k >= 0; k--) {
						cached[k] = (char) glyphPixels[k];
					}
					glyphCache[glyph] = cached;
				}

				int cachePos = 0;
				int pixPos = yPos[p] * areaWidth + xPos[p];

				for (int row = 0; row < lineHeight; row++) {
					for (int col = 0; col < glyphWidths[glyph]; col++) {
						int existing = rendered[pixPos] >> 24 & 255;
						int coverage;

						// Coverage of 240 or more counts as opaque; where glyphs overlap, the
						// higher coverage wins.
						if ((coverage = cached[cachePos++] & 255) >= 240) {
							coverage = 255;
						}

						if (coverage > existing) {
							rendered[pixPos] = coverage << 24 | textColors[currentIndex];
						}
						pixPos++;
					}
					pixPos += areaWidth - glyphWidths[glyph];
				}
			}
		}

		return rendered;
	}

	/**
	 * Reads a package: an optional 4-byte header, a 64-bit id, a chunk count, a size and an unused
	 * int for each chunk, then the chunk bodies. A chunk with type byte 0 is stored as is; any
	 * other type is run-length packed with a 24-bit unpacked size. singleChunk keeps only the
	 * first chunk, in lastChunk, and leaves rawChunks alone.
	 */
	private static void loadData(byte[] data, boolean skipHeader, boolean singleChunk) throws IOException {
		inStream = new DataInputStream(new ByteArrayInputStream(data));

		if (skipHeader) {
			inStream.readInt();
		}

		dataId = inStream.readLong();
		short chunkTotal;
		int[] sizes = new int[chunkTotal = inStream.readShort()];
		if (!singleChunk) {
			rawChunks = new byte[chunkTotal][];
		}

		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = inStream.readInt();
			inStream.readInt();
		}

		for (int i = 0; i < sizes.length; i++) {
			byte[] packed = new byte[sizes[i]];
			inStream.readFully(packed);
			byte[] unpacked;

			switch (packed[0]) {
			case 0: {
				// stored without compression after the type byte
				int j;
				unpacked = new byte[j = packed.length - 1];

				while (j > 0) {
					unpacked[j - 1] = packed[j];
					j--;
				}
				break;
			}
			default: {
				// run-length encoded, 24-bit unpacked size in bytes 1..3
				int j = 4;
				int outPos = 0;

				unpacked = new byte[((packed[1] & 255) << 16) | ((packed[2] & 255) << 8) | (packed[3] & 255)];

				while (j < packed.length) {
					int runLen;

					// A positive count n copies n literal bytes; a count n of zero or less repeats
					// the next byte 2 - n times. Example: -3 gives 5 copies.
					if ((runLen = packed[j++]) > 0) {
						while (runLen > 0) {
							unpacked[outPos++] = packed[j++];
							runLen--;
						}
					} else {
						byte repeated = packed[j++];

						for (int r = 2 - runLen; r > 0; r--) {
							unpacked[outPos++] = repeated;
						}
					}
				}
				break;
			}
			}

			if (singleChunk) {
				lastChunk = unpacked;
				break;
			}
			rawChunks[i] = unpacked;
		}

		inStream.close();
		inStream = null;
	}

	/**
	 * Reads a length-prefixed advert in 1000-byte slices and rejects anything larger than the data
	 * records can hold. It returns quietly if the request stopped pending, for example after a
	 * timeout. storeOnly spreads the slices to about one per second, then writes them into records
	 * 2 onwards, each padded to 1000 bytes.
	 */
	private void fetchAndStore(DataInputStream stream, boolean storeOnly) throws Exception {
		int total;
		if ((total = stream.readInt()) > maxRecords * 1000) {
			throw new IOException();
		}

		byte[] buffer = new byte[total];
		int filled = 0;

		while (total > 0) {
			if (!isPending()) {
				return;
			}

			int slice = 1000;
			if (1000 > total) {
				slice = total;
			}

			byte[] part = new byte[slice];
			total -= slice;
			long startMillis = System.currentTimeMillis();
			stream.readFully(part);
			int copied;

			for (copied = 0; copied < part.length; copied++) {
				buffer[filled + copied] = part[copied];
			}

			filled += copied;

			// Time left of the second that began with this slice; it is only used when storeOnly
			// throttles.
			long pause = startMillis + (1000L - System.currentTimeMillis());
			if (!storeOnly) {
				pause = 0L;
			}

			if (pause > 0L) {
				waitMillis((int) pause, false);
			}
		}

		synchronized (playLock) {
			int length = buffer.length;
			int offset = 0;
			int recordId = 2;
			RecordStore store = null;

			// A store-only download is written only while the player is stopped and launch type is
			// not 1; otherwise it is dropped.
			if (storeOnly && (playState != 3 || launchType == 1)) {
				return;
			}
			try {
				store = RecordStore.openRecordStore("actionality", false);
				byte[] record = new byte[1000];

				while (length > 0) {
					int chunk = 1000;
					if (1000 > length) {
						chunk = length;
					}

					int k;
					for (k = 0; k < chunk; k++) {
						record[k] = buffer[offset + k];
					}

					while (k < 1000) {
						record[k++] = 0;
					}

					store.setRecord(recordId, record, 0, 1000);
					recordId++;
					length -= chunk;
					offset += chunk;
				}
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}

			// A store-only download switches to the downloaded advert at once and saves state; a
			// download made during play only flags reloadPending for run.
			if (storeOnly) {
				adState = 1;
				adIndex = -1;
				tickB = -1;
				resetCounters(false);
				writeState((RecordStore) null);
			} else {
				reloadPending = true;
			}
		}
	}

	/**
	 * Blocks the player thread while a worker thread runs the request, showing the busy bar, then
	 * restores the previous state. Returns true only when the worker reported success.
	 */
	private static boolean runRequest(int requestKind, int param, int connectMode, boolean storeOnly) {
		setProgress(100);

		int previousState = swapState(state_busy);
		canvas.repaint();
		canvas.serviceRepaints();
		AdPlayer worker = new AdPlayer(requestKind, param, connectMode, storeOnly);
		new Thread(worker).start();
		boolean success = worker.waitForResult();
		swapState(previousState);

		return success;
	}

	/**
	 * Waits in 500 ms steps for setResult, redrawing the bar from the time left while a connection
	 * is open. Timing out or stopping playback sets result 2, which also makes isPending false so
	 * the worker stops. Example: 22500 ms left draws a fill of 50.
	 */
	private synchronized boolean waitForResult() {
		while (result == 0 && running) {
			long now = System.currentTimeMillis();
			if (timeoutDeadline > 0L) {
				int remaining;

				if ((remaining = (int) (timeoutDeadline - now)) < 0) {
					remaining = 0;
				}

				setProgress(remaining * 100 / 45000);
				canvas.repaint();
				canvas.serviceRepaints();

				if (remaining == 0) {
					break;
				}
			}

			try {
				wait(500L);
			} catch (InterruptedException ex) {
			}
		}

		if (result == 0) {
			result = 2;
		}

		if (result == 1) {
			return true;
		}
		return false;
	}

	private synchronized void setResult(int newResult) {
		result = newResult;
		notifyAll();
	}

	private synchronized boolean isPending() {
		if (result == 0) {
			return true;
		}
		return false;
	}

	/**
	 * true starts a countdown from the remaining budget; false stops it and subtracts the time
	 * since the last start. Example: a 45000 ms budget after a 30000 ms attempt leaves 15000 for
	 * the next one.
	 */
	private synchronized void setTiming(boolean start) {
		long now = System.currentTimeMillis();
		if (start) {
			timeoutDeadline = now + timeLeft;
			startTime = now;
		} else {
			timeoutDeadline = 0L;
			if (startTime > 0L) {
				timeLeft -= now - startTime;
				if (timeLeft < 0L) {
					timeLeft = 0L;
				}
			}
		}
	}

	/**
	 * Builds one payload of header bytes, device size, launch counters, timing, memory, platform,
	 * the built-in ids, per-slot stamps, blobs and counters, and the session history. It then
	 * tries up to three transports, two HTTP POSTs and a socket, until one succeeds. Payload byte
	 * 3 is a placeholder that each attempt overwrites with its own number.
	 */
	private void sendReport() {
		DataOutputStream out = null;
		byte[] payload;

		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			out = new DataOutputStream(bytesOut);
			out.writeByte(0);
			out.writeByte(3);
			out.writeByte(kind);
			out.writeByte(0);
			out.writeBoolean(stored);
			out.writeInt(requestParam);
			out.writeShort(canvasWidth);
			out.writeShort(canvasHeight);
			out.writeShort(tickA);
			out.writeShort(tickB);
			out.writeLong(System.currentTimeMillis());
			out.writeLong(firstStart);
			out.writeInt(totalSeconds);
			out.writeInt(lastSeconds);
			out.writeShort(sessions);
			out.writeInt(freeSpace);
			out.writeShort(maxRecords);

			Runtime runtime = Runtime.getRuntime();
			out.writeLong(runtime.totalMemory());
			out.writeLong(runtime.freeMemory());

			// Some platforms throw when system properties are read; the fallback text is sent
			// instead.
			String platform;
			try {
				platform = System.getProperty("microedition.platform");
			} catch (SecurityException ex) {
				platform = "Applet";
			}

			if (platform == null) {
				platform = new String();
			}
			out.writeUTF(platform);
			out.writeUTF(getSysProperty(0));
			out.writeUTF(getSysProperty(1));
			out.writeUTF(getSysProperty(2));
			out.writeUTF(getSysProperty(3));
			out.writeUTF(getSysProperty(4));
			out.writeUTF(getSysProperty(5));
			out.writeUTF(getSysProperty(6));
			out.writeUTF(getSysProperty(7));
			out.writeUTF(getSysProperty(8));
			out.writeUTF(getSysProperty(9));
			out.writeUTF(getSysProperty(10));

			int base = recordOffset();
			int count;
			// Counts the used slots by dropping trailing ones with a negative stamp, as encodeUrl
			// does.
			for (count = 3; count > 0 && stamps[base + count - 1] < 0L; count--) {
			}

			int countLeft = count;
			out.writeShort(countLeft);

			while (--countLeft >= 0) {
				out.writeUTF(Long.toString(stamps[base + countLeft]));
			}

			int blobCount = count;
			out.writeShort(blobCount);

			while (--blobCount >= 0) {
				out.writeShort(blobs[base + blobCount].length);
				out.write(blobs[base + blobCount]);
			}

			writeIntArray(out, shownA, 2, base, count);
			writeIntArray(out, shownB, 2, base, count);
			writeIntArray(out, clicksA, 2, base, count);
			writeIntArray(out, clicksB, 2, base, count);
			writeIntArrays(out, hitsA, 2, base, count);
			writeIntArrays(out, hitsB, 2, base, count);
			out.writeShort(lifeCount);
			writeIntArray(out, lifeStamps, 4, 0, -1);
			writeIntArray(out, lifePoints, 2, 0, -1);
			payload = bytesOut.toByteArray();
		} catch (Throwable ex) {
			ex.printStackTrace();
			setResult(2);
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Throwable unused) {
				}
			}
		}

		DataOutputStream requestOut = null;
		Object stream = null;
		DataInputStream inResponse = null;
		int attempt = 0;

		// Attempts 0 and 1 use HTTP, attempt 2 a raw socket.
		while (isPending() && attempt < 3) {
			payload[3] = (byte) attempt;

			try {
				setTiming(false);
				if (attempt == 2) {
					if (connMode == 1) {
						attempt++;
						continue;
					}
					urlTemplate = "socket://~sys:hostId~:1972";
					stream = (StreamConnection) Connector.open(expandTemplate(false));
				} else {
					if (connMode == 2) {
						attempt++;
						continue;
					}

					urlTemplate = "http://~sys:hostId~/dyn/microPlayer";
					HttpConnection connection = (HttpConnection) Connector.open(expandTemplate(false));
					stream = connection;
					connection.setRequestMethod("POST");
				}

				setTiming(true);

				// Attempt 1 sets an explicit Content-Length and does not flush; attempts 0 and 2
				// flush after writing.
				if (attempt == 1) {
					((HttpConnection) stream).setRequestProperty("Content-Length",
							Integer.toString(payload.length));
				}

				(requestOut = ((StreamConnection) stream).openDataOutputStream()).writeInt(payload.length);
				requestOut.write(payload);

				if (attempt != 1) {
					requestOut.flush();
				}

				byte status;
				int responseCode;

				// HTTP attempts need status 200; the socket attempt has no status code.
				if (attempt != 2 && (responseCode = ((HttpConnection) stream).getResponseCode()) != 200) {
					throw new IOException();
				}

				// The first reply byte must be 0, which carries a body read by kind, or 2, which
				// means success without a body; any other value fails this attempt.
				if ((status = (inResponse = ((StreamConnection) stream).openDataInputStream()).readByte()) != 0
						&& status != 2) {
					throw new IOException();
				}

				if (status == 0) {
					switch (kind) {
					case 0:
						fetchAndStore(inResponse, stored);
						break;
					case 1:
						short entries = inResponse.readShort();

						for (int i = 0; i < entries; i += 2) {
							// Each pair read is stored in properties, where later templates and
							// text can resolve it by name.
							String key = inResponse.readUTF();
							String val = inResponse.readUTF();
							properties.put(key, val);
						}
						break;
					default:
						break;
					}
				}

				setResult(1);
				return;
			} catch (SecurityException ex) {
				ex.printStackTrace();
				setResult(2);
				return;
			} catch (Throwable ex) {
				ex.printStackTrace();
			} finally {
				if (requestOut != null) {
					try {
						requestOut.close();
					} catch (Throwable unused) {
					}
				}
				requestOut = null;

				if (inResponse != null) {
					try {
						inResponse.close();
					} catch (Throwable unused) {
					}
				}
				inResponse = null;

				if (stream != null) {
					try {
						((StreamConnection) stream).close();
					} catch (Throwable unused) {
					}
				}
				stream = null;
			}

			attempt++;
		}

		setResult(2);
	}

	/**
	 * Counts a hit for the action and, if flagged, a click in the A or B set chosen by launch
	 * type, then acts by type. 0 does nothing, 1 forwards to an expanded URL, 2 sets forwardFlag,
	 * 3 changes scene, 5 stops, and 7 asks for a restart. Types 4, 6 and 8 run requests of kind 1,
	 * 0 and 2 and then run the then or else action.
	 */
	private static void executeAction() {
		if (actionCounterSlots[actionIndex] >= 0) {
			hitsA[adIndex][actionCounterSlots[actionIndex]]++;
		}

		if ((actionFlags[actionIndex] & 1) != 0) {
			if (launchType == 1) {
				clicksB[adIndex]++;
			} else {
				clicksA[adIndex]++;
			}
		}

		sceneChanged = false;
		switch (actionTypes[actionIndex]) {
		case 1:
		case 2:
		// Types 1, 2 and 5 store new start scenes for this advert's next showing, where -1 leaves
		// a value unchanged, then fall through with 3 and 7 to count a hit for the current scene.
		case 5: {
			int newValueA;
			if ((newValueA = actionSceneA[actionIndex]) != -1) {
				valueA[adIndex] = newValueA;
			}

			int newValueB;
			if ((newValueB = actionSceneB[actionIndex]) != -1) {
				valueB[adIndex] = newValueB;
			}
		}
		// fall through
		case 3:
		case 7:
			hitsB[adIndex][sceneIndex]++;
			break;
		default:
			break;
		}

		switch (actionTypes[actionIndex]) {
		case 0:
			return;
		case 1:
			// Makes sure the random id exists before the forward URL is expanded with URL
			// encoding.
			getSysProperty(2);
			urlTemplate = actionUrls[actionIndex];
			forwardUrl = expandTemplate(true);
			running = false;
			return;
		case 2:
			forwardFlag = true;
			running = false;
			return;
		case 3:
			sceneIndex = actionScenes[actionIndex];
			frameNo = 0;
			idleFrames = 0;
			sceneChanged = true;
			return;
		case 4:
			// The chained action runs at once and is counted like any other.
			actionIndex = runRequest(1, actionParams[actionIndex], 0, false) ? thenActions[actionIndex]
					: elseActions[actionIndex];
			executeAction();
			return;
		case 5:
			running = false;
			return;
		case 6:
			actionIndex = runRequest(0, 0, 0, false) ? thenActions[actionIndex] : elseActions[actionIndex];
			executeAction();
			return;
		case 7:
			// Stops playback; finishRun then starts a fresh player thread, and releaseResources
			// keeps the canvas for it.
			exitRequested = true;
			running = false;
			return;
		case 8:
			actionIndex = runRequest(2, 0, 0, false) ? thenActions[actionIndex] : elseActions[actionIndex];
			executeAction();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the value named by the condition's kind and compares it with the target. Kinds 7 and 8
	 * count frames in tens, which is about a second at 100 ms frames; kind 0 or a negative kind -k
	 * reads hitsA slot k. Operators 0 to 5 are ==, !=, <, >, <= and >=, 6 tests divisibility, and
	 * any other value tests non-divisibility.
	 */
	private static boolean checkCondition() {
		switch (condKinds[condIndex]) {
		case 1:
			condValue = tickA;
			break;
		case 2:
			condValue = shownA[adIndex];
			break;
		case 3:
			condValue = shownB[adIndex];
			break;
		case 4:
			condValue = clicksA[adIndex];
			break;
		case 5:
			condValue = clicksB[adIndex];
			break;
		case 6:
			condValue = hitsB[adIndex][sceneIndex];
			break;
		case 7:
			condValue = frameNo / 10;
			break;
		case 8:
			condValue = idleFrames / 10;
			break;
		case 9:
			condValue = runCount;
			break;
		default:
			condValue = hitsA[adIndex][-condKinds[condIndex]];
			break;
		}

		condTarget = condValues[condIndex];

		switch (condOperators[condIndex]) {
		case 0:
			if (condValue == condTarget) {
				return true;
			}
			return false;
		case 1:
			if (condValue != condTarget) {
				return true;
			}
			return false;
		case 2:
			if (condValue < condTarget) {
				return true;
			}
			return false;
		case 3:
			if (condValue > condTarget) {
				return true;
			}
			return false;
		case 4:
			if (condValue <= condTarget) {
				return true;
			}
			return false;
		case 5:
			if (condValue >= condTarget) {
				return true;
			}
			return false;
		case 6:
			if (condValue % condTarget == 0) {
				return true;
			}
			return false;
		default:
			if (condValue % condTarget != 0) {
				return true;
			}
			return false;
		}
	}

	// Recovers per-pixel alpha by drawing the image over white and over black.
	private static int[] extractAlpha(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// The MIDP image may not expose alpha, so the image is drawn over white and then over
		// black. Alpha is 255 minus the blue-channel difference. Example: a half-transparent pixel
		// reading blue 128 over white and 0 over black gives 0 - 128 + 255 = 127.
		Image blackWhite = Image.createImage(width, height);
		int area = width * height;

		Graphics whiteGraphics;
		(whiteGraphics = blackWhite.getGraphics()).setColor(16777215);
		whiteGraphics.fillRect(0, 0, width, height);
		whiteGraphics.drawImage(image, 0, 0, 20);
		int[] whitePixels = new int[area];

		blackWhite.getRGB(whitePixels, 0, width, 0, 0, width, height);

		Graphics blackGraphics;
		(blackGraphics = blackWhite.getGraphics()).setColor(0);
		blackGraphics.fillRect(0, 0, width, height);
		blackGraphics.drawImage(image, 0, 0, 20);

		int[] blackPixels = new int[area];
		blackWhite.getRGB(blackPixels, 0, width, 0, 0, width, height);

		int[] result0 = new int[width * height + width];

		for (int i = 0; i < area; i++) {
			int rgb;
			int alphaValue;

			// Alpha under 16 becomes fully transparent; partial alpha has its colour divided back
			// out, capped at 255 per channel, and 240 or more counts as opaque.
			if ((alphaValue = ((rgb = blackPixels[i] & 16777215) & 255) - (whitePixels[i] & 255) + 255) < 16) {
				rgb = 0;
				alphaValue = 0;
			} else if (alphaValue < 255) {
				int red = ((rgb >> 16) & 255) * 255 / alphaValue;
				int green = ((rgb >> 8) & 255) * 255 / alphaValue;
				int blue = (rgb & 255) * 255 / alphaValue;

				if (red > 255) {
					red = 255;
				}

				if (green > 255) {
					green = 255;
				}

				if (blue > 255) {
					blue = 255;
				}

				rgb = red << 16 | green << 8 | blue;

				if (alphaValue >= 240) {
					alphaValue = 255;
				}
			}
			result0[i] = alphaValue << 24 | rgb;
		}

		return result0;
	}

	/**
	 * The first call after a package load centres all coordinates and seeds properties from input
	 * sprites. Each frame it checks the scene's conditions in order and runs the actions of those
	 * that hold; a scene change starts the checks over for the new scene, and stopping returns
	 * false. On a scene's frame 0 it builds the slots and renders images and text, then applies
	 * every animation active on this frame.
	 */
	private static boolean updateScene() throws IOException {
		if (needsLayout) {
			centerX = (canvasWidth - layoutWidth) / 2;
			centerY = (canvasHeight - layoutHeight) / 2;

			for (int i = 0; i < spriteX.length; i++) {
				spriteX[i] += centerX;
			}

			for (int i = 0; i < spriteY.length; i++) {
				spriteY[i] += centerY;
			}

			for (int i = 0; i < animFromX.length; i++) {
				// Only position animations (type 0) hold an X coordinate; Y values are shifted for
				// every animation.
				if (animTypes[i] == 0) {
					animFromX[i] += centerX;
				}
			}

			for (int i = 0; i < animFromY.length; i++) {
				animFromY[i] += centerY;
			}

			for (int i = 0; i < animToX.length; i++) {
				if (animTypes[i] == 0) {
					animToX[i] += centerX;
				}
			}

			for (int i = 0; i < animToY.length; i++) {
				animToY[i] += centerY;
			}

			for (int i = 0; i < spriteTypes.length; i++) {
				// Input sprites with a key publish their text under that key, so templates can use
				// it before any edit.
				if (spriteTypes[i] == 2 && spriteKeys[i].length() > 0) {
					properties.put(spriteKeys[i], spriteTexts[i]);
				}
			}

			needsLayout = false;
			frameNo = 0;
		}

		for (;;) {
			int i = 0;
			while (true) {
				if (i < sceneConditions[sceneIndex].length) {
					condIndex = sceneConditions[sceneIndex][i];

					if (!checkCondition()) {
						i++;
						continue;
					}

					actionIndex = condActions[condIndex];
					executeAction();
					// Breaking out of the inner loop restarts the outer loop with i = 0, so the
					// new scene's conditions are checked at once.
					if (sceneChanged) {
						break;
					}

					if (!running) {
						return false;
					}
				}

				if (frameNo == 0) {
					int copyLen;
					// Start frames are copied, because repeats move animNextStarts forward and a
					// new scene has to begin from the package values.
					animNextStarts = new int[copyLen = animStarts.length];
					while (--copyLen >= 0) {
						animNextStarts[copyLen] = animStarts[copyLen];
					}
					spriteIds = sceneSprites[sceneIndex];
					int frameLen;
					enabled = new boolean[frameLen = spriteIds.length];
					focusIds = sceneFocusables[sceneIndex];
					selectedIndex = 0;
					frames = new int[frameLen][];
					offsetX = new int[frameLen];
					offsetY = new int[frameLen];
					spriteW = new int[frameLen];
					spriteH = new int[frameLen];
					alpha = new int[frameLen];
					scale = new int[frameLen];
					rotation = new int[frameLen];

					for (int s = 0; s < spriteIds.length; s++) {
						enabled[s] = true;
						int spriteId = spriteIds[s];
						spriteW[s] = spriteWidths[spriteId];
						spriteH[s] = spriteHeights[spriteId];
						offsetX[s] = 0;
						offsetY[s] = 0;
						alpha[s] = 100;
						scale[s] = 2048;
						rotation[s] = 0;
						// currentAnims is only set here; the animation pass below sets it again
						// for each slot.
						currentAnims = spriteAnimations[spriteId];

						switch (spriteTypes[spriteId]) {
						case 0: {
							byte[] imageBytes;
							Image image;

							(image = Image.createImage(imageBytes = rawChunks[spriteImages[spriteId]], 0,
									imageBytes.length)).getWidth();
							int unusedH = 0;
							image.getHeight();
							int unusedV = 0;

							frames[s] = extractAlpha(image);
							break;
						}
						case 1:
						case 2:
							currentIndex = spriteId;
							frames[s] = renderText();
							break;
						default:
							break;
						}
					}

					// Drops any input that arrived during scene setup.
					keyPending = false;
					pointerPending = false;
				}

				// The scene is clickable only if it has focus targets and no non-interactive
				// animation is running or waiting to start.
				hasClickable = focusIds.length > 0;

				for (int s = 0; s < spriteIds.length; s++) {
					int spriteId = spriteIds[s];
					currentAnims = spriteAnimations[spriteId];

					for (int c = 0; c < currentAnims.length; c++) {
						int idx = currentAnims[c];
						// An animation runs while 0 <= elapsed <= duration and its start is within
						// any limit; on its last frame the start moves on by the repeat period.
						// Example: start 10, duration 5 and repeat 20 run frames 10 to 15, then 30
						// to 35.
						int elapsed = frameNo - animNextStarts[idx];
						int period0 = animDurations[idx];

						if (elapsed >= 0) {
							if (elapsed <= period0 && (animLimits[idx] == 0
									|| animNextStarts[idx] <= animLimits[idx])) {

								if (elapsed == period0) {
									animNextStarts[idx] += animRepeats[idx];
								}

								if (animInteractive[idx] == 0) {
									hasClickable = false;
								}

								int value = animToX[idx];

								if (period0 > 0) {
									// Linear interpolation between from and to. Example: from 0 to
									// 100 over 4 frames gives 25 at elapsed 1.
									value = (value * elapsed + animFromX[idx] * (period0 - elapsed)) / period0;
								}

								switch (animTypes[idx]) {
								case 0: {
									spriteX[spriteId] = value;
									int yValue = animToY[idx];

									if (period0 > 0) {
										yValue = (yValue * elapsed + animFromY[idx] * (period0 - elapsed)) / period0;
									}

									spriteY[spriteId] = yValue;
									break;
								}
								case 1:
									// Type 1 reveals part of a sprite by percent: modes 2 and 3
									// change the width, with 3 anchored to the right; other modes
									// change the height, with 1 anchored to the bottom.
									if (animModes[idx] == 3 || animModes[idx] == 2) {
										spriteW[s] = spriteWidths[spriteId] * value / 100;
										if (animModes[idx] == 3) {
											offsetX[s] = spriteWidths[spriteId] - spriteW[s];
										}
									} else {
										spriteH[s] = spriteHeights[spriteId] * value / 100;

										if (animModes[idx] == 1) {
											offsetY[s] = spriteHeights[spriteId] - spriteH[s];
										}
									}
									break;

								case 2:
									enabled[s] = true;
									break;

								case 3:
									enabled[s] = false;
									break;

								case 4:
									alpha[s] = value;
									break;

								case 5:
									// value is a size percent, so 204800 / value gives 2048 at 100
									// and 4096 at 50, which is half size; 0 hides the sprite.
									scale[s] = value == 0 ? 0 : 204800 / value;
									break;

								case 6:
									rotation[s] = value;
									break;

								default:
									break;
								}
							}
						} else if (animInteractive[idx] == 0) {
							hasClickable = false;
						}
					}
				}

				frameNo++;
				return running;
			}
		}
	}

	/**
	 * Action 0 moves focus forward and 1 moves it back, both wrapping; 2 activates the focused
	 * sprite, opening a TextBox for an input sprite or running its action otherwise. playScene
	 * calls this only while hasClickable is true, so focusIds is never empty here.
	 */
	public static void handleKey(int action) {
		switch (action) {
		case 0:
			selectedIndex = (selectedIndex + 1) % focusIds.length;
			return;
		case 1:
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = focusIds.length - 1;
				return;
			}
			break;
		case 2: {
			int spriteId = focusIds[selectedIndex];

			if (spriteTypes[spriteId] == 2) {
				urlTemplate = spriteTexts[spriteId];
				// The OK and Cancel commands return through commandAction, which resumes the
				// canvas.
				editBox = new TextBox("Edit", expandTemplate(false), 100, 0);
				editBox.addCommand(new Command("OK", 4, 1));
				editBox.addCommand(new Command("Cancel", 3, 2));
				editBox.setCommandListener(instance);
				Display.getDisplay(midlet).setCurrent(editBox);
				return;
			}

			actionIndex = spriteActions[spriteId];
			executeAction();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Hit-tests the focus sprites in order with their unscaled size; the first hit is selected and
	 * activated.
	 */
	public static void onTap(int px, int py) {
		for (int i = 0; i < focusIds.length; i++) {
			int spriteId = focusIds[i];
			int spriteLeft = spriteX[spriteId];
			int spriteTop = spriteY[spriteId];

			if (px >= spriteLeft && py >= spriteTop && px < spriteLeft + spriteWidths[spriteId]
					&& py < spriteTop + spriteHeights[spriteId]) {
				selectedIndex = i;
				handleKey(2);
				return;
			}
		}
	}

	/**
	 * Runs one scene package until something stops it. Each frame is updated while the state is
	 * idle, so paint draws nothing during the update. Input is then handled, the frame is drawn
	 * synchronously, and the thread waits so each frame lasts at least 100 ms.
	 */
	private static void playScene() throws Exception {
		needsLayout = true;
		idleFrames = 0;

		for (;;) {
			frameTime = (int) System.currentTimeMillis();
			seedMix *= (long) (frameTime | 1);

			swapState(state_idle);

			if (!updateScene()) {
				break;
			}

			// Flag bit 1 makes any key or tap end playback instead of being handled.
			if ((flags & 1) != 0) {
				if (keyPending || pointerPending) {
					running = false;
				}
			} else if (hasClickable) {
				idleFrames++;

				if (keyPending) {
					idleFrames = 0;

					switch (lastKey) {
					case 1: // UP
					case 2: // LEFT
						handleKey(1);
						break;
					case 5: // RIGHT
					case 6: // DOWN
						handleKey(0);
						break;
					default:
						handleKey(2);
						break;
					}
				} else if (pointerPending) {
					idleFrames = 0;
					onTap(pointerX, pointerY);
				}
			}

			keyPending = false;
			pointerPending = false;

			// frameNo is zero here only if input changed the scene, so its setup runs at once,
			// without drawing or waiting.
			if (frameNo == 0) {
				continue;
			}

			swapState(state_done);
			canvas.repaint();
			canvas.serviceRepaints();

			frameTime = (int) System.currentTimeMillis() - frameTime;

			// The wait polls visibility, so a hidden canvas holds playback here.
			if (frameTime < 100) {
				waitMillis(100 - frameTime, true);
			}

			if (!running) {
				break;
			}
		}
	}

	/**
	 * OK saves the edited text into the focused sprite and its property, then renders every text
	 * sprite again, since their templates may use that property. Any command returns to the
	 * canvas.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == 4) {
			currentIndex = focusIds[selectedIndex];
			spriteTexts[currentIndex] = editBox.getString();

			if (spriteKeys[currentIndex].length() > 0) {
				properties.put(spriteKeys[currentIndex], editBox.getString());
			}

			for (int i = 0; i < spriteIds.length; i++) {
				currentIndex = spriteIds[i];

				if (spriteTypes[currentIndex] == 1 || spriteTypes[currentIndex] == 2) {
					try {
						frames[i] = renderText();
					} catch (Throwable ex) {
					}
				}
			}
		}

		Display.getDisplay(midlet).setCurrent(canvas);
		editBox = null;
	}

	// 0 = persisted player state, 2 = advert configuration, otherwise scene package
	private static void readState(int version, byte[] data) throws IOException {
		// The field order for version 0 must match writeState exactly; versions 1 and above read a
		// scene package, and a format version above 3 is rejected.
		inStream = new DataInputStream(new ByteArrayInputStream(data));
		switch (version) {
		case 0: {
			failed = inStream.readBoolean();
			adState = inStream.readByte();
			adIndex = inStream.readByte();
			tickA = inStream.readShort();
			tickB = inStream.readShort();
			resetTicks = inStream.readShort();
			runCount = inStream.readShort();
			randomId = inStream.readLong();
			seedMix = inStream.readLong();
			sessionStart = inStream.readLong();
			firstStart = inStream.readLong();
			totalSeconds = inStream.readInt();
			lastSeconds = inStream.readInt();
			sessions = inStream.readShort();
			freeSpace = inStream.readInt();
			maxRecords = inStream.readShort();
			lifeCount = inStream.readShort();
			lifeStamps = readIntArray(4);
			lifePoints = readIntArray(2);
			valueA = readIntArray(1);
			valueB = readIntArray(1);
			shownA = readIntArray(2);
			shownB = readIntArray(2);
			clicksA = readIntArray(2);
			clicksB = readIntArray(2);
			hitsA = readIntMatrix(2);
			hitsB = readIntMatrix(2);
			int count;
			stamps = new long[count = inStream.readShort()];

			while (--count >= 0) {
				stamps[count] = inStream.readLong();
			}

			int blobCount;
			blobs = new byte[blobCount = inStream.readShort()][];

			while (--blobCount >= 0) {
				short blobLen = inStream.readShort();
				blobs[blobCount] = new byte[blobLen];
				inStream.readFully(blobs[blobCount]);
			}

			break;
		}
		case 2:
			dataVersion = inStream.readByte();

			if (dataVersion != 0) {
				throw new IOException();
			}

			expiry = inStream.readLong();
			maxLaunches = inStream.readShort();
			period = inStream.readByte();
			phase = inStream.readByte();
			break;
		default:
			formatVersion = inStream.readByte();

			if (formatVersion > 3) {
				throw new IOException();
			}

			layoutWidth = inStream.readShort();
			layoutHeight = inStream.readShort();
			startScene = inStream.readByte();
			startSceneAlt = inStream.readByte();

			bgColors = readIntArray(4);
			tagColors = readIntArray(4);
			sceneSprites = readIntMatrix(-1);
			sceneFocusables = readIntMatrix(-1);
			sceneConditions = readIntMatrix(1);
			condKinds = readIntArray(1);
			condOperators = readIntArray(1);
			condValues = readIntArray(2);
			condActions = readIntArray(1);
			spriteTypes = readIntArray(1);
			spriteX = readIntArray(2);
			spriteY = readIntArray(2);
			spriteWidths = readIntArray(2);
			spriteHeights = readIntArray(2);
			spriteAnimations = readIntMatrix(-1);
			spriteActions = readIntArray(1);
			spriteFlags = readIntArray(1);
			spriteImages = readIntArray(-1);
			spriteTexts = readStringArray();
			textAligns = readIntArray(1);
			spriteFonts = readIntArray(1);
			textColors = readIntArray(4);
			spriteBgColors = readIntArray(4);
			spriteKeys = readStringArray();
			spriteBorderColors = readIntArray(4);
			animTypes = readIntArray(1);
			animStarts = readIntArray(2);
			animDurations = readIntArray(2);
			animFromX = readIntArray(2);
			animFromY = readIntArray(2);
			animToX = readIntArray(2);
			animToY = readIntArray(2);
			animModes = readIntArray(1);
			animRepeats = readIntArray(2);
			animLimits = readIntArray(2);
			animInteractive = readIntArray(1);
			actionTypes = readIntArray(1);
			actionFlags = readIntArray(1);
			actionCounterSlots = readIntArray(1);
			actionScenes = readIntArray(1);
			actionSceneA = readIntArray(1);
			actionSceneB = readIntArray(1);
			actionUrls = readStringArray();
			actionParams = readIntArray(4);
			thenActions = readIntArray(1);
			elseActions = readIntArray(1);
			fontChars = readIntMatrix(2);
			fontBearings = readIntMatrix(1);
			fontAdvances = readIntMatrix(1);
			fontAtlasX = readIntMatrix(2);
			fontWidths = readIntMatrix(1);
			fontLineHeights = readIntArray(1);
			fontImages = readIntArray(-1);
			break;
		}

		inStream.close();
		inStream = null;
	}

	/**
	 * Writes the same fields in the same order as version 0 of readState, into record 1. It opens
	 * and closes the record store itself when given null; a passed-in store is left open.
	 */
	private static void writeState(RecordStore store) throws Exception {
		outBuffer = new ByteArrayOutputStream();
		outStream = new DataOutputStream(outBuffer);
		outStream.writeBoolean(failed);
		outStream.writeByte(adState);
		outStream.writeByte(adIndex);
		outStream.writeShort(tickA);
		outStream.writeShort(tickB);
		outStream.writeShort(resetTicks);
		outStream.writeShort(runCount);
		outStream.writeLong(randomId);
		outStream.writeLong(seedMix);
		outStream.writeLong(sessionStart);
		outStream.writeLong(firstStart);
		outStream.writeInt(totalSeconds);
		outStream.writeInt(lastSeconds);
		outStream.writeShort(sessions);
		outStream.writeInt(freeSpace);
		outStream.writeShort(maxRecords);
		outStream.writeShort(lifeCount);
		writeIntArray(outStream, lifeStamps, 4, 0, -1);
		writeIntArray(outStream, lifePoints, 2, 0, -1);
		writeIntArray(outStream, valueA, 1, 0, -1);
		writeIntArray(outStream, valueB, 1, 0, -1);
		writeIntArray(outStream, shownA, 2, 0, -1);
		writeIntArray(outStream, shownB, 2, 0, -1);
		writeIntArray(outStream, clicksA, 2, 0, -1);
		writeIntArray(outStream, clicksB, 2, 0, -1);
		writeIntArrays(outStream, hitsA, 2, 0, -1);
		writeIntArrays(outStream, hitsB, 2, 0, -1);

		int length = stamps.length;
		outStream.writeShort(length);

		while (--length >= 0) {
			outStream.writeLong(stamps[length]);
		}

		int length1 = blobs.length;
		outStream.writeShort(length1);

		while (--length1 >= 0) {
			outStream.writeShort(blobs[length1].length);
			outStream.write(blobs[length1]);
		}

		byte[] bytes = outBuffer.toByteArray();
		outBuffer = null;
		outStream.close();
		outStream = null;
		RecordStore activeStore = store;

		try {
			if (activeStore == null) {
				activeStore = RecordStore.openRecordStore("actionality", false);
			}

			activeStore.setRecord(1, bytes, 0, bytes.length);
		} finally {
			if (store == null && activeStore != null) {
				activeStore.closeRecordStore();
			}
		}
	}

	/**
	 * A full reset allocates six slots and clears them all; otherwise only the three slots of the
	 * current group (bundled or downloaded) are cleared. Each slot gets 10 action counters, 20
	 * per-scene counters and stamp -1.
	 */
	private static void resetCounters(boolean fullReset) {
		int first = adState == 0 ? 0 : 3;
		int count;

		if (fullReset) {
			valueA = new int[6];
			valueB = new int[6];
			shownA = new int[6];
			shownB = new int[6];
			clicksA = new int[6];
			clicksB = new int[6];
			hitsA = new int[6][];
			hitsB = new int[6][];
			stamps = new long[6];
			blobs = new byte[6][];
			count = 6;
		} else {
			count = 3;
		}

		for (int i = first; i < first + count; i++) {
			valueA[i] = 0;
			valueB[i] = 0;
			shownA[i] = 0;
			shownB[i] = 0;
			clicksA[i] = 0;
			clicksB[i] = 0;
			hitsA[i] = new int[10];
			hitsB[i] = new int[20];
			stamps[i] = -1L;
			blobs[i] = new byte[0];
		}
	}

	/**
	 * Drops all decoded package data and scratch buffers; the canvas and instance survive only
	 * when an exit action asked for a restart.
	 */
	private void releaseResources() {
		swapState(state_idle);
		if (inStream != null) {
			try {
				inStream.close();
			} catch (Throwable ex) {
			}
		}
		inStream = null;
		if (outStream != null) {
			try {
				outStream.close();
			} catch (Throwable ex) {
			}
		}
		outStream = null;
		outBuffer = null;
		bgColors = null;
		tagColors = null;
		sceneSprites = (int[][]) null;
		sceneFocusables = (int[][]) null;
		sceneConditions = (int[][]) null;
		condKinds = null;
		condOperators = null;
		condValues = null;
		condActions = null;
		spriteTypes = null;
		spriteX = null;
		spriteY = null;
		spriteWidths = null;
		spriteHeights = null;
		spriteAnimations = (int[][]) null;
		spriteActions = null;
		spriteFlags = null;
		spriteImages = null;
		spriteTexts = null;
		textAligns = null;
		spriteFonts = null;
		textColors = null;
		spriteBgColors = null;
		spriteKeys = null;
		spriteBorderColors = null;
		animTypes = null;
		animNextStarts = null;
		animStarts = null;
		animDurations = null;
		animFromX = null;
		animFromY = null;
		animToX = null;
		animToY = null;
		animModes = null;
		animRepeats = null;
		animLimits = null;
		animInteractive = null;
		actionTypes = null;
		actionFlags = null;
		actionCounterSlots = null;
		actionScenes = null;
		actionSceneA = null;
		actionSceneB = null;
		actionUrls = null;
		actionParams = null;
		thenActions = null;
		elseActions = null;
		fontChars = (int[][]) null;
		fontBearings = (int[][]) null;
		fontAdvances = (int[][]) null;
		fontAtlasX = (int[][]) null;
		fontWidths = (int[][]) null;
		fontLineHeights = null;
		fontImages = null;
		if (!exitRequested) {
			canvas = null;
			instance = null;
		}
		frames = (int[][]) null;
		focusIds = null;
		spriteIds = null;
		enabled = null;
		currentAnims = null;
		offsetX = null;
		offsetY = null;
		spriteW = null;
		spriteH = null;
		alpha = null;
		scale = null;
		rotation = null;
		alphaTable = null;
		rawChunks = (byte[][]) null;
		glyphChars = null;
		glyphBearings = null;
		glyphAdvances = null;
		glyphAtlasX = null;
		glyphWidths = null;
		atlas = null;
		charIdx = null;
		xPos = null;
		yPos = null;
		glyphCache = (char[][]) null;
		sinCosTable = null;
	}

	/**
	 * Mode 1 sends a report, mode 2 does nothing, and mode 0 plays. Playback loads or creates the
	 * saved state, chooses the advert data, checks expiry and launch limits, plays the scheduled
	 * advert, then saves state, forwards if asked and hands over to finishRun.
	 */
	public final void run() {
		switch (mode) {
		case 1:
			sendReport();
			return;
		case 2:
			return;
		default:
			try {
				running = true;
				exitRequested = false;
				applyFullscreen();
				canvas.repaint();
				canvas.serviceRepaints();

				// Waits up to ten 100 ms steps while the canvas still reports the size held in
				// screenWidth and screenHeight.
				for (int i = 0; i < 10 && screenWidth == canvas.getWidth() && screenHeight == canvas.getHeight(); i++) {
					waitMillis(100, false);
				}

				updateSize();
				forwardFlag = false;
				forwardUrl = null;
				keyPending = false;
				pointerPending = false;

				properties = new Hashtable();
				loadedIndex = -1;

				// Launch type 2 plays the package that createAd already loaded, using fresh
				// counters and no record store.
				if (launchType == 2) {
					adIndex = 0;
					adState = 0;
					resetCounters(true);
					readState(1, rawChunks[1]);
					sceneIndex = startScene;

					if (sceneIndex == -2) {
						sceneIndex = startSceneAlt;
					}

					playScene();
					return;
				}

				storedFailed = false;
				RecordStore store = null;

				try {
					store = RecordStore.openRecordStore("actionality", false);

					readState(0, store.getRecord(1));
					storedFailed = failed;
				} catch (RecordStoreNotFoundException notFound) {
					// No store yet: start from fresh state, create the store, read its free space
					// and reserve the data records.
					failed = false;
					adState = 0;
					adIndex = -1;
					tickA = -1;
					tickB = -1;
					resetTicks = -1;
					runCount = 0;
					randomId = 0L;
					seedMix = 1L;
					sessionStart = 0L;
					firstStart = 0L;
					totalSeconds = 0;
					lastSeconds = 0;
					sessions = 0;
					lifeCount = 0;
					lifeStamps = new int[0];
					lifePoints = new int[0];
					resetCounters(true);

					(store = RecordStore.openRecordStore("actionality", true)).closeRecordStore();
					store = null;
					freeSpace = (store = RecordStore.openRecordStore("actionality", false)).getSizeAvailable();

					// one 1000-byte record per 4000 bytes of free space, capped at 40
					if (freeSpace >= 0 && freeSpace <= 160000) {
						maxRecords = (short) (freeSpace / 4000);
					} else {
						maxRecords = 40;
					}

					byte[] blank = new byte[1000];
					setProgress(0);

					swapState(state_busy);
					canvas.repaint();
					canvas.serviceRepaints();
					int recIdx = 1;
					try {
						// Adds blank records with ids 1 to maxRecords + 1, which must come back in
						// that order; record 1 gets the state straight away.
						while (recIdx < 2 + maxRecords) {
							int addedId;
							if ((addedId = store.addRecord(blank, 0, blank.length)) != recIdx) {
								throw new RecordStoreException();
							}
							if (recIdx == 1) {
								writeState(store);
							}
							setProgress(recIdx * 100 / (maxRecords + 1));
							canvas.repaint();
							canvas.serviceRepaints();
							recIdx++;
						}
					} catch (RecordStoreFullException full) {
						setProgress(100);
						canvas.repaint();
						canvas.serviceRepaints();
						// When the store fills up, a quarter of the added records are kept.
						// Example: full at recIdx 21 gives maxRecords 5, and records 20 down to 7
						// are deleted.
						maxRecords = (short) (recIdx / 4);
						while (--recIdx > maxRecords + 1) {
							store.deleteRecord(recIdx);
						}
					}
				} finally {
					if (store != null) {
						store.closeRecordStore();
					}
				}

				String reportFlag;
				reportRms = (reportFlag = midlet.getAppProperty("Yadget-Report-RMS")) != null
						&& reportFlag.toLowerCase().equals("true");

				// A second pass runs only to fall back to the bundled advert after a downloaded
				// one has expired.
				while (!failed) {
					if (launchType == 0) {
						// A restart after an exit action does not count as a new launch.
						if (!restart) {
							tickA++;
							tickB++;
							if (tickB == 0) {
								resetTicks++;
							}
						}
					} else {
						long nowMillis = System.currentTimeMillis();

						if (!restart) {
							lastSeconds = (int) (nowMillis - sessionStart) / 1000;
							totalSeconds += lastSeconds;
							sessions++;

							String lifecycleFlag;
							int lifecycleOn;
							if ((lifecycleOn = (lifecycleFlag = midlet.getAppProperty("Yadget-Lifecycle")) != null
									&& lifecycleFlag.toLowerCase().equals("true") ? 1 : 0) != 0) {
								int length;
								int idx;

								// keep at most 50 session records, dropping the oldest
								if ((length = lifeStamps.length) < 50) {
									int[] oldStamps = lifeStamps;
									int[] oldPoints = lifePoints;
									lifeStamps = new int[length + 1];
									lifePoints = new int[length + 1];
									for (idx = 0; idx < length; idx++) {
										lifeStamps[idx] = oldStamps[idx];
										lifePoints[idx] = oldPoints[idx];
									}
								} else {
									lifeCount++;

									for (idx = 0; idx < length - 1; idx++) {
										lifeStamps[idx] = lifeStamps[idx + 1];
										lifePoints[idx] = lifePoints[idx + 1];
									}
								}

								// Stores the session's start in seconds and its length in the last
								// entry, which is new or freed by the shift above.
								lifeStamps[idx] = (int) (sessionStart / 1000L);
								lifePoints[idx] = lastSeconds;
							}
						}

						// Launch type 1 stops here unless tickB is counting and no failure
						// happened in the last ten seconds.
						if (tickB < 0 || lastFailTime != 0L && nowMillis - lastFailTime < 10000L) {
							break;
						}
					}

					byte[] adBytes;
					boolean fromBytes;

					if (advertData != null) {
						adBytes = advertData;
						fromBytes = true;
					} else if (adState == 0) {
						InputStream resourceStream;
						if ((resourceStream = ((Object) instance).getClass().getResourceAsStream(
								"advert.pma")) == null) {
							failed = true;
							break;
						}

						inStream = new DataInputStream(resourceStream);
						int totalLen;

						// The resource starts with its total length, including the four bytes of
						// that length itself.
						adBytes = new byte[(totalLen = inStream.readInt()) - 4];
						inStream.readFully(adBytes);
						inStream.close();
						inStream = null;
						fromBytes = false;
					} else {
						RecordStore dataStore = null;
						try {
							dataStore = RecordStore.openRecordStore("actionality", true);
							adBytes = new byte[maxRecords * 1000];
							int fill = 0;

							for (int r = 2; r < 2 + maxRecords; r++) {
								byte[] record;
								int recLen = (record = dataStore.getRecord(r)).length;

								for (int b = 0; b < recLen; b++) {
									adBytes[fill + b] = record[b];
								}
								fill += recLen;
							}
							fromBytes = true;
						} finally {
							if (dataStore != null) {
								dataStore.closeRecordStore();
							}
						}
					}

					// In the outer package, chunk 0 is the configuration and each later chunk is a
					// whole advert package. Each advert's id and first chunk are stored as that
					// slot's stamp and blob.
					loadData(adBytes, fromBytes, false);
					batchId = dataId;
					chunkCount = rawChunks.length - 1;

					int blobBase = adState == 0 ? 0 : 3;

					for (int c = 0; c < chunkCount; c++) {
						loadData(rawChunks[1 + c], true, true);
						stamps[blobBase + c] = dataId;
						blobs[blobBase + c] = lastChunk;
						lastChunk = null;
					}

					readState(2, rawChunks[0]);

					String backFlag;
					int backToJar = (backFlag = midlet.getAppProperty("Yadget-Back-To-JAR")) != null
							&& backFlag.toLowerCase().equals("true") ? 1 : 0;

					// expiry is checked with one day of grace
					if ((expiry <= 0L || System.currentTimeMillis() < expiry + 86400000L)
							&& (maxLaunches <= 0 || tickB < maxLaunches)) {
						reloadPending = false;

						// An advert shows only on ticks where tickB % period equals phase.
						// Example: period 3 and phase 0 show on ticks 0, 3 and 6. Launch type 0
						// also moves on to the next advert.
						if (chunkCount > 0 && tickB % period == phase) {
							if (launchType == 0) {
								adIndex = (adIndex + 1) % chunkCount;
							}

							// Replaces rawChunks with the chosen advert's own chunks, whose chunk
							// 1 is its scene package.
							loadData(rawChunks[1 + adIndex], true, false);
							advertId = dataId;
							readState(1, rawChunks[1]);

							if (adState == 1) {
								adIndex += 3;
							}

							// An advert never shown starts from the package's start scenes.
							if (shownA[adIndex] == 0 && shownB[adIndex] == 0) {
								valueA[adIndex] = startScene;
								valueB[adIndex] = startSceneAlt;
							}

							sceneIndex = launchType == 0 ? valueA[adIndex] : valueB[adIndex];

							// A start scene of -2 means this advert is not shown for this launch
							// type.
							if (sceneIndex != -2) {
								if (launchType == 0) {
									shownA[adIndex]++;
								} else {
									shownB[adIndex]++;
								}

								playScene();
							}

							if (adState == 1) {
								adIndex -= 3;
							}

							if (reloadPending) {
								adState = 1;
								adIndex = -1;
								tickB = -1;
								resetCounters(false);
							}
						} else {
							advertId = 0L;
						}
						break;
					}

					// Past its expiry or limit, a bundled advert ends here; a downloaded one may
					// fall back to the bundled advert when that JAD property is true.
					if (adState == 0 || backToJar == 0) {
						break;
					}

					adState = 0;
					adIndex = -1;
					if (reportRms) {
						tickB = 0;
						restart = true;
					} else {
						tickB = -1;
					}
					resetCounters(false);
				}

				// A launch-0 run that ends without an exit or forward starts a new session timer
				// and counts a run.
				if (launchType == 0 && !exitRequested && forwardUrl == null && !forwardFlag) {
					sessionStart = System.currentTimeMillis();
					if (firstStart == 0L) {
						firstStart = sessionStart;
					}
					runCount++;
				}
				return;
			} catch (Throwable e) {
				if (launchType == 0) {
					failed = true;
				}
				e.printStackTrace();
				return;
			} finally {
				releaseResources();
				try {
					if (!storedFailed && launchType != 2) {
						writeState((RecordStore) null);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}

				System.gc();

				if (forwardUrl != null) {
					try {
						// The forward URL is packed into a short redirect if it matches the
						// expanded forward pattern, then handed to the platform.
						urlTemplate = "http://~sys:hostId~/dyn/forward?id=[x]&parameter=[s]";
						forwardUrl = encodeUrl(expandTemplate(false), forwardUrl, true);
						midlet.platformRequest(forwardUrl);
						waitMillis(2000, false);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
				finishRun();
			}
		}
	}

	/**
	 * Marks playback stopped and wakes waiters on playLock. An exit action starts a new player
	 * thread and waits until it runs; a forward, forwardFlag or launch type 1 destroys the MIDlet.
	 */
	private void finishRun() {
		synchronized (playLock) {
			byte previousState = playState;
			playState = 3;
			playLock.notifyAll();
			if (previousState == 2 || launchType == 2) {
				return;
			}

			if (exitRequested) {
				// Keeps the previous play state and sets restart, so the new thread does not count
				// another launch.
				playState = previousState;
				lagMillis = 0;
				restart = true;
				new Thread(this).start();
				while (!running) {
					waitMillis(100, false);
				}
				return;
			}

			if (forwardUrl != null || launchType == 1 || forwardFlag) {
				midlet.notifyDestroyed();
				return;
			}

			try {
				if (previousState == 1) {
					waitMillis(300, false);
				}
				return;
			} catch (Throwable ex) {
				ex.printStackTrace();
				midlet.notifyDestroyed();
				return;
			}
		}
	}

	/**
	 * Makes the canvas current. From the stopped state it starts a new player thread; from paused
	 * it only sets playState to 1, which releases pollShown.
	 */
	private void showScreen() {
		synchronized (playLock) {
			Display display;
			if ((display = Display.getDisplay(midlet)).getCurrent() != canvas) {
				display.setCurrent(canvas);
			}

			if (playState == 1) {
				return;
			}

			if (playState == 2) {
				return;
			}

			boolean startNew = playState == 3;
			playState = 1;
			if (startNew) {
				restart = false;
				new Thread(this).start();
			}
		}
	}

	private static void pause() {
		synchronized (playLock) {
			if (playState != 1) {
				return;
			}
			playState = 0;
		}
	}

	/**
	 * Loads the outer package, then replaces rawChunks with the first advert's chunks, and starts
	 * as launch type 2.
	 */
	private static AdPlayer createAd(MIDlet dlet, byte[] data, int newFlags) throws IOException {
		loadData(data, true, false);
		loadData(rawChunks[1], true, false);
		return start2(dlet, (byte) 2, newFlags);
	}

	/*
	 * Loads an advert from byte array.
	 */
	public static AdPlayer createFromBytes(byte[] data, int newWidth, int newHeight) throws IOException,
			SecurityException {
		// Runs without a MIDlet or canvas at the given size; input sprites and any action type
		// other than 1, 2, 3 or 5 are rejected, with rawChunks cleared before the exception is
		// rethrown.
		AdPlayer player = createAd((MIDlet) null, data, 2);
		canvasWidth = newWidth;
		canvasHeight = newHeight;
		running = true;
		exitRequested = false;
		forwardFlag = false;
		forwardUrl = null;
		keyPending = false;
		pointerPending = false;
		properties = new Hashtable();
		loadedIndex = -1;
		adIndex = 0;
		adState = 0;
		resetCounters(true);
		readState(1, rawChunks[1]);

		// Input boxes and server requests are not allowed here.
		try {
			for (int i = 0; i < spriteTypes.length; i++) {
				if (spriteTypes[i] == 2) {
					throw new SecurityException();
				}
			}

			int k = 0;
			while (k < actionTypes.length) {
				switch (actionTypes[k]) {
				case 1:
				case 2:
				case 3:
				case 5:
					k++;
					break;
				default:
					throw new SecurityException();
				}
			}
		} catch (SecurityException ex) {
			rawChunks = (byte[][]) null;
			throw ex;
		}
		sceneIndex = startScene;

		if (sceneIndex == -2) {
			sceneIndex = startSceneAlt;
		}
		needsLayout = true;
		idleFrames = 0;
		return player;
	}

	/**
	 * One frame step for the byte-array path, with no pacing or input handling; the caller paints
	 * it afterwards with paintAd.
	 */
	public static boolean tickFrame() throws IOException {
		swapState(state_idle);
		boolean result0 = updateScene();
		swapState(state_done);
		return result0;
	}

	/*
	 * Paints the current frame onto the given Graphics.
	 */
	public final boolean paintAd(Graphics graphics) {
		paint(graphics);
		return running;
	}

	/*
	 * Releases any resources used by the player.
	 */
	public final void dispose() {
		releaseResources();
	}
}
