/*
 * Shows a full-screen start canvas that paints a gradient background, an optional logo, a timed
 * progress bar and state-dependent wrapped messages, then hands the display to GameCanvas or exits
 * the application. applyConfig and startState launch a "SplashScr" thread whose run loop repaints
 * whenever setState or loadLogo signal wakeLock, and otherwise wakes at least every 200 ms.
 * stopSplash clears active, then blocks on exitLock until run has finished and cleared thread.
 * While an AdController is active, keys and taps go to it; otherwise input scrolls text or
 * triggers the exit, retry or URL actions chosen by the soft key flags.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements Runnable {
	// Singleton
	public static SplashScreen instance;

	// Thread and synchronization
	private Thread thread;
	/**
	 * A new lock is created for each splash thread; run notifies it when it ends so a caller
	 * waiting in stopSplash resumes, and stopSplash then nulls it.
	 */
	private static Object exitLock = null;
	private boolean active;
	private boolean timedOut;
	/**
	 * setState copies the state code here, so a state's value is also its idle timeout in
	 * milliseconds; for example, state 2501 times out after 2501 ms without activity.
	 */
	private int stateTimeout;

	// State
	private int state = -1;
	/**
	 * Holds a state requested while state 1500 is showing; sizeChanged applies it once the display
	 * width matches.
	 */
	private int pendingState = -1;

	// Wake lock for repaint
	private Object wakeLock = new Object();
	/**
	 * dirty asks the run loop for a full repaint; paint also sets it when the token table is not
	 * loaded yet, so the text is retried.
	 */
	private boolean dirty = false;
	/**
	 * Set by paintProgress while the bar is below 100%, so the run loop repaints only the bar
	 * rectangle.
	 */
	private boolean progressDirty = false;

	// Resources
	public static boolean ready;
	private Image logo;
	private String statusText;

	// Display
	public static int screenHeight;
	public static int screenWidth;

	// Busy flag
	public static boolean busy;

	// Progress bar
	private static int progressDuration;
	private static long startTime;
	private int barX;
	private int barY;
	/**
	 * -1 means the bar is not laid out yet; paintProgress calls layoutProgressBar on first use.
	 */
	private int barWidth = -1;
	public static int barHeight = -1;
	/**
	 * Width available to the gradient fill: barWidth minus barInset on each side.
	 */
	private int fillMaxWidth;
	public static int barThickness = -1;
	private int barInset;

	// Colors (packed RGB)
	public static int barBackColor = 0xC2D9E6; // Bar background
	public static int barBorderColor = 0xA5AFB9; // Bar border
	public static int progressStartColor = 0x9261A0; // Gradient start
	public static int progressEndColor = 0x4E2363; // Gradient end
	private static int backgroundStartColor = 0xB4C7D7; // Background gradient
														// start
	private static int backgroundEndColor = 0xF2F6FF; // Background gradient end
	private static int textColor = 0x092379; // Text color

	// Visibility tracking
	private boolean shown;
	public long lastActivity;
	private boolean offline;
	/**
	 * When this is set together with AppConfig.CallSeriallyWorkaround, paint runs the pending
	 * runnables first.
	 */
	public static boolean pendingCheck;

	// Visibility lock
	public Object visibilityLock = new Object();

	// Soft key state
	private boolean leftSoftEnabled;
	private boolean rightSoftEnabled;
	private String promptArg;

	// List scrolling
	private int scrollOffset;
	/**
	 * Number of wrapped lines in the scrollable text, or -1 when they all fit, which disables
	 * scrolling in scrollList.
	 */
	private int lineCount;
	private int visibleLines;
	private static boolean visibleFlag;
	/**
	 * Records a size change that arrived while the canvas was hidden; showNotify replays it.
	 */
	private boolean sizeChangedPending;

	// Ad controller
	public AdController adController = null;

	/**
	 * Creates the instance lazily; run and stopSplash reset it to null, so a later call builds a
	 * fresh screen.
	 */
	public static SplashScreen getInstance() {
		if (instance == null) {
			instance = new SplashScreen();
		}
		return instance;
	}

	private SplashScreen() {
		setFullScreenMode(true);
		screenHeight = getHeight();
		screenWidth = getWidth();
		// The integer division comes first, so the bar gets 6 px per full 100 px of height: a 320
		// px screen gives 18 px thickness and a 24 px frame, and screens shorter than 100 px get
		// zero thickness.
		barThickness = screenHeight / 100 * 6;
		barHeight = barThickness + 6;
	}

	public final void setShown(boolean shown) {
		synchronized (visibilityLock) {
			// Only a change from shown to not shown makes this canvas current again.
			if (this.shown && !shown) {
				YGo.display.setCurrent(this);
			}
			this.shown = shown;
		}
	}

	public final void applyConfig(int newState, int bgStart, int bgEnd,
			int textValue) {
		// A -1 color argument keeps the current color; colors read from a loaded config below
		// override the arguments.
		if (bgStart != -1) {
			backgroundStartColor = bgStart;
		}
		if (bgEnd != -1) {
			backgroundEndColor = bgEnd;
		}
		if (textValue != -1) {
			textColor = textValue;
		}
		if (AppConfig2.load(false)) {
			// Load colors from config
			int barBack;
			// A -1 result for the bar background entry marks the screen offline, which makes state
			// 2500 show token 65 as its label.
			if ((barBack = CommonUtils.parseHexSafe(AppConfig2.getProperty(6))) != -1) {
				barBackColor = barBack;
			} else {
				offline = true;
			}
			int barBorder;
			if ((barBorder = CommonUtils.parseHexSafe(AppConfig2
					.getProperty(7))) != -1) {
				barBorderColor = barBorder;
			}
			int progStart;
			if ((progStart = CommonUtils.parseHexSafe(AppConfig2
					.getProperty(10))) != -1) {
				progressStartColor = progStart;
			}
			int progEnd;
			if ((progEnd = CommonUtils
					.parseHexSafe(AppConfig2.getProperty(9))) != -1) {
				progressEndColor = progEnd;
			}
			int bgEndVal;
			if ((bgEndVal = CommonUtils
					.parseHexSafe(AppConfig2.getProperty(3))) != -1) {
				backgroundEndColor = bgEndVal;
			}
			int bgStartVal;
			if ((bgStartVal = CommonUtils
					.parseHexSafe(AppConfig2.getProperty(2))) != -1) {
				backgroundStartColor = bgStartVal;
			}
			int textVal;
			if ((textVal = CommonUtils
					.parseHexSafe(AppConfig2.getProperty(5))) != -1) {
				textColor = textVal;
			}
			int thickness;
			if ((thickness = CommonUtils.parseIntSafe(AppConfig2
					.getProperty(12))) > 0) {
				barThickness = thickness;
			}
			int barH;
			if ((barH = CommonUtils.parseIntSafe(AppConfig2.getProperty(13))) > 0) {
				barHeight = barH;
			}
			// Lays the bar out again so a configured thickness or height takes effect before the
			// first paint.
			layoutProgressBar();
		} else {
			offline = true;
		}
		// Get duration from storage
		Integer duration = (Integer) Storage.getSetting(40);
		int timeout = -1;
		if (duration != null) {
			// stopSplash stores the length of the last 2501 phase here. Adding 1 keeps the
			// duration above zero, so a stored 0 gives 1 ms instead of a division by zero in
			// paintProgress. Without a stored value the bar fills over 15 seconds.
			timeout = duration.intValue() + 1;
		}
		progressDuration = 15000;
		if (timeout != -1) {
			progressDuration = timeout;
		}
		// Progress is measured from this moment, so each applyConfig call restarts the bar.
		startTime = System.currentTimeMillis();
		startState(newState);
	}

	public final void startState(int newState) {
		// If the splash thread is already running, only the state changes; no second thread is
		// started.
		if (null != thread) {
			setState(newState);
			return;
		}
		active = true;
		timedOut = false;
		setState(newState);
		exitLock = new Object();
		thread = new Thread(this, "SplashScr");
		busy = true;
		// The thread starts at high priority; run lowers it to 5 once the logo has been loaded.
		thread.setPriority(9);
		thread.start();
		active = true;
	}

	public final void setState(int newState) {
		// Handle special states
		if (newState == 2501) {
			if (null == statusText) {
				statusText = (String) Storage.getSetting(7);
			}
			if (!AppConfig2.load(false)) {
				newState = 2502;
				progressDuration = 60000;
				startTime = System.currentTimeMillis();
			}
		} else {
			if (newState == 2502) {
				progressDuration = 60000;
				startTime = System.currentTimeMillis();
			} else {
				if (newState == 2500) {
					layoutProgressBar();
				}
			}
		}
		// While state 1500 is showing, the new state is only queued in pendingState.
		if (state == 1500) {
			pendingState = newState;
		} else {
			state = newState;
		}
		// Resetting lastActivity restarts the idle timeout for the new state.
		lastActivity = System.currentTimeMillis();
		stateTimeout = state;
		// Notify wake lock
		synchronized (wakeLock) {
			dirty = true;
			wakeLock.notify();
		}
	}

	public final void showPrompt(boolean forceLeft, boolean forceLeftAlt,
			boolean rightEnabled, String prompt) {
		// The left key is forced on whenever the right key is off, so at least one soft key is
		// always enabled.
		leftSoftEnabled = forceLeft || forceLeftAlt || !rightEnabled;
		rightSoftEnabled = rightEnabled;
		promptArg = prompt;
		setState(4);
	}

	/**
	 * Token 47 labels the left key when it is the only one enabled, otherwise token 51; with check
	 * false the result is always 51.
	 */
	private int getLeftKeyIndex(boolean check) {
		if (check) {
			if (leftSoftEnabled && !rightSoftEnabled) {
				return 47;
			}
			return 51;
		}
		return 51;
	}

	/**
	 * Returns 99 when only the right key is enabled, 47 when both are, and -1 when the right key
	 * is off, in which case no right label is drawn.
	 */
	private int getRightKeyIndex() {
        int index = -1;
        if (!leftSoftEnabled && rightSoftEnabled) {
            index = 99;
        } else if (rightSoftEnabled) {
            index = 47;
        }
        return index;
    }

	private void paintSoftKeys(Graphics graphics) {
		int width = getWidth();
		int height;
		int y = (height = getHeight()) - TextRenderer.getLineHeight(0);
		int leftKey = getLeftKeyIndex(true);
		int rightKey = getRightKeyIndex();
		// The left label is centered on the bottom line; the right label is right-aligned with a
		// margin of one percent of the width.
		TextRenderer.drawText(TokenTable.tokenTable[leftKey], 0, textColor,
				(width >> 1) - (TextRenderer
						.measureText(TokenTable.tokenTable[leftKey], 0) >> 1),
				y, graphics);
		if (rightKey != -1) {
			TextRenderer.drawText(TokenTable.tokenTable[rightKey], 0,
					textColor, width
							- TextRenderer.measureText(
									TokenTable.tokenTable[rightKey], 0) - width
							/ 100, y, graphics);
		}
	}

	private void paintCenterKey(Graphics graphics) {
		int width = getWidth();
		int height;
		int y = (height = getHeight()) - TextRenderer.getLineHeight(0);
		int leftKey = getLeftKeyIndex(false);
		TextRenderer.drawText(TokenTable.tokenTable[leftKey], 0, textColor,
				(width >> 1) - (TextRenderer
						.measureText(TokenTable.tokenTable[leftKey], 0) >> 1),
				y, graphics);
	}

	public final boolean paintBackground(Graphics graphics, int w, int h,
			Image image, boolean filled) {
		// Returns true only when the logo was drawn; paint then starts text at 9/20 of the height
		// instead of 1/15.
		boolean drawn = false;
		if (filled) {
			graphics.setColor(backgroundStartColor);
			graphics.fillRect(0, 0, w, h);
		} else {
			GameCanvas.fillGradientRect(graphics, backgroundStartColor,
					backgroundEndColor, 25, 25, 0, 0, w, h);
			// The logo is left out in states 4 and 2502.
			if (image != null && state != 4 && state != 2502) {
				graphics.drawImage(image, w >> 1, h / 5,
						Graphics.HCENTER | Graphics.TOP);
				drawn = true;
			}
		}
		return drawn;
	}

	public final void paint(Graphics graphics) {
		try {
			int width = getWidth();
			int height = getHeight();
			if (AppConfig.CallSeriallyWorkaround && pendingCheck) {
				YGo.runPendingRunnables();
			}
			progressDirty = false;
			AdController controller;
			// In state 1072 with an active ad, the ad draws the whole frame and returns the color
			// used for the data total in the bottom-right corner.
			if (state == 1072 && (controller = adController) != null
					&& controller.isActive()) {
				int color = controller.drawFrame(graphics);
				String text = CommonUtils.formatString(TokenTable.tokenTable[67],
						new Object[] { CommonUtils
								.formatMegabytes(DgwClient.downloadBytes
										+ DgwClient.uploadBytes) });
				TextRenderer
						.drawText(text, 0, color,
								width - TextRenderer.measureText(text, 0),
								height - TextRenderer.getLineHeight(0), graphics);
				return;
			}
			// A clip that exactly matches the bar rectangle comes from the run loop's partial
			// repaint, so only the bar is redrawn.
			if (barWidth == graphics.getClipWidth()
					&& barY == graphics.getClipY()
					&& barHeight == graphics.getClipHeight()
					&& barX == graphics.getClipX()) {
				paintProgress(graphics);
				return;
			}
			boolean hasImage = paintBackground(graphics, width, height, logo,
					false);
			int leftFlag = 0;
			int rightFlag = 0;
			int startY;
			if (hasImage) {
				startY = height * 9 / 20;
			} else {
				startY = height / 15;
			}
			// Text starts 10 px below startY on screens up to 160 px tall and 15 px below on
			// taller ones.
			int textY = startY + (height <= 160 ? 10 : 15);
			// drawSoft 0 suppresses the main label. labelIndex and secondIndex pick the token
			// lines for the main and second texts, and leftFlag and rightFlag decide which of the
			// two is measured for scrolling.
			int drawSoft = 1;
			int labelIndex = 0;
			int secondIndex = 0;
			switch (state) {
			case -1:
				drawSoft = 0;
				paintProgress(graphics);
				break;
			case 4:
				labelIndex = leftSoftEnabled ? 100 : 101;
				leftFlag = 1;
				paintSoftKeys(graphics);
				break;
			case 6:
				labelIndex = 114;
				secondIndex = 113;
				rightFlag = 1;
				paintCenterKey(graphics);
				break;
			case 7:
				leftFlag = 1;
				labelIndex = 111;
				paintCenterKey(graphics);
				break;
			case 8:
				leftFlag = 1;
				labelIndex = 35;
				paintCenterKey(graphics);
				break;
			case 9:
				leftFlag = 1;
				labelIndex = 32;
				paintCenterKey(graphics);
				break;
			case 11:
				leftFlag = 1;
				labelIndex = 116;
				paintCenterKey(graphics);
				break;
			case 1072:
				labelIndex = 36;
				break;
			case 1500:
				leftFlag = 1;
				labelIndex = 38;
				break;
			case 2501:
				paintProgress(graphics);
				if (TokenTable.tokenTable == null) {
					dirty = true;
				} else {
					// Without a status text, token 65 is shown alone; with one, token 66 is shown
					// and the status text follows on the next line, clipped to the width minus 20.
					String text = null == statusText ? TokenTable.tokenTable[65]
							: TokenTable.tokenTable[66];
					int x = width - TextRenderer.measureText(text, 2) >> 1;
					TextRenderer.drawText(text, 2, textColor, x, textY,
							graphics);
					if (statusText != null) {
						int lineH = TextRenderer.getLineHeight(2);
						String statusCopy;
						String clipped = TextRenderer.ellipsize(
								statusCopy = statusText, width - 20, 2);
						int x2 = width
								- TextRenderer.measureText(clipped, 2) >> 1;
						TextRenderer.drawText(clipped, 2, textColor, x2, textY
								+ lineH + 1, graphics);
					}
				}
				// The 2501 text is already drawn, so the generic label is suppressed before
				// falling into 2500 for the progress bar.
				drawSoft = 0;
				// falls through to the 2500 progress state
			case 2500:
				if (offline) {
					labelIndex = 65;
				}
				paintProgress(graphics);
				break;
			case 2502:
				labelIndex = 64;
				secondIndex = 112;
				paintProgress(graphics);
				break;
			case 7500:
				leftFlag = 1;
				labelIndex = 37;
				break;
			default:
				drawSoft = 0;
			}
			if (drawSoft != 0 && labelIndex != 0) {
				if (TokenTable.tokenTable == null) {
					dirty = true;
				} else {
					String text = TokenTable.tokenTable[labelIndex];
					if (state == 4) {
						text = CommonUtils.formatString(
								TokenTable.tokenTable[labelIndex],
								new Object[] { promptArg });
						// State 4 formats promptArg into its message and starts it one line from
						// the top.
						textY = TextRenderer.getLineHeight(2);
					} else if (116 == labelIndex) {
						text = CommonUtils.formatString(
								TokenTable.tokenTable[labelIndex],
								new Object[] { YGo.fullVersion });
					}
					textY = paintWrappedText(text, width, height, graphics, textY,
							scrollOffset, 2, leftFlag != 0 && rightFlag == 0);
					// State 1072 without an active ad also shows the combined download and upload
					// total at the bottom right.
					if (labelIndex == 36) {
						String text1 = CommonUtils.formatString(TokenTable.tokenTable[67],new Object[]{CommonUtils.formatMegabytes(DgwClient.downloadBytes + DgwClient.uploadBytes)});
						int x = width-TextRenderer.measureText(text1,0);
						textY = ((height-TextRenderer.getLineHeight(0)));
						TextRenderer.drawText(text1, 0, textColor, x, textY, graphics);
					}
				}
			}
			// Only states 6 and 2502 have a second text; it is measured only when rightFlag alone
			// is set, which happens in state 6.
			if (drawSoft == 0 || secondIndex == 0) {
				return;
			}
			if (TokenTable.tokenTable != null) {
				paintWrappedText(TokenTable.tokenTable[secondIndex], width,
						height, graphics, textY, scrollOffset, 0,
						rightFlag != 0 && leftFlag == 0);
				return;
			}
			// Reached only when the token table is not loaded, so the run loop repaints later.
			dirty = true;
		} catch (Exception ex) {
		}
	}

	private boolean usesSystemFont() {
		// States 2502, 6, 11 and 4 draw with a device font; all other states go through
		// TextRenderer.
		if (state != 2502 && state != 6 && state != 11 && state != 4) {
			return false;
		}
		return true;
	}

	private int paintWrappedText(String text, int width, int height,
			Graphics graphics, int y, int scrollIdx, int fontKind,
			boolean measure) {
		Font font = null;
		String[] lines;
		if (usesSystemFont()) {
			if (fontKind == 2) {
				// The main text uses a medium plain face on platforms matched by this
				// platform-string check and a small bold face elsewhere; other text uses small
				// plain.
				if (YGo.platformString != null
						&& YGo.platformString.indexOf("Nokia") > -1) {
					font = Font.getFont(Font.FACE_PROPORTIONAL,
							Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				} else {
					font = Font.getFont(Font.FACE_PROPORTIONAL,
							Font.STYLE_BOLD, Font.SIZE_SMALL);
				}
			} else {
				font = Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
			}
			lines = wrapText(
					font,
					text,
					width
							- (getWidth() > 128 && getHeight() > 160 ? 10 : 0));
			if (measure) {
				// Counts the lines that fit between y and the bottom while keeping two line
				// heights free: a height of 320, y of 159 and a 16 px font give (320-159-32)/16 =
				// 8.
				visibleLines = (height - y - (font.getHeight() << 1))
						/ font.getHeight();
			}
		} else {
			lines = TextRenderer.wrapText(
					text,
					width
							- (getWidth() > 128 && getHeight() > 160 ? 10 : 0),
					fontKind);
			if (measure) {
				visibleLines = (height - y - (TextRenderer
						.getLineHeight(fontKind) << 1))
						/ TextRenderer.getLineHeight(fontKind);
			}
		}
		if (measure) {
			lineCount = lines.length;
			// -1 marks text that fits completely, so scrollList ignores the arrow keys.
			if (lineCount < visibleLines) {
				lineCount = -1;
			}
		}
		// Only measured text starts at scrollOffset; drawing stops above the last two TextRenderer
		// line heights of the screen, even when a device font is used.
		for (int line = measure ? scrollIdx : 0; line < lines.length
				&& y <= height - (TextRenderer.getLineHeight(fontKind) << 1); line++) {
			if (usesSystemFont()) {
				int x;
				// Measured text is left-aligned at width/40 so that scrolled lines keep their
				// position; other text is centered.
				if (measure) {
					x = width / 40;
				} else {
					x = width - font.stringWidth(lines[line]) >> 1;
				}
				graphics.setFont(font);
				graphics.setColor(textColor);
				graphics.drawString(lines[line], x, y, Graphics.LEFT
						| Graphics.TOP);
				y += font.getHeight() + 1;
			} else {
				int x = width
						- TextRenderer.measureText(lines[line], fontKind) >> 1;
				TextRenderer.drawText(lines[line], fontKind, textColor, x, y,
						graphics);
				y += TextRenderer.getLineHeight(fontKind) + 1;
			}
		}
		// Returns the y position below the last drawn line so the caller can place the next block.
		return y;
	}

	/**
	 * Splits on newlines and drops trailing spaces, then breaks each paragraph that is too wide at
	 * the last space that fits, or inside a word when no space fits. A maxWidth below 2 and empty
	 * text both yield a single empty line.
	 */
	private static final String[] wrapText(Font font, String text, int maxWidth) {
		if (maxWidth < 2) {
			return new String[] { "" };
		}
		int len = text.length();
		int lineStart = 0;
		int count = 0;
		String[] lines = null;
		int nextStart;
		do {
			int lineEnd;
			if ((lineEnd = text.indexOf('\n', lineStart)) < 0) {
				lineEnd = len;
			}
			nextStart = lineEnd + 1;
			for (; lineEnd > lineStart
					&& text.charAt(lineEnd - 1) == ' '; lineEnd--) {
				;
			}
			int lineWidth;
			if (lineStart == lineEnd) {
				lineWidth = 0;
			} else {
				lineWidth = font.substringWidth(text, lineStart, lineEnd
						- lineStart);
			}
			if (lineWidth < maxWidth) {
				if (lines == null) {
					if (nextStart >= len) {
						lines = new String[1];
					} else {
						// The capacity guesses 8 px per character plus 2, so 100 characters at 200
						// px give 6 slots; the array grows by 4 when full and is trimmed to count
						// at the end.
						lines = new String[len * 8 / maxWidth + 2];
					}
				} else if (count == lines.length) {
					String[] old = lines;
					lines = new String[count + 4];
					System.arraycopy(old, 0, lines, 0, count);
				}
				lines[count] = text.substring(lineStart, lineEnd);
				count++;
			} else {
				int done = 0;
				int searchFrom = lineStart;
				int lastSpace = -1;
				String piece = null;
				do {
					int spaceIdx;
					// A space beyond lineEnd, or no space at all, counts as the end of the
					// paragraph.
					if ((spaceIdx = text.indexOf(' ', searchFrom)) < 0
							|| spaceIdx > lineEnd) {
						spaceIdx = lineEnd;
					}
					int w;
					if ((w = font.substringWidth(text, lineStart, spaceIdx
							- lineStart)) <= maxWidth) {
						if (spaceIdx >= lineEnd) {
							piece = text.substring(lineStart, spaceIdx);
							done = 1;
						} else {
							lastSpace = spaceIdx;
							// Skips a run of spaces so the next line does not start with one.
							for (searchFrom = spaceIdx + 1; searchFrom < lineEnd
									&& text.charAt(searchFrom) == ' '; searchFrom++) {
								;
							}
						}
					} else {
						if (lastSpace < 0) {
							// No space to break at: cut the word at the last fitting char
							String seg = text.substring(lineStart, spaceIdx);
							// At least one character is kept in each piece, so the outer loop
							// always advances.
							int fit = 1;
							while (fit < seg.length()) {
								if (font.substringWidth(seg, 0, fit) <= maxWidth) {
									fit++;
									continue;
								}
								if (fit > 1) {
									fit--;
								}
								break;
							}
							piece = seg.substring(0, fit);
							searchFrom = lineStart += fit;
							lastSpace = -1;
						} else {
							piece = text.substring(lineStart, lastSpace);
							// The next line starts after the spaces that follow the break.
							lineStart = searchFrom;
							lastSpace = -1;
						}
						if (lineStart >= lineEnd) {
							done = 1;
						}
					}
					if (piece != null) {
						if (lines == null) {
							lines = new String[len * 8 / maxWidth + 2];
						} else if (count == lines.length) {
							String[] old = lines;
							lines = new String[count + 4];
							System.arraycopy(old, 0, lines, 0, count);
						}
						lines[count] = piece;
						count++;
						piece = null;
					}
				} while (done == 0);
			}
			lineStart = nextStart;
		} while (nextStart < len);
		if (lines == null) {
			lines = new String[] { "" };
		} else if (count != lines.length) {
			String[] old = lines;
			lines = new String[count];
			System.arraycopy(old, 0, lines, 0, count);
		}
		return lines;
	}

	private void paintProgress(Graphics graphics) {
		if (barWidth == -1) {
			layoutProgressBar();
		}
		if (barWidth > 0) {
			int elapsed = (int) (System.currentTimeMillis() - startTime);
			// A startTime of 0 means no phase has started yet, and the bar is drawn empty.
			if (startTime == 0L) {
				elapsed = 0;
			}
			int percent;
			// For example, a 15000 ms duration with 6000 ms elapsed gives 40%, which fills 69 px
			// of a 174 px fill width.
			if ((percent = elapsed * 100 / progressDuration) > 100) {
				percent = 100;
			}
			graphics.setColor(barBackColor);
			graphics.fillRect(barX, barY, barWidth, barHeight);
			graphics.setColor(barBorderColor);
			graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
			int fillW;
			if ((fillW = fillMaxWidth * percent / 100) > 0) {
				GameCanvas.fillGradientRect(graphics, progressStartColor,
						progressEndColor, 33, 33, barX + barInset, barY + barInset,
						fillW, barThickness);
			}
			if (percent < 100) {
				progressDirty = true;
			}
		}
	}

	public final void loadLogo() {
		try {
			// The logo is loaded only once; the notify makes the run loop repaint with it.
			if (null != logo) {
				return;
			}
			synchronized (wakeLock) {
				logo = GameCanvas.loadImage("logo.png");
				if (logo != null) {
					dirty = true;
					wakeLock.notify();
				}
			}
		} catch (Exception ex) {
		}
	}

	public final void run() {
		// exitRequested stays true while the splash owns the screen and is cleared when GameCanvas
		// takes over.
		YGo.instance.exitRequested = true;
		synchronized (visibilityLock) {
			if (!shown) {
				YGo.display.setCurrent(this);
			}
		}
		loadLogo();
		lastActivity = System.currentTimeMillis();
		thread.setPriority(5);
		while (true) {
			l2: {
				// Keeps looping while active is set or no timeout has occurred. The loop ends when
				// the state's timeout passes in states 1072, 7500 or 0, or at the first timeout
				// after stopSplash has cleared active.
				if (active || !timedOut) {
					try {
						AdController controller;
						// An active ad keeps lastActivity current, so the screen never times out
						// while the ad plays.
						if ((controller = adController) != null
								&& controller.isActive()) {
							lastActivity = System.currentTimeMillis();
						} else if (System.currentTimeMillis() - lastActivity > stateTimeout) {
							timedOut = true;
							if (state == 1072 || state == 7500 || state == 0) {
								break l2;
							}
						}
						// Repaints fully when dirty or while an ad plays; otherwise it repaints
						// only the bar area while the bar is still filling.
						if (!dirty
								&& (controller == null || !controller
										.isActive())) {
							if (progressDirty) {
								repaint(barX, barY, barWidth, barHeight);
							}
						} else {
							dirty = false;
							repaint();
						}
						synchronized (wakeLock) {
							try {
								if (controller != null
										&& controller.isActive()) {
									// Ad frames are paced to 100 ms minus the time nextFrame took;
									// without an ad the loop wakes at least every 200 ms.
									long frameStart = System
											.currentTimeMillis();
									controller.nextFrame();
									int waitMs;
									if ((waitMs = 100 - (int) (System
											.currentTimeMillis() - frameStart)) > 0) {
										wakeLock.wait(waitMs);
									}
								} else {
									wakeLock.wait(200L);
								}
							} catch (Exception ex) {
							}
							continue;
						}
					} catch (Exception ex) {
						continue;
					}
				}
			}
			// States 1072, 7500, 6, 7, 8 and 9 end by exiting the application; any other state
			// hands the display to GameCanvas.
			if (state != 1072 && state != 7500 && state != 8
					&& state != 9 && state != 6 && state != 7) {
				l3: {
					try {
						// State 0 drops the instance so that a later getInstance creates a new
						// splash.
						if (state == 0) {
							instance = null;
						}
						if (state != 8 && state != 9
								&& state != 6 && state != 7) {
							busy = false;
							YGo.display.setCurrent(GameCanvas.getInstance());
							YGo.instance.exitRequested = false;
							GameCanvas.getInstance().sizeChanged(screenWidth,
									screenHeight);
						}
					} catch (Exception ex) {
						// Every exit path notifies exitLock and clears thread, so a caller blocked
						// in stopSplash wakes up.
						synchronized (exitLock) {
							if (exitLock != null) {
								exitLock.notifyAll();
							}
							thread = null;
							break l3;
						}
					} catch (Throwable t) {
						synchronized (exitLock) {
							if (exitLock != null) {
								exitLock.notifyAll();
							}
							thread = null;
						}
						throw t;
					}
					synchronized (exitLock) {
						if (exitLock != null) {
							exitLock.notifyAll();
						}
						thread = null;
					}
				}
			} else {
				YGo.instance.exitApp();
			}
			return;
		}
	}

	public static void stopSplash() {
		visibleFlag = false;
		SplashScreen splash;
		if ((splash = instance) != null) {
			// While state 1500 is showing, the splash is not stopped; only its queued state is
			// dropped.
			if (splash.state == 1500) {
				splash.pendingState = -1;
				busy = false;
				return;
			}
			if (splash.active) {
				// Stores how long the 2501 phase took; applyConfig later uses this value plus one
				// as the progress duration.
				if (splash.state == 2501) {
					Storage.setSetting(40, new Integer(
							(int) (System.currentTimeMillis() - startTime)));
				}
				try {
					// Clearing active and waking the loop lets run finish while the caller waits
					// on exitLock. The finally block resets the statics even if the wait throws.
					splash.active = false;
					synchronized (splash.wakeLock) {
						splash.wakeLock.notify();
					}
					synchronized (exitLock) {
						if (instance != null && instance.thread != null) {
							exitLock.wait();
						}
					}
				} catch (Exception ex) {
					return;
				} finally {
					exitLock = null;
					instance = null;
					busy = false;
				}
				return;
			}
		}
	}

	public static boolean isDisabled() {
		return false;
	}

	public final void sizeChanged(int width, int height) {
		if (instance != null) {
			screenHeight = instance.getHeight();
			screenWidth = instance.getWidth();
			instance.layoutProgressBar();
		}
		if (visibleFlag) {
			// Once the canvas is visible and the width matches ResourceConfig.displayWidth, leaves
			// state 1500 for the queued state, or for state 0 when nothing is queued.
			if (state == 1500 && ResourceConfig.displayWidth == width) {
				state = pendingState;
				setState(state == -1 ? 0 : state);
				return;
			}
		} else {
			// While hidden, the change is deferred until showNotify.
			sizeChangedPending = true;
		}
	}

	public final void keyRepeated(int keyCode) {
		AdController controller;
		if ((controller = adController) != null && controller.isActive()) {
			return;
		}
	}

	private void scrollList(int gameAction) {
		if (lineCount > 0) {
			// Canvas game action 6 is DOWN and 1 is UP. DOWN stops once the last visible line
			// reaches lineCount, so 12 lines with 8 visible allow offsets 0 to 4.
			if (gameAction == 6) {
				if (scrollOffset < lineCount
						&& scrollOffset + visibleLines < lineCount) {
					scrollOffset++;
				}
			} else if (gameAction == 1 && scrollOffset > 0) {
				scrollOffset--;
			}
			repaint();
		}
	}

	public final void keyPressed(int keyCode) {
		AdController controller;
		if ((controller = adController) != null && controller.isActive()) {
			controller.handleKey(keyCode, getGameAction(keyCode));
		} else {
			int gameAction = getGameAction(keyCode);
			// In the message states, FIRE (8) switches to state 1072 and any other key scrolls.
			if (state == 9 || state == 6 || state == 7 || state == 8
					|| state == 11) {
				if (gameAction == 8) {
					setState(1072);
					repaint();
				} else {
					scrollList(gameAction);
				}
			}
			// In state 4, FIRE takes the left action, and any key that is not a direction and has
			// a code below 31 takes the right action.
			if (state == 4) {
				scrollList(gameAction);
				if (gameAction == 8) {
					performLeftAction();
				} else {
					if (gameAction != 6 && gameAction != 1 && gameAction != 2
							&& gameAction != 5 && keyCode < 31) {
						performRightAction();
					}
				}
			}
		}
	}

	private void retryConnection() {
		startTime = System.currentTimeMillis();
		setState(2502);
		if (!AppConfig.NoServiceRepaintsCall) {
			serviceRepaints();
		}
		// completeFirstRun runs on a new thread, so this call returns without waiting for it.
		new Thread() {
			public final void run() {
				Thread.yield();
				YGo.instance.completeFirstRun();
			}
		}.start();
	}

	private void layoutProgressBar() {
		if (barHeight > 0) {
			// For a 240x320 screen with a 24 px frame and 18 px thickness: width 180, x 30, y 240,
			// inset 3 and fill width 174.
			barWidth = screenWidth - (screenWidth >> 2);
			barInset = barHeight - barThickness >> 1;
			fillMaxWidth = barWidth - barInset * 2;
			barX = screenWidth - barWidth >> 1;
			barY = screenHeight - (screenHeight >> 2);
		}
	}

	public final void hideNotify() {
		visibleFlag = false;
	}

	public final void showNotify() {
		visibleFlag = true;
		if (sizeChangedPending) {
			sizeChangedPending = false;
			sizeChanged(getWidth(), getHeight());
		}
	}

	public final void pointerPressed(int x, int y) {
		AdController controller;
		if ((controller = adController) != null && controller.isActive()) {
			controller.handlePointer(x, y);
		} else {
			// Only taps in the bottom 20 px count: a tap within 20 px of the center acts as the
			// center key, and a tap anywhere else in that strip acts as the right key.
			if (screenHeight != 0 && screenWidth != 0) {
				if (y > screenHeight - 20) {
					int half = screenWidth / 2;
					if (x > half - 20 && x < half + 20) {
						if (state != 9 && state != 6 && state != 7
								&& state != 8 && state != 11) {
							performLeftAction();
						} else {
							setState(1072);
							repaint(0, 0, screenWidth, screenHeight);
						}
					} else {
						performRightAction();
					}
				}
			}
		}
	}

	private void performLeftAction() {
		// With only the left key enabled this exits; otherwise it passes promptArg to
		// openUrlAndExit and then exits.
		if (leftSoftEnabled && !rightSoftEnabled) {
			YGo.instance.exitApp();
		} else {
			YGo.instance.openUrlAndExit(promptArg);
			YGo.instance.exitApp();
		}
	}

	private void performRightAction() {
		// With only the right key enabled this retries the connection, with both keys enabled it
		// exits, and with the right key off it does nothing.
		if (!leftSoftEnabled && rightSoftEnabled) {
			retryConnection();
			return;
		}
		if (rightSoftEnabled) {
			YGo.instance.exitApp();
		}
	}
}
