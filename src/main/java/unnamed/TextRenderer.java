/*
 * Renders text either with the platform's native fonts or with bitmap glyph sheets loaded as PNG
 * resources, and provides the width measuring, ellipsizing and word wrapping that layout code
 * needs. applyFontMode switches between the two modes; in each mode it rebuilds the per-font
 * metrics, the colour table and the colour-style table, which all live in static fields shared by
 * every draw and measure call. In native mode the metrics come from rendering sample characters
 * off-screen and scanning their pixels. In bitmap mode, CSV metrics fill 256-entry tables per font
 * plus hashtables for code points above 255, and palette-patched copies of each sheet give one
 * image per colour style. setLocale picks the mode from the locale, the available font resources
 * and whether lockLocale has been called.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TextRenderer {
	/**
	 * Advance widths for code points 0 to 255, laid out as font index shifted left by 8 plus code
	 * point, so each bitmap font owns 256 slots; slots 5 and 6 of each font are reused to hold the
	 * gap and tracking values.
	 */
	private static byte[] glyphAdvances = null;
	/**
	 * Source x of each Latin-1 glyph in its sheet, using the same font<<8 + code point index as
	 * glyphAdvances.
	 */
	private static short[] glyphX = null;
	private static short[] glyphY = null;

	/**
	 * Per-font tables for code points above 255, keyed by Integer code point: the widths maps hold
	 * a Byte advance and the coords maps hold a {x, y} short pair. Suffix 0, 1 or 2 is the bitmap
	 * font index; font 3 uses the suffix-0 tables.
	 */
	private static Hashtable wideWidths1 = null;
	private static Hashtable wideCoords1 = null;

	private static Hashtable wideWidths0 = null;
	private static Hashtable wideCoords0 = null;

	private static Hashtable wideWidths2 = null;
	private static Hashtable wideCoords2 = null;

	/**
	 * Three sheets per bitmap font, indexed as font*3 + colour style (0, 1 or 2), matching the
	 * style chosen in drawTextRange.
	 */
	private static Image[] glyphImages = null;
	private static boolean nativeFontMode = true;

	private static boolean specialGlyphsActive = false;
	private static boolean specialLocaleActive = false;

	/**
	 * Per-font offsets measured in native mode only; both arrays are set to null when bitmap fonts
	 * are loaded.
	 */
	private static int[] ascents;
	private static int[] baselines;

	/**
	 * Returned by getGlyphGap in native mode; buildNativeFonts replaces it when the configured
	 * line spacing is positive.
	 */
	private static int defaultSize = 3;
	private static Font[] fonts;

	/**
	 * Static fields initialise in textual order, so these three arrays must stay above instance:
	 * the constructor at the next field already writes into them through applyFontMode.
	 */
	private static final int[] colors = new int[23];
	private static final int[] lineHeights = new int[4];
	private static final int[] colorStyles = new int[23];
	/**
	 * Created during class initialisation, before locale below is assigned, so the first native
	 * font measurement sees a null locale and draws no locale sample characters.
	 */
	private static TextRenderer instance = new TextRenderer();

	private static String locale = "en";
	/**
	 * Stays false until lockLocale runs; while false, setLocale always chooses native fonts.
	 */
	private boolean localeFixed = false;
	/**
	 * Readiness of configuration and resource data at the last mode change; applyFontMode compares
	 * it with the current readiness to decide whether to rebuild.
	 */
	private boolean lastNativeLayout = false;
	
	public static Class ownerClass;

	public static TextRenderer getInstance() {
		return instance;
	}

	public static boolean isNativeFontMode() {
		return nativeFontMode;
	}

	public static boolean isSpecialGlyphsActive() {
		return specialGlyphsActive;
	}

	public static boolean isSpecialLocaleActive() {
		return specialLocaleActive;
	}

	private TextRenderer() {
		// Native fonts are built first and forced, so fonts, baselines and colours are usable
		// before any locale is set.
		applyFontMode(true, true);
	}

	/**
	 * Returns true when all three fonts are in Storage. As soon as one is missing, the answer
	 * depends only on whether all three PNGs are bundled as classpath resources, whatever else is
	 * stored.
	 */
	public final boolean hasFontResources() {
		String[] names = fontResourceNames();
		for (int i = 0; i < names.length; i++) {
			if (Storage.get(AppConfig2.StoragePrefix + names[i]) == null) {
				boolean all = true;
				for (int j = 0; j < names.length; j++) {
					// ownerClass is resolved lazily and shared with loadBitmapFonts for resource
					// lookups.
					if (ownerClass==null)ownerClass = TextRenderer.loadClass("unnamed.TextRenderer");
					if (ownerClass.getResourceAsStream("/ygo_uid/" + names[j] + ".png") == null) {
						all = false;
						break;
					}
				}

				return all;
			}
		}

		return true;
	}

	public final void applyFontMode( boolean native_mode, boolean forced )
	{
		// Readiness is computed before the comparison so a change in it triggers a rebuild even
		// when the mode request is unchanged.
		boolean cfg_and_rms_ready = AppConfig.ensureInitialized() && ResourceConfig.isDataReady();

		if( forced || (nativeFontMode != native_mode) || (lastNativeLayout != cfg_and_rms_ready) )
		{
			// A request for bitmap mode is ignored when the previous layout was ready and glyph
			// sheets are already loaded; native requests always proceed.
			if( native_mode || !lastNativeLayout || (glyphImages == null) )
			{
				nativeFontMode = native_mode;
				lastNativeLayout = cfg_and_rms_ready;

				if( nativeFontMode )
				{
					buildNativeFonts();
				}
				else
				{
					loadBitmapFonts();
				}

				// Colours and styles depend on nativeFontMode and specialLocaleActive, so they are
				// rebuilt after every mode switch.
				buildColors();
				buildColorStyles();
			}
		}
	}

	private void buildNativeFonts()
	{
		// Entering native mode drops every bitmap table so measuring and drawing cannot mix the
		// two modes.
		fonts = new Font[4];
		ascents = new int[4];
		baselines = new int[4];
		glyphImages = null;
		glyphAdvances = null;
		glyphX = null;
		glyphY = null;
		wideWidths1 = null;
		wideCoords1 = null;
		wideWidths0 = null;
		wideCoords0 = null;
		wideWidths2 = null;
		wideCoords2 = null;
		String[] fts;

		if( AppConfig.ensureInitialized() )
		{
			// Each spec is "FACE|STYLE|SIZE"; the loop below reads exactly three parts, and
			// unknown tokens fall back to proportional, plain and small.
			fts = new String[]{ AppConfig.NativeFont_Regular, AppConfig.NativeFont_Header, AppConfig.NativeFont_Emphasis, AppConfig.NativeFont_SoftBold };

			if( AppConfig.NativeFont_LineSpacing > 0 )
			{
				defaultSize = AppConfig.NativeFont_LineSpacing;
			}
		}
		else
		{
			fts = new String[]{ "FACE_PROPORTIONAL|STYLE_PLAIN|SIZE_SMALL", "FACE_PROPORTIONAL|STYLE_PLAIN|SIZE_SMALL", "FACE_PROPORTIONAL|STYLE_BOLD|SIZE_SMALL", "FACE_PROPORTIONAL|STYLE_BOLD|SIZE_SMALL" };
		}

		// Four fonts are always built, matching the four font indexes used by the drawing and
		// measuring methods.
		for( int i = 0; i < 4; i++ )
		{
			String[] split = CommonUtils.splitString( fts[i], '|' );
			int face = Font.FACE_PROPORTIONAL;

			if( split[0].equalsIgnoreCase( "FACE_MONOSPACE" ) )
			{
				face = Font.FACE_MONOSPACE;
			}
			else if( split[0].equalsIgnoreCase( "FACE_SYSTEM" ) )
			{
				face = Font.FACE_SYSTEM;
			}

			int style = Font.STYLE_PLAIN;

			if( split[1].equalsIgnoreCase( "STYLE_BOLD" ) )
			{
				style = Font.STYLE_BOLD;
			}
			else if( split[1].equalsIgnoreCase( "STYLE_ITALIC" ) )
			{
				style = Font.STYLE_ITALIC;
			}
			else if( split[1].equalsIgnoreCase( "STYLE_UNDERLINED" ) )
			{
				style = Font.STYLE_UNDERLINED;
			}

			int size = Font.SIZE_SMALL;

			if( split[2].equalsIgnoreCase( "SIZE_LARGE" ) )
			{
				size = Font.SIZE_LARGE;
			}
			else if( split[2].equalsIgnoreCase( "SIZE_MEDIUM" ) )
			{
				size = Font.SIZE_MEDIUM;
			}

			fonts[i] = Font.getFont( face, style, size );
			// aux holds the number of empty rows above and below the combined sample glyphs; gap
			// is how far glyphs rise above the drawing origin. For example, with height 16, two
			// empty top rows, one empty bottom row and no overshoot, the baseline offset is 2 and
			// the line height is 16 - 2 - 1 = 13.
			int[] aux = measureFontBounds( fonts[i] );
			int gap = measureDescent( fonts[i] );
			baselines[i] = aux[0] - gap;
			lineHeights[i] = fonts[i].getHeight() - baselines[i] - aux[1];
			// The ascent sample letters have no descenders, so measureAscent gives the space below
			// them, and the empty rows at the bottom are subtracted from it.
			ascents[i] = measureAscent( fonts[i] ) - aux[1];
		}
	}

	private void loadBitmapFonts()
	{
		// The sheets are loaded only once; later calls keep the existing tables until
		// buildNativeFonts clears them.
		if( glyphImages == null )
		{
			String[] names = fontResourceNames();
			fonts = null;
			ascents = null;
			baselines = null;
			glyphImages = new Image[names.length * 3];
			// 256 slots per font, so three fonts need 768 entries.
			glyphAdvances = new byte[names.length << 8];
			glyphX = new short[names.length << 8];
			glyphY = new short[names.length << 8];
			wideWidths1 = new Hashtable();
			wideCoords1 = new Hashtable();
			wideWidths0 = new Hashtable();
			wideCoords0 = new Hashtable();
			wideWidths2 = new Hashtable();
			wideCoords2 = new Hashtable();
			InputStream in = null;

			for( int i = 0; i < names.length; i++ )
			{
				int k = i * 3;

				// Metrics are loaded before the image so the tables are filled even if the sheet
				// is missing.
				loadGlyphMetrics( i );

				try
				{
					int n = 0;
					byte[] auxb;
					byte[] buf = new byte[9000];

					// Stored font bytes are used only when the device has no device parameters;
					// otherwise, and when nothing is stored, the bundled PNG is read.
					if( !YGo.instance.hasDeviceParams() )
					{
						auxb = (byte[])Storage.get( AppConfig2.StoragePrefix + names[i] );

						if( auxb != null )
						{
							in = new ByteArrayInputStream( auxb );
						}
					}

					if( in == null )
					{
						if (ownerClass==null)ownerClass = TextRenderer.loadClass("unnamed.TextRenderer");
						in = ownerClass.getResourceAsStream( "/ygo_uid/" + names[i] + ".png" );
					}

					if( in == null )
					{
						// A font with no image leaves its three sheet slots null; the finally
						// block still runs.
						continue;
					}

					while( true )
					{
						// The buffer doubles whenever it fills, for example 9000 to 18000 bytes,
						// so a sheet of any size is read whole.
						if( n == buf.length )
						{
							auxb = buf;
							buf = new byte[buf.length * 2];
							System.arraycopy( auxb, 0, buf, 0, auxb.length );
						}

						// A read of zero bytes simply loops again; only a negative count ends the
						// stream.
						int r = in.read( buf, n, buf.length - n );

						if( r > 0 )
						{
							n += r;
						}

						if( r < 0 )
						{
							break;
						}
					}

					// When FontMethod is neither 1 nor 2, one image serves all three colour
					// styles, so recolouring is left to drawGlyph.
					if( (AppConfig.FontMethod != 1) && (AppConfig.FontMethod != 2) )
					{
						glyphImages[k + 2] = Image.createImage( buf, 0, n );
						glyphImages[k + 1] = glyphImages[k + 2];
						glyphImages[k + 0] = glyphImages[k + 2];
					}
					else
					{
						long[] crcTable = buildCrcTable();

						switch( i )
						{
						case 0: // '\0'
							// The patches change buf in place and each one overwrites the last, so
							// every image has to be created before the next patch; the unpatched
							// sheet becomes style 1.
							glyphImages[k + 1] = Image.createImage( buf, 0, n );
							patchPaletteColor( buf, n, 0xffffff, crcTable ); // 16777215
							glyphImages[k + 2] = Image.createImage( buf, 0, n );
							patchPaletteColor( buf, n, 0x666666, crcTable ); // 6710886
							glyphImages[k + 0] = Image.createImage( buf, 0, n );

							break;

						case 1: // '\001'
							glyphImages[k + 2] = Image.createImage( buf, 0, n );

							// Font 1 gets a recoloured style-1 sheet only when both orientations
							// are supported; otherwise every style shares the original image.
							if( AppConfig.SupportsPortraitAndLandscape )
							{
								patchPaletteColor( buf, n, 0x092379, crcTable ); // 598905
								glyphImages[k + 1] = Image.createImage( buf, 0, n );
							}
							else
							{
								glyphImages[k + 1] = glyphImages[k + 2];
							}

							glyphImages[k + 0] = glyphImages[k + 2];

							break;

						case 2: // '\002'
							glyphImages[k + 1] = Image.createImage( buf, 0, n );
							patchPaletteColor( buf, n, 0xffffff, crcTable ); // 16777215
							glyphImages[k + 2] = Image.createImage( buf, 0, n );
							patchPaletteColor( buf, n, 0x666666, crcTable ); // 6710886
							glyphImages[k + 0] = Image.createImage( buf, 0, n );

							break;
						}
					}
				}
				catch( IOException e )
				{
				}
				finally
				{
					try
					{
						// in is reset to null so the next font's null check opens a fresh stream
						// instead of reusing this closed one.
						if( in != null )
						{
							in.close();
						}

						in = null;
					}
					catch( Exception e )
					{
					}
				}
			}

			try
			{
				// Each sheet holds glyph cells half its height tall (see chH in drawTextRange), so
				// the line height is half the sheet height minus one. Index 3 copies index 0
				// because font 3 draws with font 0's glyphs.
				if( glyphImages != null )
				{
					lineHeights[2] = (glyphImages[6].getHeight() / 2) - 1;
					lineHeights[1] = (glyphImages[3].getHeight() / 2) - 1;
					lineHeights[0] = (glyphImages[0].getHeight() / 2) - 1;
					lineHeights[3] = lineHeights[0];
				}
			}
			catch( Exception e )
			{
			}
		}
	}

	/**
	 * Fills 19 named slots from resource data, fixed defaults or bitmap-mode values, then aliases
	 * slots 19 to 22 to existing entries.
	 */
	public static void buildColors()
	{
		if( nativeFontMode )
		{
			if( ResourceConfig.isDataReady() )
			{
				colors[13] = ResourceConfig.ctAlertFontColor;
				colors[3] = ResourceConfig.ctAtenuateFontColor;
				colors[2] = ResourceConfig.ctEmphasiseFontColor;
				colors[1] = ResourceConfig.ctHeaderFontColor;
				colors[15] = ResourceConfig.ctHeaderDescriptionFontColor;
				colors[11] = ResourceConfig.ctItemDataFontColor;
				colors[10] = ResourceConfig.ctItemTitleFontColor;
				colors[16] = ResourceConfig.ctItemTitleEmphasiseFontColor;
				colors[6] = ResourceConfig.ctMenuFontColor;
				colors[9] = ResourceConfig.ctModuleTitleFontColor;
				colors[14] = ResourceConfig.ctModuleTitleActionFontColor;
				colors[0] = ResourceConfig.ctNormalFontColor;
				colors[4] = ResourceConfig.ctPopupFontColor;
				colors[5] = ResourceConfig.ctPopupHeaderFontColor;
				colors[7] = ResourceConfig.ctSklabelFontColor;
				colors[8] = ResourceConfig.ctStatusbarFontColor;
				colors[12] = ResourceConfig.ctViewTitleFontColor;
				colors[18] = ResourceConfig.ctNormalFontColor;
				colors[17] = ResourceConfig.ctNormalFontColor;
			}
			else
			{
				colors[13] = 0xcc0000;	// 13369344
				colors[3] = 0x666666;	// 6710886
				colors[2] = 0x092379;	// 598905
				colors[1] = 0xffffff;	// 16777215
				colors[15] = 0xffffff;	// 16777215
				colors[11] = 0x4d4d4d;	// 5066061
				colors[10] = 0x2a61ae;	// 2777518
				colors[16] = 0x2a61ae;	// 2777518
				colors[6] = 0xffffff;	// 16777215
				colors[9] = 0x191919;	// 1644825
				colors[14] = 0x0b3a87;	// 735879
				colors[0] = 0x092379;	// 598905
				colors[4] = 0xffffff;	// 16777215
				colors[5] = 0xffffff;	// 16777215
				colors[7] = 0xffffff;	// 16777215
				colors[8] = 0xffffff;	// 16777215
				colors[12] = 0xffffff;	// 16777215
				colors[18] = 0x092379;	// 598905
				colors[17] = 0x092379;	// 598905
			}

			// Two token entries can override slots 18 and 17 when they parse to something other
			// than -1.
			if( TokenTable.tokenTable != null )
			{
				int tmp1 = CommonUtils.parseHexSafe( TokenTable.tokenTable[1476] );
				int tmp2 = CommonUtils.parseHexSafe( TokenTable.tokenTable[1477] );

				if( tmp1 != -1 )
				{
					colors[18] = tmp1;
				}

				if( tmp2 != -1 )
				{
					colors[17] = tmp2;
				}
			}
		}
		else
		{
			colors[13] = 0x092379;	// 598905
			colors[3] = 0x666666;	// 6710886
			colors[2] = 0x092379;	// 598905
			colors[1] = 0xffffff;	// 16777215
			colors[15] = 0xffffff;	// 16777215
			colors[11] = 0x666666;	// 6710886
			colors[10] = 0x092379;	// 598905
			colors[16] = 0x092379;	// 598905
			colors[6] = 0xffffff;	// 16777215
			colors[9] = 0x666666;	// 6710886
			colors[14] = 0x092379;	// 598905
			colors[0] = 0x092379;	// 598905
			colors[4] = 0xffffff;	// 16777215
			colors[5] = 0xffffff;	// 16777215
			colors[7] = 0xffffff;	// 16777215
			colors[8] = 0xffffff;	// 16777215
			colors[12] = 0xffffff;	// 16777215
			colors[18] = 0x092379;	// 598905
			colors[17] = 0x092379;	// 598905
		}

		// Slots 19 to 22 are set after every branch, so they always copy the final values of slots
		// 3, 13, 17 and 18, token overrides included.
		colors[19] = colors[3];
		colors[20] = colors[13];
		colors[21] = colors[17];
		colors[22] = colors[18];
	}

	/**
	 * Fills colorStyles from the current locale and mode. A special locale in native mode gives
	 * style 0 to every slot except slot 1, which gets style 1.
	 */
	public static void buildColorStyles()
	{
		if( specialLocaleActive && nativeFontMode )
		{
			colorStyles[13] = 0;
			colorStyles[3] = 0;
			colorStyles[2] = 0;
			colorStyles[1] = 1;
			colorStyles[15] = 0;
			colorStyles[11] = 0;
			colorStyles[10] = 0;
			colorStyles[16] = 0;
			colorStyles[6] = 0;
			colorStyles[9] = 0;
			colorStyles[14] = 0;
			colorStyles[0] = 0;
			colorStyles[4] = 0;
			colorStyles[5] = 0;
			colorStyles[7] = 0;
			colorStyles[8] = 0;
			colorStyles[12] = 0;
			colorStyles[18] = 0;
			colorStyles[17] = 0;
			colorStyles[19] = 0;
			colorStyles[20] = 0;
			colorStyles[21] = 0;
			colorStyles[22] = 0;

			return;
		}

		colorStyles[13] = 0;
		colorStyles[3] = 0;
		colorStyles[2] = 2;
		colorStyles[1] = 1;
		colorStyles[15] = 0;
		colorStyles[11] = 0;
		colorStyles[10] = 0;
		colorStyles[16] = 2;
		colorStyles[6] = 0;
		colorStyles[9] = 2;
		colorStyles[14] = 2;
		colorStyles[0] = 0;
		colorStyles[4] = 0;
		colorStyles[5] = 2;
		colorStyles[7] = 2;
		colorStyles[8] = 2;
		colorStyles[12] = 0;
		colorStyles[18] = 0;
		colorStyles[17] = 0;
		colorStyles[19] = 2;
		colorStyles[20] = 2;
		colorStyles[21] = 2;
		colorStyles[22] = 2;

	}

	/**
	 * The array order defines the bitmap font indexes 0, 1 and 2 used for storage keys, resource
	 * names, sheet slots and metric tables.
	 */
	private static String[] fontResourceNames()
	{
		String[] names = new String[] { "YGoFontMedium", "YGoFontSmall", "YGoFontMediumBold" };

		return names;
	}

	/**
	 * Reads "codepoint;advance;x;y" lines for one font from stored bytes, or from the bundled CSV,
	 * into the Latin-1 arrays or the wide hashtables. Lines shorter than five characters and lines
	 * starting with '#' are skipped. A parse failure silently ends reading for that font and keeps
	 * the entries read so far.
	 */
	private void loadGlyphMetrics(int idx) {
		InputStream in = null;
		String[] fileNames = fontResourceNames();

		byte[] auxb = null;
		// Stored metrics are used only when the device has no device parameters and the stored
		// entry exists; every other case falls back to the CSV resource.
		if (!(!YGo.instance.hasDeviceParams()
				&& (auxb = (byte[]) Storage.get((AppConfig2.StoragePrefix + fileNames[idx]) + AppConfig2.MetricsSuffix)) != null)) {
			in = this.getClass()
					.getResourceAsStream("/ygo_uid/" + fileNames[idx] + ".csv");
		} else {
			in = new ByteArrayInputStream(auxb);
		}

		if (in != null) {
			int base = idx << 8;

			try {
				String s = null;

				// Gap and tracking default to 1 and can be overwritten by CSV lines for code
				// points 5 and 6.
				glyphAdvances[base + 5] = 1;
				glyphAdvances[base + 6] = 1; // Tracking

				while ((s = CommonUtils.readLine(in)) != null) {
					// Skip short lines and comment lines
					if ((s.length() >= 5) && (!s.startsWith("#"))) {
						String[] parts = CommonUtils.splitString(s, ';');
						int codePoint = Integer.parseInt(parts[0]); // Character code point
						// Byte.parseByte limits advances to the range -128 to 127; larger values
						// throw and end the parse.
						byte aw = Byte.parseByte(parts[1]); // Advance width
						short cx = Short.parseShort(parts[2]); // Start column
						short cy = Short.parseShort(parts[3]); // Start row

						if (codePoint <= 255) { // Single-byte characters (e.g. "Latin 1")
							this.glyphAdvances[base + codePoint] = aw;
							this.glyphX[base + codePoint] = cx;
							this.glyphY[base + codePoint] = cy;
						} else { // Other characters go to the "wide" tables of the font index
							switch (idx) {
								case 0: {
									wideWidths0.put(new Integer(codePoint), new Byte(aw));
									wideCoords0.put(new Integer(codePoint), new short[] { cx, cy });
								}

									break;

								case 1: {
									wideWidths1.put(new Integer(codePoint), new Byte(aw));
									wideCoords1.put(new Integer(codePoint), new short[] { cx, cy });
								}

									break;

								case 2: {
									wideWidths2.put(new Integer(codePoint), new Byte(aw));
									wideCoords2.put(new Integer(codePoint), new short[] { cx, cy });
								}

									break;
							}
						}
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// Rewrites the first two palette entries of a PNG and updates the chunk CRC
	private static void patchPaletteColor(byte[] data, int size, int newRgb, long[] crcTable) {
		// The loop needs i + 13 to stay inside size, hence the limit of size - 4 - 6 - 4; for
		// example size 100 gives a limit of 86, so the last write goes to index 98.
		byte[] TARGET = new byte[] { 80, 76, 84, 69 }; // Bytes to find "PLTE"
		// Assumes the palette holds exactly two RGB entries, so the chunk CRC starts 10 bytes
		// after the chunk type.
		int limit = size - TARGET.length - (3 << 1) - 4;

		for (int i = 0; i < limit; i++) {
			if (data[i] == TARGET[0] && data[i + 1] == TARGET[1] && data[i + 2] == TARGET[2]) {
				data[i + 4] = (byte) ((newRgb & 0xFF0000) >> 16); // Red byte
				data[i + 5] = (byte) ((newRgb & 0x00FF00) >> 8); // Green byte
				data[i + 6] = (byte) ((newRgb & 0x0000FF) >> 0); // Blue byte
				data[i + 7] = (byte) ((newRgb & 0xFF0000) >> 16); // Red byte
				data[i + 8] = (byte) ((newRgb & 0x00FF00) >> 8); // Green byte
				data[i + 9] = (byte) ((newRgb & 0x0000FF) >> 0); // Blue byte

				// The CRC covers the 4 type bytes plus the 6 palette bytes, and is written
				// big-endian right after them.
				long crc = crc32(crcTable, data, i, (3 << 1) + 4); // Calc CRC for "PLTE" and the palette colours

				// crc is below 2^32, so masking off the low 24 bits leaves only the top byte
				// before the shift.
				data[i + 10] = (byte) ((crc & ~0xFFFFFFL) >> 24); // #1 CRC byte
				data[i + 11] = (byte) ((crc & 0x00FF0000L) >> 16); // #2 CRC byte
				data[i + 12] = (byte) ((crc & 0x0000FF00L) >> 8); // #3 CRC byte
				data[i + 13] = (byte) ((crc & 0x000000FFL) >> 0); // #4 CRC byte

				return;
			}
		}
	}

	// CRC-32 as used by zlib and PNG
	private static final long ZLIB_CRC_INITIAL = 0xFFFFFFFFL;
	private static final long ZLIB_CRC_XOR_FINAL = 0xFFFFFFFFL;

	/**
	 * Builds the standard 256-entry lookup table for reflected CRC-32: each byte value is shifted
	 * right eight times, with the polynomial XORed in whenever the dropped bit is 1.
	 */
	private static long[] buildCrcTable() {

		// Initialize CRC table
		long[] crcTable = new long[0x100]; // 256 Values
		long crc = 0L;

		for (int val = 0; val < 256; val++) { // For all possible byte values
			crc = val;

			for (int bits = 8; bits > 0; bits--) {
				if ((crc & 0x01L) != 0L) { // Low bit set
					crc = (crc >> 1) ^ 0xEDB88320L; // Shift and apply the bit-reversed polynomial
				} else {
					crc >>= 1; // Shift to next bit
				}
			}

			crcTable[val] = crc; // Set value in CRC table with index
		}

		return crcTable; // Done building CRC table
	}

	/**
	 * Table-driven update that processes one byte per step. The data byte is sign-extended to
	 * long, but only the low 8 bits of the XOR are used as the index, so the sign makes no
	 * difference. crc stays below 2^32, so the signed shift acts as an unsigned one.
	 */
	private static long crcUpdate(long[] crcTable, long crc, byte[] data, int offset, int length) {
		int byteNumber = 0;

		for (int i = 0; i < length; i++) {
			byteNumber = (int) ((crc ^ data[offset + i]) & 0xFFL); // Byte-XOR (unsigned)
			crc = crcTable[byteNumber] ^ (crc >> 8); // Shift to next 8 bits
		}

		return crc;
	}

	/**
	 * Starts from all ones and inverts the result, as PNG chunk CRCs require.
	 */
	private static long crc32(long[] crcTable, byte[] data, int offset, int length) {
		long crc = ZLIB_CRC_INITIAL;
		long crc32 = 0;

		crc = crcUpdate(crcTable, crc, data, offset, length); // Update CRC for buffer data
		crc32 = crc ^ ZLIB_CRC_XOR_FINAL; // Finalize checksum by final xor

		return crc32;
	}

	/**
	 * Valid indexes are 0 to 3; native mode computes the values from measured bounds and bitmap
	 * mode from sheet heights.
	 */
	public static int getLineHeight(int index)
	{
		return lineHeights[index];
	}

	/**
	 * Returns two sample characters for locales that need native glyphs, and null for every other
	 * locale, including null, because each comparison is done on the literal.
	 */
	private static char[] getLocaleSampleChars(String locale) {
		if ("zh-hant".equals(locale)) {
			return new char[] { '\u6700', '\u910b' };
		}

		if ("ko".equals(locale)) {
			return new char[] { '\uac00', '\uac23' };
		}

		if ("th".equals(locale)) {
			return new char[] { '\u0e22', '\u0e07' };
		}

		if ("vi".equals(locale)) {
			return new char[] { '\u7859', '\u7883' };
		}

		if ("ms".equals(locale)) {
			return new char[] { '\u0d24', '\u0d25' };
		}

		return null;
	}

	/**
	 * Any locale with a sample pair is treated as a special locale by setLocale.
	 */
	public static boolean hasLocaleSample(String locale) {
		return getLocaleSampleChars(locale) != null;
	}

	public static boolean localeGlyphsDiffer(String locale) {
		char[] sample = getLocaleSampleChars(locale);

		if (sample != null) {
			return glyphsDiffer(sample[0], sample[1]);
		}

		return false;
	}

	/**
	 * Equal widths alone do not prove equal glyphs, so when both widths are positive each
	 * character is drawn off-screen, and the centre column and centre row of pixels are compared.
	 * A font that shows the same placeholder for both characters therefore reports no difference.
	 * Anchor 0 is treated as TOP|LEFT by MIDP.
	 */
	private static boolean glyphsDiffer(char first, char second) {
		Font font = Font.getDefaultFont();
		int firstWidth = font.charWidth(first);
		int secondWidth = font.charWidth(second);

		if (firstWidth != secondWidth) {
			return true;
		}

		if ((firstWidth > 0) && (secondWidth > 0)) {
			int height = font.getHeight();
			Image firstImage = Image.createImage(firstWidth, height);
			Image secondImage = Image.createImage(secondWidth, height);

			firstImage.getGraphics().drawChar(first, 0, 0, 0);
			secondImage.getGraphics().drawChar(second, 0, 0, 0);

			// The centre column comes from the first width, which equals the second here because
			// unequal widths already returned true.
			int centerColumn = firstWidth / 2;
			int[] firstColumn = new int[height];
			int[] secondColumn = new int[height];
			firstImage.getRGB(firstColumn, 0, 1, centerColumn, 0, 1, height);
			secondImage.getRGB(secondColumn, 0, 1, centerColumn, 0, 1, height);

			for (int i = 0; i < height; i++) {
				if (firstColumn[i] != secondColumn[i]) {
					return true;
				}
			}

			int centerRow = height / 2;
			int[] firstRow = new int[firstWidth];
			int[] secondRow = new int[secondWidth];
			firstImage.getRGB(firstRow, 0, firstWidth, 0, centerRow, firstWidth, 1);
			secondImage.getRGB(secondRow, 0, secondWidth, 0, centerRow, secondWidth, 1);

			for (int i = 0; i < firstWidth; i++) {
				if (firstRow[i] != secondRow[i]) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Null or empty locales are ignored; otherwise the locale is stored before the font mode is
	 * chosen, so the measurements taken during the rebuild already use its sample characters.
	 */
	public final void setLocale( String new_locale, boolean first_load )
	{
		if( (new_locale != null) && (new_locale.length() >= 1) )
		{
			boolean has_new_locale = first_load || !locale.equalsIgnoreCase( new_locale );

			locale = new_locale;

			if( hasLocaleSample( locale ) )
			{
				// Forces a native rebuild only when the locale is new and special glyphs were not
				// already active; staying inside a special locale does not remeasure.
				boolean was_active_before = has_new_locale && !specialGlyphsActive;

				specialGlyphsActive = true;
				specialLocaleActive = true;

				applyFontMode( true, was_active_before );
			}
			else
			{
				// Bitmap fonts need the PNGs present, configuration ready and native fonts not
				// requested by configuration.
				boolean resources_available = hasFontResources() && AppConfig.ensureInitialized() && !AppConfig.UseNativeFonts;
				boolean supports_zh_hant = false;

				if( !resources_available && AppConfig.ensureInitialized() && AppConfig.ForceYGoFontUsage )
				{
					// When bitmap resources are missing but bitmap font use is forced, the zh-hant
					// sample test decides whether the native font renders those characters
					// distinctly.
					supports_zh_hant = AppConfig.ForceYGoFontUsage && localeGlyphsDiffer( "zh-hant" );
				}

				// Because of the !localeFixed term, native fonts are used whatever the resources
				// are until lockLocale has been called.
				boolean use_native_fonts = (!resources_available && !supports_zh_hant) || !localeFixed;

				// A new locale forces a rebuild when the mode changes or when leaving
				// special-glyph mode, so the measured offsets drop the sample characters.
				boolean _reset = has_new_locale && ((nativeFontMode != use_native_fonts) || specialGlyphsActive);

				specialGlyphsActive = false;
				specialLocaleActive = false;

				applyFontMode( use_native_fonts, _reset );
			}
		}
	}

	/**
	 * Draws a set of tall, descending and accented characters, plus the locale's sample pair, on
	 * top of each other in opaque red at the top-left. It then scans the ARGB pixels (-65536 is
	 * 0xFFFF0000) from the start for the first red pixel and from the end for the last one. It
	 * returns {empty rows above, empty rows below}.
	 */
	private static int[] measureFontBounds(Font font) {
		if (font == null) {
			font = Font.getDefaultFont();
		}

		int fw = font.charWidth('W');
		int fh = font.getHeight();
		Image img = Image.createImage(fw, fh);
		Graphics g = img.getGraphics();
		g.setFont(font);
		g.setColor(0xff0000);
		g.drawChar('A', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('g', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('p', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('l', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('J', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('_', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('/', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('(', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('^', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00c0', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00c1', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00c2', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00c3', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00c4', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00ca', 0, 0, Graphics.TOP | Graphics.LEFT);

		char[] locale_sample = getLocaleSampleChars( locale );

		if( locale_sample != null )
		{
			g.drawChar( locale_sample[0], 0, 0, Graphics.TOP | Graphics.LEFT );
			g.drawChar( locale_sample[1], 0, 0, Graphics.TOP | Graphics.LEFT );
		}

		int fa = 0;
		int fd = 0;
		int[] rgbBuf = new int[fw * fh];
		img.getRGB(rgbBuf, 0, fw, 0, 0, fw, fh);

		for (int i = 1; i <= rgbBuf.length; ++i) {
			if (rgbBuf[i - 1] == -65536) {
				// Because i counts from 1, i / fw gives the row of the first red pixel, except
				// when that pixel is the last in its row.
				fa = i / fw;
				break;
			}
		}

		for (int i = rgbBuf.length - 1; i > 0; --i) {
			if (rgbBuf[i] == -65536) {
				fd = (rgbBuf.length - i) / fw;
				break;
			}
		}

		return new int[] { fa, fd };
	}

	/**
	 * Returns the number of rows from the bottom of the image up to the lowest red pixel of
	 * letters without descenders, or 0 when nothing was drawn.
	 */
	private static int measureAscent(Font font) {
		if (font == null) {
			font = Font.getDefaultFont();
		}

		int fw = font.charWidth('W');
		int fh = font.getHeight();
		Image img = Image.createImage(fw, fh);
		Graphics g = img.getGraphics();
		g.setFont(font);
		g.setColor(0xff0000);
		g.drawChar('A', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('o', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('e', 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawChar('s', 0, 0, Graphics.TOP | Graphics.LEFT);

		int[] rgbBuf = new int[fw * fh];
		img.getRGB(rgbBuf, 0, fw, 0, 0, fw, fh);

		for (int i = rgbBuf.length - 1; i > 0; --i) {
			if (rgbBuf[i] == -65536) {
				return (rgbBuf.length - i) / fw;
			}
		}

		return 0;
	}

	/**
	 * Draws the samples 10 pixels down in an image 10 pixels taller, so marks above the nominal
	 * top stay visible. The first red row minus 10 is negative only when glyphs rise above the
	 * origin, and its magnitude is returned; otherwise the result is 0.
	 */
	private static int measureDescent(Font font) {
		if (font == null) {
			font = Font.getDefaultFont();
		}

		int fw = font.charWidth('W');
		int fh = font.getHeight() + 10;
		Image img = Image.createImage(fw, fh);
		Graphics g = img.getGraphics();
		g.setFont(font);
		g.setColor(0xff0000);
		g.drawChar('A', 0, 10, Graphics.TOP | Graphics.LEFT);
		g.drawChar('l', 0, 10, Graphics.TOP | Graphics.LEFT);
		g.drawChar('/', 0, 10, Graphics.TOP | Graphics.LEFT);
		g.drawChar('(', 0, 10, Graphics.TOP | Graphics.LEFT);
		g.drawChar('^', 0, 10, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00c0', 0, 10, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00c1', 0, 10, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00c2', 0, 10, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00c3', 0, 10, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00c4', 0, 10, Graphics.TOP | Graphics.LEFT);
		g.drawChar('\u00ca', 0, 10, Graphics.TOP | Graphics.LEFT);

		char[] locale_sample = getLocaleSampleChars( locale );

		if( locale_sample != null )
		{
			g.drawChar( locale_sample[0], 0, 10, Graphics.TOP | Graphics.LEFT );
			g.drawChar( locale_sample[1], 0, 10, Graphics.TOP | Graphics.LEFT );
		}

		int fd = 0;
		int[] rgbBuf = new int[fw * fh];
		img.getRGB(rgbBuf, 0, fw, 0, 0, fw, fh);

		for (int i = 1; i <= rgbBuf.length; ++i) {
			if (rgbBuf[i - 1] == -65536) {
				fd = (i / fw) - 10;
				break;
			}
		}

		if (fd < 0) {
			return fd * -1;
		}

		return 0;
	}

	/**
	 * True for code points that fit the 256-entry per-font glyph arrays.
	 */
	public static boolean isLatin1(char c)
	{
		return c <= 255;
	}

	public static int getNoSpacing()
	{
		return 0;
	}

	/**
	 * Special locales report 0, native mode reports the measured per-font value, and bitmap mode
	 * uses a fixed 2.
	 */
	public static int getAscent( int index )
	{
		if( specialLocaleActive )
		{
			return 0;
		}

		if( nativeFontMode )
		{
			return ascents[index];
		}

		return 2;
	}

	/**
	 * Reads per-font slot 5 in bitmap mode.
	 */
	public static int getGlyphGap(int index)
	{
		if( nativeFontMode )
		{
			return defaultSize;
		}

		// Index 3 is remapped before the lookup, otherwise it would read past the 768-entry table.
		if( index == 3 )
		{
			index = 0; // Font index 3 shares the glyphs of font 0
		}

		return glyphAdvances[(index << 8) + 5];
	}

	/**
	 * Reads per-font slot 6, which drawing and measuring use as the spacing added after each drawn
	 * glyph.
	 */
	public static int getGlyphTracking(int index)
	{
		if( nativeFontMode )
		{
			return 1;
		}

		if( index == 3 )
		{
			index = 0; // Font index 3 shares the glyphs of font 0
		}

		return glyphAdvances[(index << 8) + 6];
	}

	/**
	 * Valid only in native mode; fonts is null in bitmap mode.
	 */
	private static Font getFont(int index)
	{
		return fonts[index];
	}

	/**
	 * Draws the whole string with no ellipsis; text must not be null.
	 */
	public static synchronized void drawText( String text, int font_index, int font_color, int xPos, int yPos, Graphics g )
	{
		drawTextRange(text, 0, text.length(), font_index, font_color, xPos, yPos, g, 0);
	}

	/**
	 * Draws characters start to end - 1 at (xPos, yPos). In native mode, a positive xLimit draws
	 * "..." at that absolute x. In bitmap mode, a positive xLimit only switches on three dot
	 * glyphs placed after the text.
	 */
	public static synchronized void drawTextRange(String text, int start, int end, int font_index, int font_color, int xPos, int yPos, Graphics g, int xLimit)
	{
		int color_style;

		// The colour picks the sheet: white uses style 2, black and 0x666666 both become 0x666666
		// with style 0, and any other colour uses style 1.
		if( font_color == 0xffffff ) // 16777215 (white)
		{
			color_style = 2;
			font_color = 0xffffff; // 16777215 (white)
		}
		else if( (font_color == 0x000000) || (font_color == 0x666666) ) // 0 (black) or 6710886 (gray)
		{
			color_style = 0;
			font_color = 0x666666; // 6710886 (gray)
		}
		else
		{
			color_style = 1;
		}

		if( nativeFontMode )
		{
			try
			{
				g.setFont( getFont( font_index ) );
				g.setColor( font_color );
				// Baselines hold the measured empty rows above the glyphs, so subtracting them
				// puts the glyphs' visible top at yPos.
				g.drawSubstring( text, start, end - start, xPos, yPos - baselines[font_index], Graphics.LEFT | Graphics.TOP );
				if( xLimit > 0 )
				{
					g.drawString( "...", xLimit, yPos - baselines[font_index], Graphics.LEFT | Graphics.TOP );
				}
			}
			catch( Exception e )
			{
			}
		}
		else
		{
			int idx_num = font_index;

			if( font_index == 3 )
			{
				idx_num = 0; // Font index 3 shares the glyphs of font 0
			}

			int offset = idx_num << 8;
			int x = 0;
			// Spacing is the font's tracking; font 3 adds one pixel because drawGlyph draws each
			// of its glyphs twice, one pixel apart.
			int gap = glyphAdvances[ offset + 6 ];

			if( font_index == 3 )
			{
				gap++; // Bold simulation
			}

			Hashtable wideWidths;
			Hashtable wideCoords;

			if( idx_num == 1 )
			{
				wideWidths = wideWidths1;
				wideCoords = wideCoords1;
			}
			else if( idx_num == 2 )
			{
				wideWidths = wideWidths2;
				wideCoords = wideCoords2;
			}
			else
			{
				wideWidths = wideWidths0;
				wideCoords = wideCoords0;
			}

			// Selects the sheet for this colour style; chH is the glyph cell height, half the
			// sheet height.
			Image img = glyphImages[color_style + (idx_num * 3)];
			int chH = img.getHeight() / 2;

			for( int i = start; i < end; i++ )
			{
				char ch = text.charAt( i );
				char origch = ch;

				if( ch > 255 ) // "Wide" character from the hashtables
				{
					Integer key = new Integer( ch );
					Byte aux = (Byte)wideWidths.get( key );
					short[] crd = (short[])wideCoords.get( key );

					// A code point missing from either wide table is skipped and takes no
					// horizontal space.
					if( (aux == null) || (crd == null) )
					{
						// Glyph not available in this font
						continue;
					}

					byte chW = aux.byteValue();
					int xOffset = crd[0];
					int yOffset = crd[1];

					if( chW != 0 )
					{
						if( !drawGlyph( font_index, font_color, img, chW, xOffset, yOffset, chH, x, xPos, yPos, g ) )
						{
							// A failed glyph draw stops the rest of the string, ellipsis included.
							return;
						}

						x += chW + gap;
					}
				}
				else // Single-byte ASCII/Latin 1 character
				{
					// Adding the font offset turns the character into the index of its slot, for
					// example 'A' (65) in font 2 becomes 512 + 65 = 577.
					ch += offset;
					byte chW = glyphAdvances[ ch ];

					// Space and no-break space (160) are not drawn, and they advance by their
					// width without the tracking gap.
					if( (origch != ' ') && ( origch != 160) )
					{
						int xOffset = glyphX[ ch ];
						int yOffset = glyphY[ ch ];

						if( chW != 0 )
						{
							if( !drawGlyph( font_index, font_color, img, chW, xOffset, yOffset, chH, x, xPos, yPos, g ) )
							{
								return;
							}

							x += chW + gap;
						}
					}
					else
					{
						x += chW;
					}
				}
			}

			if( xLimit > 0 )
			{
				// Code 46 is '.', drawn three times after the text with normal spacing.
				int idx = 46 + offset;
				int xOffset = glyphX[ idx ];
				int yOffset = glyphY[ idx ];
				byte chW = glyphAdvances[ idx ];

				for (int i = 0; i < 3; i++) {
					if (!drawGlyph(font_index, font_color, img, chW, xOffset, yOffset, chH, x, xPos, yPos, g)) {
						return;
					}

					x += chW + gap;
				}
			}
		}
	}

	/**
	 * Chooses between per-pixel recolouring and a plain region copy. With FontMethod 1, fonts 0, 2
	 * and 3 are recoloured only for colours other than the three pre-tinted ones. With FontMethod
	 * 0, they are recoloured for every colour except 0x092379. Any exception returns false so the
	 * caller stops drawing.
	 */
	private static synchronized boolean drawGlyph(int font_index, int font_color, Image img, int chW, int xOffset,
			int yOffset, int chH, int x, int xPos, int yPos, Graphics g) {
		try {
			if (AppConfig.FontMethod == 1) {
				if ((font_index == 2 || font_index == 0 || font_index == 3) && font_color != 598905
						&& font_color != 16777215 && font_color != 6710886)
				{
					drawGlyphOutline(font_index, font_color, img, chW, xOffset, yOffset, chH, x, xPos, yPos, g);

					return true;
				}
			} else if (AppConfig.FontMethod == 0 && (font_index == 2 || font_index == 0 || font_index == 3)
					&& font_color != 598905)
			{
				drawGlyphOutline(font_index, font_color, img, chW, xOffset, yOffset, chH, x, xPos, yPos, g);

				return true;
			}

			g.drawRegion(img, xOffset, yOffset, chW, chH, Sprite.TRANS_NONE, xPos + x, yPos, Graphics.TOP | Graphics.LEFT);

			if (font_index == 3) {
				// Font 3 is drawn again one pixel to the right to look bold.
				g.drawRegion(img, xOffset, yOffset, chW, chH, Sprite.TRANS_NONE, xPos + x + 1, yPos,
						Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	// Paints the glyph's set pixels in the given colour, row by row as horizontal runs
	private static void drawGlyphOutline( int font_index, int font_color, Image img, int chW, int xOffset, int yOffset, int chH, int x, int xPos, int yPos, Graphics g ) {
		int col = 0;
		int run = 0;
		// Reads one chW x chH cell; any pixel with a non-zero RGB part, alpha ignored, counts as
		// ink.
		int[] dbuf = new int[chW * chH];

		img.getRGB( dbuf, 0, chW, xOffset, yOffset, chW, chH );
		g.setColor( font_color );

		for( int j = 0; j < chH; j++ )
		{
			int begin = j * chW;
			int end = begin + chW;

			for( int i = begin; i < end; i++ )
			{
				if( (dbuf[i] & 0xFFFFFF) != 0 ) // 16777215
				{
					col = i;
					run = col;

					// Extends the run while the following pixels in the same row are inked, so a
					// row with ink at columns 3 to 5 becomes one fillRect of width 3.
					for( int k = col; (k + 1) < end; k++ )
					{
						if( (dbuf[k + 1] & 0xFFFFFF) != 0 ) // 16777215
						{
							run = k + 1;
						}
						else
						{
							break;
						}
					}

					g.fillRect( xPos + x + (col - begin), yPos + j, run - col + 1, 1 );

					if( font_index == 3 )
					{
						// For font 3, a second span is drawn starting one pixel further right and
						// one pixel wider.
						g.fillRect( 1 + xPos + x + (col - begin), yPos + j, run - col + 2, 1 );
					}

					// Jumps past the run; the loop increment then lands on the first non-inked
					// pixel after it.
					i = run;
				}
			}
		}
	}

	public static int measureText(String text, int font_index)
	{
		return measureTextRange( text, 0, text.length(), font_index );
	}

	/**
	 * Native mode uses the font's substring width. Bitmap mode sums the table advances, and
	 * indexes other than 1 and 2 use font 0's slots and wide table.
	 */
	public static int measureTextRange(String text, int start, int end, int font_index)
	{
		if( nativeFontMode )
		{
			return getFont( font_index ).substringWidth( text, start, end - start );
		}

		int offset = font_index << 8;
		Hashtable wideWidths;

		if( font_index == 1 )
		{
			wideWidths = wideWidths1;
		}
		else if( font_index == 2 )
		{
			wideWidths = wideWidths2;
		}
		else
		{
			offset = 0;
			wideWidths = wideWidths0;
		}

		return measureWithTable( text, start, end, offset, wideWidths, font_index );
	}

	/**
	 * Latin-1 characters add the tracking gap unless they are a space or 160. For example,
	 * advances 6 and 3 with gap 1 give 7 + 4 = 11 for a two-letter string. Wide characters not in
	 * the table count as 0 plus the gap.
	 */
	private static int glyphAdvance(int offset, Hashtable wideWidths, int gap, char ch) {
		int width = 0;
		int index = ch;

		if( ch <= 255 )
		{
			index += offset;
			width = glyphAdvances[index];

			if( (ch != ' ') && (ch != 160) )
			{
				width += gap;
			}
		}
		else
		{
			Byte aux = (Byte)wideWidths.get( new Integer( index ) );

			width = ((aux == null) ? 0 : aux.byteValue()) + gap;
		}

		return width;
	}

	/**
	 * Bitmap counterpart of fitTextWidth: it returns end when the text fits within xLimit.
	 * Otherwise it returns the index before the first character whose width plus "..." exceeds the
	 * limit. If even one dot does not fit, it returns start.
	 */
	private static int fitTextOffset(String text, int start, int end, int xLimit, int font_index) {
		int offset = font_index << 8;
		Hashtable wideWidths;

		if (font_index == 1) {
			wideWidths = wideWidths1;
		} else if (font_index == 2) {
			wideWidths = wideWidths2;
		} else {
			offset = 0;
			wideWidths = wideWidths0;
		}

		int totalWidth = 0;
		int lastIndex = end;
		int dotW = measureText("...", font_index);

		if ((xLimit - dotW) <= 0) {
			// When all three dots do not fit, room is kept only for a third of their width.
			dotW /= 3;

			if (xLimit - dotW <= 0) {
				return start;
			}
		}

		int gap = glyphAdvances[offset + 6];

		if (font_index == 3) {
			gap++; // Bold simulation
		}

		for (int i = start; i < end; i++) {
			char ch = text.charAt(i);
			totalWidth += glyphAdvance(offset, wideWidths, gap, ch);

			if ((totalWidth + dotW) > xLimit) {
				// Math.min keeps the first position where the ellipsis stopped fitting. For
				// example, with limit 20, dots 9 and 5-pixel characters, the total 15 at i = 2
				// overflows (15 + 9 = 24), so the result is 1.
				lastIndex = Math.min(lastIndex, (i == 0) ? i : (i - 1));
			}

			if (totalWidth > xLimit) {
				break;
			}
		}

		return (totalWidth > xLimit) ? lastIndex : end;
	}

	/**
	 * Sums the glyph advances over start to end - 1 using the given table offset; font 3 gets one
	 * extra pixel of gap per glyph.
	 */
	private static int measureWithTable(String text, int start, int end, int offset, Hashtable wideWidths,
			int font_index) {
		int totalWidth = 0;
		int gap = glyphAdvances[offset + 6];

		if (font_index == 3) {
			gap++; // Bold simulation
		}

		for (int i = start; i < end; i++) {
			totalWidth += glyphAdvance(offset, wideWidths, gap, text.charAt(i));
		}

		return totalWidth;
	}

	// Interpolating search for the last index that fits into xLimit with room for "..."
	private static int fitTextWidth(String text, int start, int end, int xLimit, int font_index) {
		// Bitmap mode always returns end here, because ellipsize and fitTextEnd call fitTextOffset
		// instead.
		if (nativeFontMode) {
			Font font = getFont(font_index);
			int end2 = start;
			int cw1 = 0;
			int cw2 = 0;
			int p1 = 0;
			int p2 = 0;
			int w1 = 0;
			int w2 = 0;
			int tw = font.substringWidth(text, start, end - start);

			if (tw <= xLimit) {
				return end;
			}

			cw1 = font.charWidth(text.charAt(start));

			int dotw = font.stringWidth("...");

			if ((xLimit - dotw) <= 0) {
				dotw /= 3;

				if (xLimit - dotw <= 0) {
					return start;
				}
			}

			// p1 and p2 bracket the cut with widths w1 and w2. Each step estimates the cut
			// linearly, for example limit 50 and dots 9 give w1l = 41, and with w1 = 8, w2 = 80
			// over indexes 0 to 9 the estimate is (33 * 9) / 72 = 4.
			p1 = start;
			p2 = end - 1;
			w1 = cw1;
			w2 = tw;

			int w1l = xLimit - dotw;

			while ((w1 < w1l) && (w2 > w1l)) {
				if ((p2 - p1) <= 1) {
					return p1;
				}

				end2 = p1 + ((w1l - w1) * (p2 - p1)) / (w2 - w1);
				cw2 = font.charWidth(text.charAt(p1));
				// Substring widths include spacing between neighbouring characters, so character
				// widths are subtracted to avoid counting p1's width twice.
				cw1 = w1 + font.substringWidth(text, p1, end2 + 1 - p1) - cw2;

				if (cw1 < w1l) {
					if ((p2 - end2) > 1) {
						w1 = cw1 + font.substringWidth(text, end2, 2) - font.charWidth(text.charAt(end2));
						p1 = end2 + 1;
					} else {
						return end2;
					}
				} else if (cw1 <= w1l) {
					return end2;
				} else {
					if (end2 <= start) {
						return end;
					}

					p2 = end2 - 1;
					w2 = cw1 - font.substringWidth(text, p2, 2) + font.charWidth(text.charAt(p2));
				}
			}

			end2 = p2;

			// After the loop the cut is adjusted from the final bracket: it moves back one when w1
			// already exceeds the target, and stays at p1 when w1 matches it exactly.
			if (w1 > w1l) {
				end2 = (p1 == 0) ? p1 : (p1 - 1);
			} else if (w1 == w1l) {
				end2 = p1;
			}

			return end2;
		}

		return end;
	}

	/**
	 * Returns text unchanged when it fits or max_w is not positive, an empty string when nothing
	 * fits, and otherwise a prefix plus "...".
	 */
	public static String ellipsize(String text, int max_w, int font_index)
	{
		if( max_w <= 0 )
		{
			return text;
		}

		int end = nativeFontMode ? fitTextWidth( text, 0, text.length(), max_w, font_index ) : fitTextOffset( text, 0, text.length(), max_w, font_index );

		if( end < 1 )
		{
			text = "";
		}
		else if( end < text.length() )
		{
			// Steps the cut back over spaces so the ellipsis does not follow trailing blanks.
			while( text.charAt( end ) == ' ' )
			{
				end--;
			}

			StringBuffer buf = new StringBuffer( text.substring( 0, end ) );
			buf.append( "..." );
			text = buf.toString();
		}

		return text;
	}

	/**
	 * Like ellipsize, but returns the end index for the range and drops trailing spaces, without
	 * building a string.
	 */
	public static int fitTextEnd(String text, int start, int end, int max_w, int font_index)
	{
		if( max_w <= 0 )
		{
			return end;
		}

		int end2 = nativeFontMode ? fitTextWidth( text, start, end, max_w, font_index ) : fitTextOffset( text, start, end, max_w, font_index );

		if( (end2 > 0) && (end2 < end) )
		{
			while( text.charAt( end2 - 1 ) == ' ' )
			{
				end2--;
			}
		}

		return end2;
	}

	/**
	 * Splits text into lines no wider than max_w, breaking at spaces and at '\n'. A word too wide
	 * for a line on its own is cut by characters. Null gives {""}, and empty text or a width below
	 * 1 gives the text itself.
	 */
	public static String[] wrapText( String text, int max_w, int font_index )
	{
		if( text == null )
		{
			return new String[]{ "" };
		}

		int tlen = text.length();

		if( (tlen == 0) || (max_w < 1) )
		{
			return new String[]{ text };
		}

		int tst = text.indexOf( '\n' );
		int tw = measureText( text, font_index );

		if( (tw <= max_w) && (tst == -1) )
		{
			return new String[]{ text };
		}

		int end1 = 0;			// Start of the current line
		int end2 = 0;			// End of the current word
		int lastChar = tlen - 1;
		int start = 0;			// Scan position
		int last = 0;			// End of the last word that fit
		int wordsInLine = 0;

		Vector words = new Vector( 3, 2 );

		do
		{
			boolean nl = false;

			// Finds the next space, newline or last character. end2 keeps its previous value if
			// none is found from start.
			for( int n = start; n < tlen; n++ )
			{
				char ch = text.charAt( n );

				if( (ch == ' ') || (ch == '\n') || (n == lastChar) )
				{
					nl = (ch == '\n');
					end2 = n;

					break;
				}
			}

			wordsInLine++;

			// The candidate line runs from the line start to the current word end; the break
			// character itself is not measured.
			String chunk = text.substring( end1, end2 );
			int fw = measureText( chunk, font_index );

			if( fw > max_w )
			{
				if( wordsInLine == 1 )
				{
					// A single word wider than the line is cut by characters
					String sbuf = "";
					int cut = end1 + 1;

					// Grows the prefix one character at a time until it reaches max_w, then keeps
					// the last prefix that fitted; at least one character is always taken so the
					// loop advances.
					while( (cut < tlen) && (measureText( sbuf, font_index ) < max_w) )
					{
						sbuf = text.substring( end1, cut );
						cut++;
					}

					words.addElement( text.substring( end1, Math.max( cut - 2, end1 + 1 ) ) );
					end1 = Math.max( cut - 2, end1 + 1 );
					start = end1;
					last = end1;
				}
				else
				{
					// Emits the line up to the end of the last word that fitted and restarts after
					// the space that ended it.
					words.addElement( text.substring( end1, last ) );
					end1 = last + 1;
					start = end1;
					last = end1;
				}

				wordsInLine = 0;
			}
			else if( nl )
			{
				wordsInLine = 0;

				words.addElement( chunk );
				end1 = end2 + 1;
				start = end1;
				last = end1;
			}
			else
			{
				// The word fits, so it is remembered as the latest fitting end and scanning
				// continues after its separator.
				last = end2;
				start = end2 + 1;
			}
		}
		while( start < tlen );

		// The rest of the text after the last emitted line always becomes the final line.
		words.addElement( text.substring( end1, tlen ) );

		if( words.size() > 0 )
		{
			String[] out = new String[ words.size() ];
			words.copyInto( out );
			words = null;

			return out;
		}

		return null;
	}

	/**
	 * Indexes outside 0 to 22 fall back to slot 0.
	 */
	public static int getColorStyle(int color_idx)
	{
		if( (color_idx > -1) && (color_idx < 23) )
		{
			return colorStyles[color_idx];
		}

		return colorStyles[0];
	}

	/**
	 * Indexes outside 0 to 22 fall back to slot 0, the normal text colour.
	 */
	public static int getColor(int color_idx)
	{
		if( (color_idx > -1) && (color_idx < 23) )
		{
			return colors[color_idx];
		}

		return colors[0];
	}

	/**
	 * After this call, setLocale may choose bitmap fonts when resources allow it.
	 */
	public final void lockLocale()
	{
		localeFixed = true;
	}
	
	/**
	 * Turns a missing class into a NoClassDefFoundError, so callers need no checked exception
	 * handling.
	 */
	public static Class loadClass(String classname)
	{
		Class aux = null;

		try
		{
			aux = Class.forName( classname );
		}
		catch( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}

		return aux;
	}

	
}
