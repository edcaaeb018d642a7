/*
 * Draws and lays out one selectable list entry whose form is chosen by the bits in itemFlags: a
 * framed button or dropdown with one line of text, a checkbox or radio row with wrapped text
 * beside an icon, or a progress bar with a status line. An optional embedded UiComponent is
 * painted in place of the text on buttons, or beside the icon on checkbox rows. setBounds fits
 * fullText to the given width, either ellipsized into displayText or rewrapped into wrappedLines,
 * and setText and setEmbeddedItem re-run it. Icons are shared statics loaded on first use, and
 * items with the 0x400 bit draw five dots whose highlighted one follows animationFrame, which
 * acceptEvent advances.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectionItem extends UiComponent {
	
	/**
	 * Untruncated text, kept so each setBounds can re-ellipsize or rewrap from it; getText returns
	 * it.
	 */
	private String fullText;
	private String[] wrappedLines;
	private int textBlockWidth = 0;
	/**
	 * Bits read in this class: 1 dropdown arrow, 2 checkbox, 4 radio, 8 frame sized to the text,
	 * 0x10 progress bar, 0x20 not focusable, 0x40 wrapping, 0x80 centred text, 0x200 fixed frame
	 * style, 0x400 dot animation, 0x800 extra 10-pixel indent on checkbox rows.
	 */
	private int itemFlags = 0;
	private static Image dropdownArrow = null;
	private static Image activeDropdownArrow = null;
	public static Image checkedImage = null;
	public static Image uncheckedImage = null;
	private static Image radioOnImage = null;
	private static Image radioOffImage = null;
	private UiComponent embeddedItem = null;
	/**
	 * Stays -1 until computeProgressLayout runs; paintProgress treats -1 as the signal to lay out
	 * lazily.
	 */
	private int contentWidth = -1;
	private int innerWidth, halfMargin;
	private int progressPercent = 0;
	private String statusText = "Waiting...";
	private int fontId = 0;
	private int textAlign = 2;
	public boolean checked = false;
	/**
	 * Set by processKey while it repaints this item, so the nested paint does not call processKey
	 * again and recurse.
	 */
	private boolean not_first_iteration = false;
	
	private Image dotImage = null;
	private Image activeDotImage = null;
	/**
	 * Translation of the Graphics at the last paint of a 0x400 item, reported by getOffsets; -1
	 * before any such paint.
	 */
	private int overlayX = -1;
	private int overlayY = -1;
	/**
	 * Possibly ellipsized copy of fullText that button and dropdown items draw.
	 */
	private String displayText;
	
	public SelectionItem( String text, int flags ) 
	{
		// Picks the font id and the value initialize stores in textAlign: flags of exactly 1 get
		// font 2, any checkbox or radio bit gets font 0 with TextRenderer.getColor(0), and
		// everything else gets font 0.
		if(flags == 1)
		{
			initialize(text, flags, 2, ResourceConfig.componentButtonFontColor);
		}
		else if((flags & 2) == 2 || (flags & 4) == 4)
		{
			initialize(text, flags, 0, TextRenderer.getColor(0));
		}
		else
		{
			initialize(text, flags, 0, ResourceConfig.componentButtonFontColor);
		}
	}
	
	/**
	 * Instantiates a new SelectionItem with a standard UiComponent 
	 */
	public SelectionItem( UiComponent comp, int selectType )
	{
		setEmbedded(comp,selectType);
	}
	
	public SelectionItem(String text, int itemtype, int fontType, int justify)
	{
		initialize( text, itemtype, fontType, justify );
	}
	
	public static Image getCheckedImage()
	{
		if(null == checkedImage)
		{
			checkedImage = GameCanvas.loadImage("check.png"); 
		}
		return checkedImage;
	}
	
	public static Image getUncheckedImage()
	{
		if(null == uncheckedImage)
		{
			uncheckedImage = GameCanvas.loadImage("uncheck.png");
		}
		return uncheckedImage;
	}
	
	private void initialize( String text, int flags, int font,  int justify )
	{
		// A progress bar always gets 0x20 as well, so isFocusable returns false for it.
		if((flags & 0x10) != 0)
			flags |= 0x20;
		
		// The shared arrow and radio images load once, keyed on dropdownArrow being null; the
		// active arrow reuses the same image.
		if(dropdownArrow == null)
		{
			dropdownArrow = GameCanvas.loadImage("frm_dropdown_arrow_down_enabled.png"); 
			activeDropdownArrow = dropdownArrow;
			
			radioOnImage = GameCanvas.loadImage("radio_on.png");
			radioOffImage = GameCanvas.loadImage("radio_off.png");
		}
		
		if((flags & 0x400) > 0)
		{
			// If either dot image fails to load, the exception is dropped, and processKey, which
			// needs both images, draws no dots.
			try {
				dotImage = GameCanvas.loadImage("interstitial_dot_white.png");
				activeDotImage = GameCanvas.loadImage("interstitial_dot_blue.png");
			} catch (Exception e) {
			}
		} 
		
		checkedImage = getCheckedImage();
		uncheckedImage = getUncheckedImage();
		
	    this.displayText = text;
	    this.fullText = text;
		this.itemFlags = flags;
		this.fontId = font;
		this.textAlign = justify;
		// Wraps against the width held at construction; setBounds rewraps only checkbox and radio
		// items, so other items keep this line count for getPreferredHeight.
		wrappedLines = TextRenderer.wrapText(displayText, width, fontId );
		textBlockWidth = wrappedLines.length * TextRenderer.getLineHeight(fontId);
	}

	private void applyEmbeddedPadding() {
		// If we're dealing with a RichText item inside, move 
		// the text according to the dropdown arrow offset
		if(embeddedItem != null && embeddedItem instanceof RichText ) {
			int vOffset = 0;
			int hOffset = -1;
			// Dropdowns take their text insets from ResourceConfig, while any other RichText gets
			// a horizontal offset of -1 and no vertical offset. The horizontal value fills the
			// first two setPadding arguments and the vertical value the last two.
			if ((itemFlags & 1) != 0) {
				vOffset = ResourceConfig.dropdownBoxTextVerticalOffset;
				hOffset = ResourceConfig.dropdownBoxTextHorizontalOffset;
			}

			((RichText)embeddedItem).setPadding(hOffset, hOffset, vOffset, vOffset);
		}
	}
	
	private void setEmbedded(UiComponent comp, int flags) {
		// initialize runs first so that itemFlags is set before applyEmbeddedPadding reads the
		// dropdown bit; the item's own text is empty.
		initialize("", flags, 0, 0);
		embeddedItem = comp;
		applyEmbeddedPadding();
	}
	
	private void computeProgressLayout( )
	{
		this.contentWidth = width; 
		// Centres the fill inside the bar: with barHeight 10 and barThickness 6, halfMargin is 2,
		// and a width of 100 leaves an innerWidth of 96.
		halfMargin =  ((SplashScreen.barHeight - SplashScreen.barThickness) >> 1);

		this.innerWidth = (int)(contentWidth - (halfMargin << 1));
	}
	
	private void paintProgress( Graphics g )
	{
		if( contentWidth == -1 )
		{
			computeProgressLayout();
		}

		g.setColor( SplashScreen.barBackColor );
		g.fillRect( 0, 0, contentWidth, SplashScreen.barHeight );

		g.setColor( SplashScreen.barBorderColor );
		g.drawRect( 0, 0, contentWidth - 1, SplashScreen.barHeight - 1);

		// Scales innerWidth by the percentage: 96 at 50 percent gives 48, and at 0 nothing is
		// filled.
		int barWidth = (innerWidth * progressPercent) / 100;

		if( barWidth > 0 )
		{
			GameCanvas.fillGradientRect(g, SplashScreen.progressStartColor, SplashScreen.progressEndColor, 33, 33, halfMargin, halfMargin, barWidth, SplashScreen.barThickness);
		}

		if( statusText.length() > 0 )
		{
			String str = TextRenderer.ellipsize(statusText, contentWidth, fontId );
			// The status line is ellipsized to the bar width and drawn one standard margin below
			// the bar.
			TextRenderer.drawText( str, fontId, textAlign, 0, SplashScreen.barHeight + ResourceConfig.layoutStandardMargin, g );
		}
	}
	
	/**
	 * Paints the selection item depending on type.
	 */
	public final void paint( Graphics g )
	{
		if((itemFlags & 0x10) != 0)
		{
			paintProgress( g );
			return;
		}
		
		if((this.itemFlags & 0x400) > 0)
		{
			overlayX = g.getTranslateX();
			overlayY = g.getTranslateY();
		}
		
		// Neither the checkbox nor the radio bit is set, so this draws a framed button or dropdown
		// with one line of displayText.
		if((this.itemFlags & 6) == 0)
		{
			int textLeft = 1 + GameCanvas.popupMargin + 1 + paddingLeft;
			int textWidth = TextRenderer.measureText( displayText, fontId);

			if((this.itemFlags & 0x80) > 0)
			{
				// Centred text: a width of 100 and text 40 wide start at 30 plus paddingLeft. This
				// takes precedence over the 0x400 inset below.
				textLeft = (width - textWidth )/2 + paddingLeft;
			}
			else if((this.itemFlags & 0x400) > 0)
			{
				textLeft = 2 + GameCanvas.popupMargin + 4 + paddingLeft;
			}	      
			
			short selectColor;
			int boxT, boxB, boxX, boxY;
			int arcRadius = 0;
			// Insets here use paddingRight as the top offset and paddingTop as the right offset,
			// the same mapping setBounds uses; boxT is the frame width and boxB its height.
			boxX = paddingLeft;
			boxY = paddingRight;
			boxB = height - paddingBottom - paddingRight;
			boxT = width - paddingLeft - paddingTop;

			// 0x200 draws one frame style whatever the highlight; otherwise dropdowns and plain
			// buttons each switch between a highlighted and a normal style.
			if((this.itemFlags & 0x200) > 0)
			{
				selectColor = (short) 0x3ED;
			}
			else if( (this.itemFlags & 1) > 0 )
			{
				selectColor = (short) (highlighted?(short) 0x3E8:(short)0x3E9);
			}
			else
			{
				selectColor =  (short) (highlighted?(short) 0x3F2:(short)0x3F3);
			}

			// Shrinks the frame around the text. With popupMargin 3, arcRadius is 8, so textLeft
			// 30 and textWidth 40 give boxX 22 and a width of 56, clamped to 0 and to width.
			if((this.itemFlags & 8) != 0)
			{
				arcRadius = 2*GameCanvas.popupMargin + 2;
				boxX  = textLeft - arcRadius;
				
				if(boxX < 0)
				{
					boxX = 0;
				}
				
				boxT = textWidth + 2*arcRadius;

				if(boxT > width)
				{
					boxT = width;
				}
				
			}

			GameCanvas.drawSkinFrame(g, boxX, boxY, boxT, boxB, selectColor);
			if( embeddedItem != null )
			{
				embeddedItem.paint(g);
			}
			else
			{
				int textTop = paddingRight + 1;
				// In this branch only the 0x400 bit can match the mask, since 2 and 4 are excluded
				// and progress items have already returned. Such items centre the line vertically:
				// height 30 and line height 12 give 9 plus paddingRight.
				if((this.itemFlags & 0x416) > 0)
				{
					textTop = (height >> 1) - (TextRenderer.getLineHeight(fontId)>>1) + paddingRight ;
				}
				TextRenderer.drawText(  displayText, fontId, textAlign, textLeft, 
				textTop, g);
			}
			
			if((this.itemFlags & 1) != 0)
			{
				Image arrow = highlighted ? activeDropdownArrow : dropdownArrow;
				// Places the arrow right of the text area, inset by 4 and paddingTop, and centres
				// it vertically in the inner height.
				g.drawImage(arrow, width - dropdownArrow.getWidth() - 4 - paddingTop,
						(height - paddingRight - paddingBottom ) / 2 + 2 + paddingRight ,
						Graphics.VCENTER | Graphics.LEFT);
			}
		}
		else
		{
		    if(highlighted)
			{
				GameCanvas.drawSkinFrame(g, paddingLeft, paddingRight, width - paddingLeft - paddingTop, height - paddingRight - paddingBottom, (short) 0x457);                        
			}

			// Checkbox and radio rows start their text after the checkbox icon's width, so both
			// kinds share one text column.
			int left = 4 + checkedImage.getWidth() + paddingLeft;
			int lbIndent = ((this.itemFlags & 0x800) > 0)?10:0;

			for ( int i = 0; i < wrappedLines.length; i++ )
			{
				TextRenderer.drawText( wrappedLines[i], fontId, textAlign, lbIndent+left, 2 + i * ( TextRenderer.getLineHeight(fontId) + TextRenderer.getGlyphGap(fontId) ) + paddingRight , g );
			}

			int top = 2;
			g.setColor(0);
			Image bool = checked?checkedImage:uncheckedImage;

			{
				// The radio bit overrides the checkbox icon even when both bits are set.
				if ( (this.itemFlags & 4) != 0 )
				{
					bool = (checked?radioOnImage:radioOffImage);
				}

				// Centres the icon on the first text line: line height 15 and icon height 12 give
				// 2 plus 2, an offset of 4.
				int top_offset = top + ( TextRenderer.getLineHeight(fontId) + 1 - bool.getHeight() ) / 2;
				g.drawImage( bool, lbIndent + 2 + paddingLeft, paddingRight + top_offset, Graphics.TOP | Graphics.LEFT);
			}

			if( embeddedItem != null )
			{
				int offset = bool.getWidth();
				// The translation is undone after painting so that the dot overlay and any later
				// drawing keep the original origin.
				g.translate( offset  , 4 + paddingRight );
				embeddedItem.paint(g);
				g.translate( -offset  , -( 4 + paddingRight ) );
			}
	    }

		// Items with dots finish through processKey, which paints this item again with the guard
		// set and then draws the dots on top.
		if(((this.itemFlags & 0x400) > 0) && !not_first_iteration)
		{
			processKey(10000,g);
		}
	}

	public final void setBounds( int startX, int startY, int maxX, int maxY )
	{
		super.setBounds( startX, startY, maxX, maxY);

		// Progress items only need the bar geometry; they have no text to fit.
		if((itemFlags & 0x10) != 0)
		{
			computeProgressLayout();
			return;
		}

		if( embeddedItem != null )
		{
			// Checkbox rows shift the embedded item past the icon, dropdowns narrow it by the
			// arrow width, and other items, radios included, inset it by padding only.
			if((this.itemFlags & 2) != 0)
			{
				int left = 4 + checkedImage.getWidth();
				embeddedItem.setBounds( startX + left+paddingLeft, startY + paddingRight, maxX - left - paddingLeft-paddingTop, maxY - paddingRight - paddingBottom );
			}
			else if( (this.itemFlags & 1) != 0 )
			{
				embeddedItem.setBounds(startX+paddingLeft, startY + paddingRight, maxX - dropdownArrow.getWidth() - paddingLeft-paddingTop, maxY - paddingRight - paddingBottom );
			}
			else
			{
				embeddedItem.setBounds( startX+paddingLeft, startY + paddingRight, maxX - paddingLeft-paddingTop, maxY - paddingRight - paddingBottom );
			}
		}

		if((this.itemFlags & 6) == 0)
		{
			if( (this.itemFlags & 1) != 0 )
			{
				// Ellipsizes from fullText each time, so widening the item restores text that was
				// cut earlier.
				displayText = TextRenderer.ellipsize(fullText, maxX - dropdownArrow.getWidth()-4, fontId);
			}
			else
			{
				displayText = TextRenderer.ellipsize(fullText, maxX, fontId);
			}
		}
		else
		{
			// Checkbox and radio rows rewrap into lines that fit beside the icon plus 3 pixels.
			int lineWidth = maxX - ( checkedImage.getWidth() + 3 );
			wrappedLines = TextRenderer.wrapText( fullText, lineWidth, fontId );
		}
	}

	public final int getPreferredHeight()
	{
		if((itemFlags & 0x10) != 0)
		{
			// The bar, one status line with its gap, and the margin between them.
			return SplashScreen.barHeight + TextRenderer.getLineHeight(fontId) + TextRenderer.getGlyphGap(fontId) + ResourceConfig.layoutStandardMargin;
		}

		int iconHeight = 0, textHeight = 0;
		if( embeddedItem != null )
		{
			iconHeight = embeddedItem.getPreferredHeight();
		}

		if((this.itemFlags & 0x400) > 0)
		{
			// Two lines of height 12 with paddings of 2 and 2 give 4 + 24 + 4 = 32; 0x400 items
			// add room for the dots.
			textHeight = 4 + wrappedLines.length * TextRenderer.getLineHeight(fontId) + ResourceConfig.loadingAnimationExtraSpacing + paddingRight + paddingBottom;
		}
		else
		{
			textHeight = 4 + wrappedLines.length * TextRenderer.getLineHeight(fontId) + paddingRight + paddingBottom;
		}

		// The taller of the text block and the embedded item wins.
		if( textHeight > iconHeight )
		{
			return textHeight;
		}
		else
		{
			return iconHeight;
		}
	}

	public final void setText( String text )
	{
		displayText = text;
		fullText = text;

		if( embeddedItem != null )
		{
			embeddedItem.setText(text);
		}

		// Re-lays out at the current size so the new text is ellipsized or rewrapped, with posY
		// saved and restored so the vertical position stays as it was.
		int y = this.posY;
		this.setBounds(posX, baseY, width, height );
		this.posY = y;
	}

	public final void setEmbeddedItem( UiComponent item )
	{
		embeddedItem = item;
		applyEmbeddedPadding();


		// item must be non-null; its text becomes this item's text.
		displayText = item.getText();
		fullText = displayText;

		int y = this.posY;
		this.setBounds(posX, baseY, width, height );
		this.posY = y;
	}

	/**
	 * Gets the text.
	 *
	 * @return  the text of this SelectionItem
	 */
	public final String getText()
	{
		return fullText;
	}

	public final boolean isWrapping()
	{
		return ((this.itemFlags & 0x40) != 0);
	}

	public final boolean isCheckbox()
	{
		return ((this.itemFlags & 2) != 0);
	}

	public final boolean isRadio()
	{
		return ((this.itemFlags & 4) != 0);
	}

	public final boolean isFocusable()
	{
		return ((this.itemFlags & 0x20) == 0);
	}

	public final void setChecked(boolean isChecked)
	{
		this.checked = isChecked;
		// Checking a radio marks the menu dirty and repaints at once; unchecking, or changing a
		// checkbox, only stores the flag.
		if ( isRadio() && isChecked) {
			GameCanvas.getInstance().markMenuDirty();
			GameCanvas.getInstance().repaintNow();
		}
	}
	
	public final boolean onFocusChanged(boolean focused) {
		return false;
	}

	public final void onDeleteKey() {
		
	}
	
	public final boolean processKey(int event, Graphics g) {
		// Handles only the two dot events, and only when both dot images loaded; otherwise it
		// returns false and draws nothing.
		if(((event == 10000) || event == 12345) && dotImage != null && activeDotImage != null)
		{
			not_first_iteration = true;
		paint(g);
		not_first_iteration = false;
		// Dots are right-aligned: a dot width of 6 gives a spacing of 9, and the last dot sits at
		// width minus popupMargin minus 9 plus 1. The one matching animationFrame uses the active
		// image.
		int spacing = (int) (dotImage.getWidth() * 1.5);
		int centerY = height >> 1;

		for(int dot = 0 ; dot < 5 ; dot++)
				g.drawImage(dot == animationFrame ? activeDotImage : dotImage, width - GameCanvas.popupMargin - (5 - dot) * spacing + 1 , centerY,Graphics.VCENTER | Graphics.HCENTER);
			return true;
		}
		return false;
	}
	

	public int animationFrame = 0;

	public final int[] getOffsets(int index) {
		// Returns the same rectangle whatever the index.
		return new int[] { overlayX, overlayY, width, height };
	}
	
	public final boolean acceptEvent(int event, long elapsed) {
		// Advances one frame per call once elapsed reaches 0x3e8, cycling 0 to 4 to match the five
		// dots; the event is always accepted.
		if(elapsed >= 0x3e8)
		{
			animationFrame++;
			if(animationFrame == 5)
			{
				animationFrame = 0;
			}
		}
		return true;
	}
	
	public final Command[] getCommands2() {
		// Checkboxes always get one command. Other items get one only when they are not a checked
		// radio and the dialog-button configuration or missing hud allows it; otherwise the array
		// is empty.
		if(this.isCheckbox())
		{
			GlyphCommand command = new GlyphCommand(TokenTable.tokenTable[0x2C], 4, 0, -1);
			return  new Command[]{ command };
		}
		else
			return (!this.isRadio() || !this.checked) && (!AppConfig.DialogButtonsToTI || AppConfig.BBMenuStyle || GameCanvas.getInstance().hud == null) ? new Command[]{new GlyphCommand(TokenTable.tokenTable[CommonUtils.getScreenCode()], 4, 0, -1)} : new Command[0];
	}
}
