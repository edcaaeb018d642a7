/*
 * Extends the LCDUI Command with display data (key code, anchor, slot, highlight flag,
 * sub-commands, payload and a component) and builds button icons labelled with a phone key.
 * getKeyIcon fills a colour, draws the shared button image and centres one glyph cut from a strip
 * of twelve, then hands the result and the fill colour to GameCanvas.makeTransparentImage. Both
 * source images are loaded on first use and kept in static fields for later calls.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphCommand extends Command {

    public UiComponent tileInfo;
    public boolean highlighted;
    public int keyCode;
    public int anchor;
    public int slot;
    public Object payload;
    public Command[] subCommands;
    private static Image optionsButton;
    private static Image glyphs;
    private static int glyphWidth;
    private static Image[] iconCache;

    /**
     * Each constructor resets the fields and then stores slot over the -1 default; keyCode -99999
     * marks a command that has no key icon.
     */
    public GlyphCommand (String s, Command[] subs, int i, int j, int slot) {
        super(s, i, j);
        this.highlighted = false;
        this.slot = -1;
        this.tileInfo = null;
        this.keyCode = -99999;
        this.anchor = 0;
        this.subCommands = null;
        this.slot = slot;
        this.subCommands = subs;
    }

    public GlyphCommand (String s, int i, int j, int slot) {
        super(s, i, j);
        this.highlighted = false;
        this.slot = -1;
        this.tileInfo = null;
        this.keyCode = -99999;
        this.anchor = 0;
        this.subCommands = null;
        this.slot = slot;
    }

    /**
     * Copies only the label, type and priority from the given command, so sub-commands stay null.
     */
    public GlyphCommand (Command command, int slot) {
        super(command.getLabel(), command.getCommandType(), command.getPriority());
        this.highlighted = false;
        this.slot = -1;
        this.tileInfo = null;
        this.keyCode = -99999;
        this.anchor = 0;
        this.subCommands = null;
        this.slot = slot;
    }

    /**
     * Returns this so the call can be chained with setAnchor.
     */
    public final GlyphCommand setKeyCode (int i) {
        this.keyCode = i;
        return this;
    }

    public final GlyphCommand setAnchor (int i) {
        this.anchor = i;
        return this;
    }

    /**
     * Returns null for the -99999 key code, when either image fails to load, or on any exception.
     */
    public static Image getKeyIcon (int keyCode) {
        Image image = null;
        if (keyCode != -99999) {
            int j1 = 0;
            // Digits '1' to '9' map to glyph columns 1 to 9, '*' to 10 and '#' to 11; any other
            // code falls through to column 0.
            switch (keyCode) {
            default:
                break;

            case 49: // '1'
                j1 = 1;
                break;

            case 50: // '2'
                j1 = 2;
                break;

            case 51: // '3'
                j1 = 3;
                break;

            case 52: // '4'
                j1 = 4;
                break;

            case 53: // '5'
                j1 = 5;
                break;

            case 54: // '6'
                j1 = 6;
                break;

            case 55: // '7'
                j1 = 7;
                break;

            case 56: // '8'
                j1 = 8;
                break;

            case 57: // '9'
                j1 = 9;
                break;

            case 42: // '*'
                j1 = 10;
                break;

            case 35: // '#'
                j1 = 11;
                break;
            }
            if (iconCache[j1] != null) {
                return iconCache[j1];
            }
            try {
                if (optionsButton == null)
                    optionsButton = GameCanvas.loadImage("options_button.png");
                if (glyphs == null) {
                    glyphs = GameCanvas.loadImage("options_glyphs.png");
                    // The strip holds twelve equal columns, so a 240-pixel strip gives 20-pixel
                    // glyphs.
                    glyphWidth = glyphs.getWidth() / 12;
                }
                if (optionsButton != null && glyphs != null) {
                    int i2;
                    if (AppConfig.LGWAForSeveralGraphicProblems)
                        i2 = 0xf80000;
                    else
                        i2 = 0xff0000;
                    int j2 = optionsButton.getWidth();
                    int k2 = optionsButton.getHeight();
                    Image image1 = Image.createImage(j2, k2);
                    Graphics g = image1.getGraphics();
                    g.setColor(i2);
                    g.fillRect(0, 0, j2, k2);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, which places the button at the
                    // top-left corner.
                    g.drawImage(optionsButton, 0, 0, 20);
                    int l2 = glyphs.getHeight();
                    // Copies column j1 and centres it: a 40-pixel-wide button with 20-pixel glyphs
                    // puts '#' (column 11, source x 220) at x 10.
                    GameCanvas.drawImageClipped(g, glyphs, j1 * glyphWidth, 0, glyphWidth, l2, (j2 - glyphWidth) / 2, (k2 - l2) / 2);
                    image = GameCanvas.makeTransparentImage(image1, 0xff000000 | i2);
                    // Only caching mode 2 keeps the icon; in any other mode every call builds a
                    // new image.
                    if (AppConfig.CarouselCachingMode == 2)
                        iconCache[j1] = image;
                }
            } catch (Exception e) {
                image = null;
            }
        }
        return image;
    }

    static {
        optionsButton = null;
        glyphs = null;
        glyphWidth = 0;
        iconCache = new Image[12];
    }
}
