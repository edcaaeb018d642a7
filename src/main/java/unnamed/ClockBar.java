/*
 * Draws a status bar strip with a left icon or alert hint, a title clipped to the leftover width,
 * an optional soft-key label at the right and an optional clock. Timer event codes drive it: 0
 * flips the arrow animation shown while pressed, 4 blinks the alert icon and retires it after six
 * seconds, 128 refreshes the clock text, 2 shows a memory readout and 8 a status line. acceptEvent
 * updates the shared state for a code, processKey paints that code's piece, and getOffsets returns
 * the rectangle it covers. The on... callbacks schedule and cancel those timers on GameCanvas.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The top menu bar showing a clock in the right side.
public final class ClockBar extends AlertPanel {

    /**
     * Filled lazily by acceptEvent with the CommonUtils class object, which is used only as the
     * monitor around clock formatting.
     */
    public static Class cachedClass;

    private Image icon;
    /**
     * Delays handed to scheduleTimer for event 4 (alert hint), event 0 (arrows while pressed) and
     * event 128 (clock refresh).
     */
    public long showDelay = 300;
    public long hideDelay = 1 * 1000;
    public long clockDelay = 30 * 1000;
    /**
     * Vertical extent of the arrow pair, used by paintArrows to centre them; it is built from
     * image widths plus the configured gap.
     */
    private int arrowSpan;
    /**
     * Side the large arrow is drawn on; each event 0 in acceptEvent flips it.
     */
    private boolean arrowLeft;
    private Image[] arrows;
    private int iconWidth;
    private int leftArrowX;
    private int rightArrowX;
    private int arrowOffsetY;
    private int timeWidth;
    /**
     * Stays empty until the first clock event formats it; acceptEvent checks for the empty string
     * to decide whether a -2 request must format it.
     */
    private String timeText = "";
    private int iconPadding;
    /**
     * Image set by onIconChanged; when not null it replaces the default icon in state 0.
     */
    private Image overlay = null;

    public ClockBar() {
        icon = GameCanvas.loadImage("icn_ybang_sml.png");
        iconPadding = 0;
        arrows = new Image[2];
        arrows[0] = GameCanvas.loadSkinImage(ResourceConfig.animationLarge);
        arrows[1] = GameCanvas.loadSkinImage(ResourceConfig.animationSmall);
        arrowLeft = true;
        iconWidth = icon.getWidth();
        arrowSpan = arrows[0].getWidth() + arrows[1].getWidth() + ResourceConfig.animationVDistance;
        // Arrow positions are derived once from image sizes. With icon width 20, small arrow width
        // 6, large arrow width 8 and horizontal offset 2, leftArrowX = 10 + 3 - 2 - 8 = 3 and
        // rightArrowX = 10 - 3 + 2 = 9, placing the large arrow either side of the centred small
        // one.
        leftArrowX = (iconWidth >> 1) + (arrows[1].getWidth() >> 1) - ResourceConfig.animationHOffset - arrows[0].getWidth();
        rightArrowX = (iconWidth >> 1) - (arrows[1].getWidth() >> 1) + ResourceConfig.animationHOffset;
        arrowOffsetY = ResourceConfig.animationVDistance + arrows[1].getWidth();
        // timeWidth must be set before the first paint, because both the clock position and the
        // title width subtract it.
        updateTimeWidth();
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        updateTimeWidth();
    }

    private void updateTimeWidth() {
        // Measures the time format filled with fixed placeholder parts rather than the current
        // time, so the clock slot has one width and the title does not shift as the minutes
        // change.
        timeWidth = TextRenderer.measureText(CommonUtils.formatString(
            TokenTable.tokenTable[0x56E],
            new Object[] {"00", "00", "am", "00", "00"}), 1);
    }

    public final void onExit() {
        // Reloads the icon and arrow images; unlike the constructor it leaves iconWidth and the
        // arrow geometry as they were.
        icon = GameCanvas.loadImage("icn_ybang_sml.png");
        iconPadding = 0;
        arrows = new Image[2];
        arrows[0] = GameCanvas.loadSkinImage(ResourceConfig.animationLarge);
        arrows[1] = GameCanvas.loadSkinImage(ResourceConfig.animationSmall);
    }

    public final void paint(Graphics g) {
        // Nothing is painted once the app has been asked to exit.
        if (YGo.instance.exitRequested) {
            return;
        }
        int textX = ResourceConfig.layoutStandardMargin;
        // hidden is reset on every paint, so the following branch always clears needsRedraw.
        hidden = false;
        if (!hidden) {
            needsRedraw = false;
        }
        if (!alertsEnabled && AppConfig.ShowStatusBarClock) {
            // Passing -2 makes acceptEvent format the time only while timeText is still empty, so
            // the first paint shows a clock without waiting for the first timer.
            acceptEvent(128, -2L);
            // Subtracting the current translation makes this an absolute move: the origin lands at
            // posX + width - timeWidth - iconPadding, and the next translate returns it to posX.
            g.translate(posX + width - timeWidth - iconPadding - g.getTranslateX(), 0);
            paintTime(g);
            g.translate(posX - g.getTranslateX(), 0);
        }
        int rightMenuWidth = 0;
        if ((kind & 1) != 0) {
            try {
                Command softKey;
                if ((softKey = MenuScreen.getSoftKey(2)) != null) {
                    // A fixed 60-pixel strip at the display's right edge holds the label of soft
                    // key 2, drawn from absolute x 0.
                    int sbMenuWidth = 60;

                    g.translate(-g.getTranslateX(), 0);

                    g.setColor(ResourceConfig.carouselRightUpperBackgroundColor);
                    g.fillRect(ResourceConfig.displayWidth - sbMenuWidth, 0, sbMenuWidth, height);

                    String txt;
                    int tw;
                    if ((tw = TextRenderer.measureText((txt = softKey.getLabel()), 0)) > sbMenuWidth) {
                        txt = TextRenderer.ellipsize(txt, sbMenuWidth, 0);
                    }

                    // A label that fits is right-aligned, so width 40 on a 240-pixel display
                    // starts at 200; an ellipsized label starts at the strip's left edge.
                    TextRenderer.drawText(txt, 0,
                        ResourceConfig.carouselRightFontColor,
                        (tw > sbMenuWidth) ? (ResourceConfig.displayWidth - sbMenuWidth)
                            : (ResourceConfig.displayWidth - tw), 0, g);

                    // Reserves 70 pixels when narrowing the title, more than the 60-pixel strip
                    // itself.
                    rightMenuWidth = 70;
                    g.translate(posX - g.getTranslateX(), 0);
                }
            } catch (Exception e) {
                // A failure while drawing the soft key is printed and the rest of the bar still
                // paints.
                e.printStackTrace();
            }
        }
        // Icon on the left.
        if (listener != null && (!pressed || alertsEnabled)) {
            // In state 0 the overlay image wins over the default icon and textX moves 2 pixels
            // past whichever was drawn; other states draw the blinking alert hint instead.
            if (state == 0) {
                if (overlay != null) {
                    g.drawImage(overlay, 0, height / 2, Graphics.LEFT | Graphics.VCENTER);
                    textX = overlay.getWidth() + 2;
                } else if (icon != null) {
                    g.drawImage(icon, 0, 0, Graphics.LEFT | Graphics.TOP);
                    textX = icon.getWidth() + 2;
                }
            } else {
                paintHint(g);
            }
        }
        // Arrows are painted only while pressed, with alerts off and state not 1.
        if (state != 1 && !alertsEnabled && pressed) {
            paintArrows(g);
        }
        // The title never starts left of the default icon's width plus 2, even when no icon was
        // drawn.
        if (icon.getWidth() + 2 > textX) {
            textX = icon.getWidth() + 2;
        }
        String paintText;
        if (listener != null) {
            int textStyle = TextRenderer.getColorStyle(8);
            int textColor = TextRenderer.getColor(8);
            // The title gets what remains after the icon, the clock slot and any soft-key reserve.
            int textWidth = width - textX - timeWidth - rightMenuWidth;
            // Centres the text line vertically; for non-native fonts the glyph gap is also
            // subtracted.
            int textY = (height - TextRenderer.getLineHeight(textStyle)) / 2 - (TextRenderer.isNativeFontMode() ? 0 : TextRenderer.getGlyphGap(textStyle));

            // A set message wins; otherwise pendingText, then the listener's title, and
            // alertsEnabled forces token 0x507.
            if (message != null) {
                paintText = message;
            } else {
                paintText = pendingText != null ? pendingText : listener.getDisplayTitle();
                if (alertsEnabled) {
                    paintText = TokenTable.tokenTable[0x507];
                }
                if (paintText == null) {
                    // With no text the paint ends here, drawing no title.
                    return;
                }
                String[] parts;
                // Only the part before the first tab is shown, so "Inbox\t3" becomes "Inbox".
                if ((parts = CommonUtils.splitString(paintText, '\t')).length > 1) {
                    paintText = parts[0];
                }
            }
            paintText = TextRenderer.ellipsize(paintText, textWidth, textStyle);
            TextRenderer.drawText(paintText, textStyle, textColor, textX, textY, g);
        }
    }

    private void paintArrows(Graphics g) {
        // Centres the arrow group: height 20 and arrowSpan 16 give startY 2.
        int startY = (height >> 1) - (arrowSpan >> 1);
        // Clears the icon column first so the previous arrow frame does not remain.
        fillBackground(g, 0, 0, iconWidth, height);
        // In alert mode only the icon is redrawn over the cleared column.
        if (alertsEnabled) {
            if (listener != null && icon != null) {
                g.drawImage(icon, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            return;
        }
        g.drawImage(arrows[1], iconWidth >> 1, startY, Graphics.HCENTER | Graphics.TOP);
        if (arrowLeft) {
            g.drawImage(arrows[0], leftArrowX, startY + arrowOffsetY, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(arrows[0], rightArrowX, startY + arrowOffsetY, Graphics.LEFT | Graphics.TOP);
        }

        // Restore the vertical translation.
        g.translate(0, posY - g.getTranslateY());
    }

    private void paintHint(Graphics g) {
        // Elapsed time picks the phase: under 3 seconds the icon shows only while newAlert is set,
        // which acceptEvent(4) toggles, so it blinks; from 3 seconds it stays on; from 6 seconds
        // the alert moves to state 4, its message is cleared and its timer cancelled, though this
        // frame still draws the icon.
        long timer = System.currentTimeMillis() - timestamp;
        // The background is cleared first so a skipped blink frame leaves the area empty.
        fillBackground(g, 0, 0, AlertPanel.alertIcon.getWidth(), height);
        if (timer <= 3000) {
            if (!newAlert) {
                return;
            }
        } else if (timer >= 6000 && state != 4) {
            state = 4;
            message = null;
            GameCanvas.getInstance().cancelTimer(4, this);
        }
        g.drawImage(AlertPanel.alertIcon, 0, height / 2, Graphics.LEFT | Graphics.VCENTER);
    }

    public final boolean processKey(int event, Graphics g) {
        // Painting happens only when this bar is the canvas overlay; every path returns true.
        if (this != GameCanvas.getInstance().overlay) {
            return true;
        }
        // Event 0 paints only the arrows and stops, unless state is 1.
        if (event == 0 && state != 1) {
            paintArrows(g);
            return true;
        }
        if (event == 4) {
            paintHint(g);
        }
        // Alert mode suppresses the clock, memory and status painting.
        if (alertsEnabled) {
            return true;
        }
        if (event == 128 && AppConfig.ShowStatusBarClock) {
            paintClock(g);
        }
        if (2 == event) {
            paintMemory(g);
        }
        if (8 == event) {
            paintVersion(g);
        }
        return true;
    }

    private static void paintMemory(Graphics g) {
        // Requests garbage collection first so the free figure is not held down by uncollected
        // garbage.
        System.gc();
        int w = ResourceConfig.displayWidth / 2;
        int h = 18;
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        long totalMem = Runtime.getRuntime().totalMemory() / 1000;
        long freeMem = Runtime.getRuntime().freeMemory() / 1000;
        // Values are in thousands of bytes as total-free=used, so 2000 and 500 give
        // "2000-500=1500".
        String memStr = "" + totalMem + "-" + freeMem + "=" + (totalMem - freeMem);
        TextRenderer.drawText(memStr, 0, 0, 3, 0, g);
    }

    private static void paintVersion(Graphics g) {
        int w = ResourceConfig.displayWidth - 30;
        int h = 18;
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        String status = TraceLog.getStatus();
        TextRenderer.drawText(status, 0, 0, 3, 0, g);
    }

    private void paintClock(Graphics g) {
        paintTime(g);
    }

    private void paintTime(Graphics g) {
        if (AppConfig.ShowStatusBarClock) {
            int textStyle = TextRenderer.getColorStyle(1);
            int textColor = TextRenderer.getColor(1);
            // Clears only the clock slot, one pixel short of the bar height, then draws the cached
            // timeText without reformatting it.
            fillBackground(g, 0, 0, timeWidth, height - 1);
            int y = (height - TextRenderer.getLineHeight(textStyle)) / 2;
            TextRenderer.drawText(timeText, textStyle, textColor, 0, y, g);
        }
    }

    public final int[] getOffsets(int event) {
        // Area to repaint for each timer event.
        if ((event == 0 && pressed)) {
            // While pressed, the icon column is returned unless a redraw is pending or the bar is
            // hidden with decorator rendering on; four -1 values mean nothing to repaint.
            if (!needsRedraw && !(hidden && ResourceConfig.specialAdvertisementDecoratorRendering)) {
                return new int[] {posX, 0, iconWidth, height - 1};
            } else {
                return new int[] {-1, -1, -1, -1};
            }
        } else if (4 == event) {
            int alertWidth;
            alertWidth = AlertPanel.alertIcon.getWidth() + 1;
            return new int[] {posX, posY, alertWidth, height};
        } else if (AppConfig.ShowStatusBarClock && 128 == event) {
            // Same slot that paint translates to for the clock.
            return new int[] {posX + width - timeWidth - iconPadding, posY, timeWidth, height - 1};
        } else if (2 == event) {
            int w = ResourceConfig.displayWidth / 2;
            int h = 18;
            return new int[] {w, 0, w, h};
        } else if (8 == event) {
            int w = ResourceConfig.displayWidth - 30;
            int h = 18;
            // Centred strip: a 240-pixel display gives width 210 starting at x 15.
            int x = (ResourceConfig.displayWidth - w) / 2;
            return new int[] {x, 0, w, h};
        }
        return new int[] {-1, -1, -1, -1};
    }

    public final boolean acceptEvent(int event, long data) {
        if (event == 0) {
            arrowLeft = !arrowLeft;
        }
        // Event 4 flips the blink phase; from 3 seconds it sets state 2, and from 6 seconds it
        // ends the alert, requests a repaint and returns false.
        if (event == 4) {
            newAlert = !newAlert;
            long timer;
            if (((timer = System.currentTimeMillis() - timestamp) >= 3000)) {
                state = 2;
                if (timer >= 6000) {
                    GameCanvas.getInstance().cancelTimer(4, this);
                    state = 4;
                    message = null;
                    GameCanvas.getInstance().requestPaint(this);
                    return false;
                }
            }
        }
        if (AppConfig.ShowStatusBarClock && event == 128) {
            // Without an overlay, clock events are refused with false.
            if (GameCanvas.getInstance().overlay == null) {
                return false;
            }
            // data -2, as sent by paint, only fills an empty timeText and leaves an existing one
            // unchanged.
            if (data == -2L && timeText.length() != 0) {
                return true;
            }
            Class cp;
            // The class is looked up once and cached in the static field; its object is the lock
            // held while the time is formatted from the current calendar.
            if (cachedClass == null) {
                cp = loadClass("unnamed.CommonUtils");
                cachedClass = cp;
            } else {
                cp = cachedClass;
            }
            synchronized (cp) {
                timeText = CommonUtils.formatTime(CommonUtils.getCalendar(null), false);
            }
        }
        return true;
    }

    public final boolean isBusy() {
        return hidden;
    }

    private static void fillBackground(Graphics g, int x, int y, int w, int h) {
        // Without a top border image the area is filled with the first non-zero of two configured
        // colours; otherwise the border image is tiled left to right from x at its own height, and
        // h is not used.
        if (GameCanvas.topBorder == null) {
            g.setColor(GameCanvas.firstNonZero(ResourceConfig.graphicsBackground, ResourceConfig.graphicsBackgroundTop));
            g.fillRect(x, y, w, h);
        } else {
            for (int i = 0; i < w; i += GameCanvas.topBorder.getWidth()) {
                g.drawImage(GameCanvas.topBorder, x + i, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void onAppear() {
        if (AppConfig.ShowStatusBarClock) {
            // The clock refresh timer runs only while the bar is shown and the clock is enabled.
            GameCanvas.getInstance().scheduleTimer(128, this, clockDelay);
        }
    }

    public final void onDisappear() {
        if (AppConfig.ShowStatusBarClock) {
            GameCanvas.getInstance().cancelTimer(128, this);
        }

    }

    public final void onOpen() {
        // Memory readout (event 2) after 1000.
        GameCanvas.getInstance().scheduleTimer(2, this, 1000);
    }

    public final void onClose() {
        // Status line (event 8) after 3000; onEnter cancels it if it has not yet fired.
        GameCanvas.getInstance().scheduleTimer(8, this, 3000);
    }

    public final void onEnter() {
        GameCanvas.getInstance().cancelTimer(8, this);
    }

    public final void onPressedChanged(boolean down) {
        if (down) {
            // The arrow timer starts only when this bar is the overlay; release cancels it and
            // repaints to bring back the icon.
            if (GameCanvas.getInstance().overlay == this) {
                GameCanvas.getInstance().scheduleTimer(0, this, hideDelay);
            }
        } else {
            GameCanvas.getInstance().cancelTimer(0, this);
            if (GameCanvas.getInstance().overlay == this) {
                GameCanvas.getInstance().requestPaint(this);
            }
        }
    }

    public final void onMessageChanged(String alertBase64) {
        // A non-null message starts the alert hint timer when an overlay exists; null or no
        // overlay cancels it, and the bar repaints in both cases.
        if (alertBase64 != null && GameCanvas.getInstance().overlay != null) {
            GameCanvas.getInstance().scheduleTimer(4, this, showDelay);
        } else {
            GameCanvas.getInstance().cancelTimer(4, this);
        }
        GameCanvas.getInstance().requestPaint(this);
    }

    public final void onIconChanged(Image alertImage) {
        // Null brings back the default icon on the next paint.
        overlay = alertImage;
        GameCanvas.getInstance().requestPaint(this);
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class surfaces as an Error carrying the original message instead of a
            // checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
