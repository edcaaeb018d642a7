package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceConfig
{
  public static final String resDataPath = new StringBuffer().append("/").append(YGo.uidKey).append("/resData.dat").toString();
  private static final String resDataPath_l = "/" + YGo.uidKey + "/resData_l.dat";
  private static ResourceConfig instance = null;
  private static Object lock = new Object();

  public static int displayHeight;
  public static int displayWidth;
  public static boolean displayLandscape;
  public static int numOfThumbRows;
  public static int iconWidth;
  public static int iconHeight;
  public static int iconWidthMiniThumb;
  public static int iconHeightMiniThumb;
  public static int iconHeight1Line;
  public static int numDetailsForInfoArea;
  public static int diameterLoadingAnimation;
  public static int wpImgMarginLtb;
  public static int wpImgMarginR;
  public static String searchAdvertisementSize;
  public static int widgetIconSizeBig;
  public static int widgetIconSizeSml;
  public static int animationVDistance;
  public static int animationHOffset;
  public static int symbolSize;
  public static int localMapInfoIconMarginLeft;
  public static int localMapInfoMargin;
  public static int searchPanelImageMaxHeight;
  public static int searchPanelImageMaxWidth;
  public static int flickrWpTopSpacing;
  public static int menuItemSpacing;
  public static int navBarIconsVertOffset;
  public static int weatherWidgetCenterStyle;
  public static boolean halfSpaceAfterCluster;
  public static int scrollBarMinHeight;
  public static int imageMargin;
  public static int contextualSearchImageMargin;
  public static int wpLayoutSpacing;
  public static int dropdownBoxTextHorizontalOffset;
  public static int dropdownBoxTextVerticalOffset;
  public static boolean specialAdvertisementDecoratorRendering;
  public static int ftiStandardMarginLr;
  public static int ftiStandardMarginTb;
  public static int layoutStandardMargin;
  public static int navContentVDisplacement;
  public static boolean invisibleCommandBar;
  public static int navContentBottomContentMargin;
  public static boolean reduceImageWidgetSize;
  public static int headingMarginTopBottom;
  public static boolean skinMenuBarHideCsk;
  public static int numPanelIcons;
  public static int menuAlignmentLandscape;
  public static int menuAlignmentPortrait;
  public static int localWpMargin;
  public static int loadingAnimationExtraSpacing;
  public static boolean resolutionSwitchNeedToRecreatePanel;
  public static int scrollBarWidth;
  public static int statusbarHeight;
  public static int poiNumberAdjustY;
  public static int poiNumberAdjustX;
  public static int carouselOverlap;
  public static int wpVisibleSpacerHeight;
  public static int carouselVitalityY;
  public static int carouselButtonY;
  public static int vitalityOffsetX1;
  public static int vitalityOffsetY1;
  public static int vitalityOffsetX2;
  public static int vitalityOffsetY2;
  public static int carouselButtonArrowsX;
  public static int carouselButtonMenuArrowsX;
  public static int carouselMenuitemMarginTb;
  public static boolean bubbleDataShowDestMsg;
  public static int bubbleDataLineOffsetY;
  public static int carouselSoftkeyImageOffset;
  public static int iconWidth1Line;
  public static int iconSizeAvatar;
  public static int cellRadiusColor;
  public static int cellRadiusOpacity;
  public static int widthSisq;
  public static int heightSisq;
  public static int widthSiwi;
  public static int heightSiwi;
  public static int widthRisq;
  public static int heightRisq;
  public static int widthRiwi;
  public static int heightRiwi;
  public static int widthLisq;
  public static int heightLisq;
  public static int widthLiwi;
  public static int heightLiwi;
  public static int widthXisq;
  public static int heightXisq;
  public static int widthXiwi;
  public static int heightXiwi;
  public static int widthCellLisq;
  public static int heightCellLisq;
  public static int widgetIconSizeTny;
  public static int horizontalMargin;
  public static int bubbleDataDestMesgYMargin;
  public static int ftiImgMarginLeft;
  public static int ftiImgMarginRight;
  public static int bubbleDataMaxImgHeight;
  public static int vitalityBaseWidth;
  public static int vitalityBaseHeight;
  public static int widthCellRisq;
  public static int heightCellRisq;
  public static String backgroundTop;
  public static String backgroundBottom;
  public static String backgroundNav;
  public static String animationLarge;
  public static String animationSmall;
  public static String tickerLine;
  public static int graphicsBackground;
  public static int graphicsBackgroundDark;
  public static int graphicsBackgroundTop;
  public static int scrollBarBackground;
  public static int componentButtonFontColor;
  public static int abcIndicatorColor;
  public static int multiTapStringColor;
  public static int multiTapLetterBgColor;
  public static int multiTapLetterColor;
  public static int blinkingCursorColor;
  public static int dropdownListBackgroundColor;
  public static int searchLabelBoxBgColor;
  public static int loadingTilesColor;
  public static int separatorColor;
  public static int advertisementBackgroundColor;
  public static int allHeaderBackgroundColor;
  public static int separatorSpacerColor;
  public static int selectionFillColor;
  public static int popupBackgroundColor;
  public static int dropdownListLayoutBackgroundColor;
  public static int lecInactiveTextColor;
  public static int lecActiveTextColor;
  public static int dropdownListLayoutUpColor;
  public static int searchBackgroundColor;
  public static int carouselRightUpperBackgroundColor;
  public static int carouselRightLowerBackgroundColor;
  public static int carouselRightFontColor;
  public static int landingPagesDarkBackgroundColor;
  public static int landingPagesLightBackgroundColor;
  public static int navigationMenuFrameBackgroundColor;
  public static int optionsFillColor;
  public static int optionsFrameCorrection;
  public static int optionsSelectionColor;
  public static int switcherFillColor;
  public static int spacerControlSeparatorTopColor;
  public static int spacerControlSeparatorBottomColor;
  public static int gradientLineTopColor;
  public static int gradientLineBottomColor;
  public static int buttonInactiveFillColor;
  public static int buttonActiveFillColor;
  public static int dropdownActiveFillColor;
  public static int dropdownInactiveFillColor;
  public static int switcherButtonColor;
  public static String tickerBubbleLine;
  public static int graphicsBackgroundMedium;
  public static int adsBackgroundColor;
  public static int viewTitleBackgroundColor;
  public static int ctAlertFontColor;
  public static int ctAtenuateFontColor;
  public static int ctEmphasiseFontColor;
  public static int ctHeaderFontColor;
  public static int ctHeaderDescriptionFontColor;
  public static int ctItemDataFontColor;
  public static int ctItemTitleFontColor;
  public static int ctItemTitleEmphasiseFontColor;
  public static int ctMenuFontColor;
  public static int ctModuleTitleFontColor;
  public static int ctModuleTitleActionFontColor;
  public static int ctNormalFontColor;
  public static int ctPopupFontColor;
  public static int ctPopupHeaderFontColor;
  public static int ctSklabelFontColor;
  public static int ctStatusbarFontColor;
  public static int ctViewTitleFontColor;
  public static String vitalityBubble;
  public static final String[] displayKeys = { "Display_Height", "Display_Width", "Display_Landscape", "NumOfThumbRows", "Icon_Width", "Icon_Height", "Icon_Width_MiniThumb", "Icon_Height_MiniThumb", "Icon_Height_1_Line", "Num_Details_For_InfoArea", "Diameter_Loading_Animation", "WP_ImgMargin_LTB", "WP_ImgMargin_R", "SEARCH_Advertisement_Size", "Widget_Icon_Size_BIG", "Widget_Icon_Size_SML", "Animation_V_distance", "Animation_H_offset", "Symbol_Size", "LOCAL_MAP_INFO_ICON_MARGIN_LEFT", "LOCAL_MAP_INFO_MARGIN", "LOCAL_MAP_INFO_SPACE_HOR", "LOCAL_MAP_INFO_SPACE_VER", "SEARCH_PANEL_IMAGE_MAX_HEIGHT", "SEARCH_PANEL_IMAGE_MAX_WIDTH", "FLICKR_WP_SPACING", "FLICKR_WP_TOP_SPACING", "MENU_ITEM_SPACING", "NAV_BAR_ICONS_VERT_OFFSET", "WEATHER_WidgetCenterStyle", "HALF_SPACE_AFTER_CLUSTER", "ScrollBar_Min_Height", "IMAGE_MARGIN", "ADVERTISEMENT_HEIGHT", "CONEXTUALSEARCH_IMAGE_MARGIN", "WP_Layout_Spacing", "DROPDOWN_BOX_TEXT_HORIZONTAL_OFFSET", "DROPDOWN_BOX_TEXT_VERTICAL_OFFSET", "SPECIAL_ADVERTISEMENT_DECORATOR_RENDERING", "FTI_STANDARD_MARGIN_LR", "FTI_STANDARD_MARGIN_TB", "LAYOUT_STANDARD_MARGIN", "NAV_CONTENT_V_DISPLACEMENT", "InvisibleCommandBar", "NAV_CONTENT_BOTTOM_CONTENT_MARGIN", "REDUCE_IMAGE_WIDGET_SIZE", "HEADING_MARGIN_TOP_BOTTOM", "SkinMenuBarHideCSK", "NumPanelIcons", "MenuAlignmentLandscape", "MenuAlignmentPortrait", "LOCAL_WP_Margin", "ProgressBarFrameHeight", "ProgressBarHeight", "ProgressBarNumGradientSteps", "ProgressBarGlossHeight", "SEARCH_Input_YCorrection", "LOADING_ANIMATION_EXTRA_SPACING", "ResolutionSwitchNeedToRecreatePanel", "SCROLL_BAR_WIDTH", "STATUSBAR_HEIGHT", "POI_NUMBER_ADJUST_Y", "POI_NUMBER_ADJUST_X", "CAROUSEL_OVERLAP", "WP_VisibleSpacer_Height", "Carousel_Vitality_Y", "Carousel_Button_Y", "Vitality_Offset_X1", "Vitality_Offset_Y1", "Vitality_Offset_X2", "Vitality_Offset_Y2", "Carousel_Button_Arrows_X", "Carousel_Button_MenuArrows_X", "Carousel_Menuitem_MarginTB", "Bubble_Data_ShowDestMsg", "Bubble_Data_Line_Offset_Y", "Carousel_Softkey_ImageOffset", "Icon_Width_1_Line", "Icon_Size_Avatar", "CellRadiusColor", "CellRadiusOpacity", "Width_SISQ", "Height_SISQ", "Width_SIWI", "Height_SIWI", "Width_RISQ", "Height_RISQ", "Width_RIWI", "Height_RIWI", "Width_LISQ", "Height_LISQ", "Width_LIWI", "Height_LIWI", "Width_XISQ", "Height_XISQ", "Width_XIWI", "Height_XIWI", "Width_CELL_LISQ", "Height_CELL_LISQ", "Widget_Icon_Size_TNY", "HorizontalMargin", "Bubble_Data_DestMesg_YMargin", "FTI_IMG_MARGIN_LEFT", "FTI_IMG_MARGIN_RIGHT", "Bubble_Data_MaxImgHeight", "Vitality_BaseWidth", "Vitality_BaseHeight", "Width_CELL_RISQ", "Height_CELL_RISQ" };

  public static final String displayHeightKey = displayKeys[0];
  public static final String displayWidthKey = displayKeys[1];
  public static final String progressBarFrameHeightKey = displayKeys[52];
  public static final String progressBarHeightKey = displayKeys[53];
  public static final String[] themeKeys = { "background.top", "background.bottom", "background.nav", "animation.large", "animation.small", "ticker.line", "graphics.background", "graphics.background.dark", "graphics.background.top", "scroll.bar.background", "component.button.font.color", "component.LEC.ABCIndicator.color", "component.LEC.MultiTapString.color", "component.LEC.MultiTapLetterBG.color", "component.LEC.MultiTapLetter.color", "component.LEC.BlinkingCursor.color", "component.LEC.ToolTip.color", "component.DropDown.ListBackground.color", "panel.SearchLabel.BoxBG.color", "component.imagewidget.loadingtiles.color", "component.imagewidget.seperator.color", "general.advertisement.background.color", "panel.all.header.background.color", "panel.all.SeparatorSpacer.color", "general.Gradient.From.color", "general.Gradient.To.color", "general.Layout.SelectionFill.color", "general.Layout.popup.background.color", "general.DropDown.ListLayout.background.color", "general.LEC.InactiveText.color", "general.LEC.ActiveText.color", "general.DropDown.ListLayoutUp.color", "general.Search.Background.color", "general.CommandBar.CarouselRight.UpperBackground.color", "general.CommandBar.CarouselRight.LowerBackground.color", "general.CommandBar.CarouselRight.Font.color", "panel.landing.pages.dark.background.color", "panel.landing.pages.light.background.color", "navigation.menu.frame.background.color", "general.options.fill.color", "general.options.frame.correction", "general.options.selection.color", "general.switcher.fill.color", "spacercontrol.separator.top.color", "spacercontrol.separator.bottom.color", "general.Gradient.line.top.color", "general.Gradient.line.bottom.color", "component.Button.InactiveFill.color", "component.Button.ActiveFill.color", "component.DropDown.ActiveFill.color", "component.DropDown.InactiveFill.color", "component.Switcher.Button.color", "ticker.bubbleline", "general.Main.Gradient.from.color", "general.Main.Gradient.to.color", "graphics.background.medium", "ads.background.color", "view.title.background.color", "ct.alert.fontcolor", "ct.atenuate.fontcolor", "ct.emphasise.fontcolor", "ct.header.fontcolor", "ct.header.description.fontcolor", "ct.item.data.fontcolor", "ct.item.title.fontcolor", "ct.item.title.emphasise.fontcolor", "ct.menu.fontcolor", "ct.module.title.fontcolor", "ct.module.title.action.fontcolor", "ct.normal.fontcolor", "ct.popup.fontcolor", "ct.popup.header.fontcolor", "ct.sklabel.fontcolor", "ct.statusbar.fontcolor", "ct.view.title.fontcolor", "vitality.bubble" };

  /** Extra map commands (MapScreen); no display key sets it. */
  public static boolean extraCommandEnabled;

  public static ResourceConfig getInstance() {
    synchronized (lock) {
      if (null == instance) {
        boolean landscape = SplashScreen.getInstance().getWidth() > SplashScreen.getInstance().getHeight();
        instance = new ResourceConfig();
        if (!instance.loadResources(landscape)) {
          instance = null;
        }
      }
    }
    return instance;
  }

  private boolean loadResources(boolean currentLandscape)
  {
    return (loadDisplayData(currentLandscape)) && (loadThemeData(currentLandscape));
  }

  public static boolean isDataReady() {
    boolean result = true;
    if (instance == null) {
      synchronized (lock) {
        if (Storage.get(AppConfig2.DISPLAY_DATA_KEY) == null) {
          result = false;
        }
      }
      if (result) {
        getInstance();
      }
    }
    return result;
  }

  private static int parseDecimal(String data) {
    return data != null ? Integer.valueOf(data).intValue() : -1;
  }

  private static int parseHex(String data) {
    return data != null ? Integer.valueOf(data, 16).intValue() : -1;
  }

  private static boolean parseFlag(String data) {
    return data != null ? CommonUtils.equalObjects("1", data) : false;
  }

  private static int indexOfKey(String[] keys, String key) {
    int ret = -1;
    for (int i = 0; i < keys.length; i++) {
      if (CommonUtils.equalObjects(keys[i], key)) {
        ret = i;
        break;
      }
    }
    return ret;
  }

  public boolean loadDisplayData(boolean currentLandscape)
  {
    InputStream is = null;
    String str = null;
    if (currentLandscape) {
      str = (String)Storage.get(AppConfig2.DISPLAY_DATA_LANDSCAPE_KEY);
    }
    if (str == null) {
      str = (String)Storage.get(AppConfig2.DISPLAY_DATA_KEY);
    }
    if (str != null)
      is = new ByteArrayInputStream(str.getBytes());
    else {
      return false;
    }
    int guess = 0;
    try {
      String[] data = null;

      // records end with '\u000B', key and value are split by '\u001F'
      while ((data = CommonUtils.splitString(CommonUtils.readUntil(is, (char)'\u000B'), (char)'\u001F')) != null)
      {
        data[0] = data[0].substring(1);
        data[1] = data[1].trim();

        // records usually come in key order, so try the next expected index first
        int idx = -1;
        if ((guess < displayKeys.length) && (CommonUtils.equalObjects(displayKeys[guess], data[0])))
          idx = guess;
        else {
          idx = indexOfKey(displayKeys, data[0]);
        }

        guess++;

        switch (idx) {
        case 0:
          displayHeight = parseDecimal(data[1]);
          break;
        case 1:
          displayWidth = parseDecimal(data[1]);
          break;
        case 2:
          displayLandscape = parseFlag(data[1]);
          break;
        case 3:
          numOfThumbRows = parseDecimal(data[1]);
          break;
        case 4:
          iconWidth = parseDecimal(data[1]);
          break;
        case 5:
          iconHeight = parseDecimal(data[1]);
          break;
        case 6:
          iconWidthMiniThumb = parseDecimal(data[1]);
          break;
        case 7:
          iconHeightMiniThumb = parseDecimal(data[1]);
          break;
        case 8:
          iconHeight1Line = parseDecimal(data[1]);
          break;
        case 9:
          numDetailsForInfoArea = parseDecimal(data[1]);
          break;
        case 10:
          diameterLoadingAnimation = parseDecimal(data[1]);
          break;
        case 11:
          wpImgMarginLtb = parseDecimal(data[1]);
          break;
        case 12:
          wpImgMarginR = parseDecimal(data[1]);
          break;
        case 13:
          searchAdvertisementSize = data[1];
          break;
        case 14:
          widgetIconSizeBig = parseDecimal(data[1]);
          break;
        case 15:
          widgetIconSizeSml = parseDecimal(data[1]);
          break;
        case 16:
          animationVDistance = parseDecimal(data[1]);
          break;
        case 17:
          animationHOffset = parseDecimal(data[1]);
          break;
        case 18:
          symbolSize = parseDecimal(data[1]);
          break;
        case 19:
          localMapInfoIconMarginLeft = parseDecimal(data[1]);
          break;
        case 20:
          localMapInfoMargin = parseDecimal(data[1]);
          break;
        case 21:
          parseDecimal(data[1]);
          break;
        case 22:
          parseDecimal(data[1]);
          break;
        case 23:
          searchPanelImageMaxHeight = parseDecimal(data[1]);
          break;
        case 24:
          searchPanelImageMaxWidth = parseDecimal(data[1]);
          break;
        case 25:
          parseDecimal(data[1]);
          break;
        case 26:
          flickrWpTopSpacing = parseDecimal(data[1]);
          break;
        case 27:
          menuItemSpacing = parseDecimal(data[1]);
          break;
        case 28:
          navBarIconsVertOffset = parseDecimal(data[1]);
          break;
        case 29:
          weatherWidgetCenterStyle = parseDecimal(data[1]);
          break;
        case 30:
          halfSpaceAfterCluster = parseFlag(data[1]);
          break;
        case 31:
          scrollBarMinHeight = parseDecimal(data[1]);
          break;
        case 32:
          imageMargin = parseDecimal(data[1]);
          break;
        case 33:
          parseDecimal(data[1]);
          break;
        case 34:
          contextualSearchImageMargin = parseDecimal(data[1]);
          break;
        case 35:
          wpLayoutSpacing = parseDecimal(data[1]);
          break;
        case 36:
          dropdownBoxTextHorizontalOffset = parseDecimal(data[1]);
          break;
        case 37:
          dropdownBoxTextVerticalOffset = parseDecimal(data[1]);
          break;
        case 38:
          specialAdvertisementDecoratorRendering = parseFlag(data[1]);
          break;
        case 39:
          ftiStandardMarginLr = parseDecimal(data[1]);
          break;
        case 40:
          ftiStandardMarginTb = parseDecimal(data[1]);
          break;
        case 41:
          layoutStandardMargin = parseDecimal(data[1]);
          break;
        case 42:
          navContentVDisplacement = parseDecimal(data[1]);
          break;
        case 43:
          invisibleCommandBar = parseFlag(data[1]);
          break;
        case 44:
          navContentBottomContentMargin = parseDecimal(data[1]);
          break;
        case 45:
          reduceImageWidgetSize = parseFlag(data[1]);
          break;
        case 46:
          headingMarginTopBottom = parseDecimal(data[1]);
          break;
        case 47:
          skinMenuBarHideCsk = parseFlag(data[1]);
          break;
        case 48:
          numPanelIcons = parseDecimal(data[1]);
          break;
        case 49:
          menuAlignmentLandscape = parseDecimal(data[1]);
          break;
        case 50:
          menuAlignmentPortrait = parseDecimal(data[1]);
          break;
        case 51:
          localWpMargin = parseDecimal(data[1]);
          break;
        case 52:
          parseDecimal(data[1]);
          break;
        case 53:
          parseDecimal(data[1]);
          break;
        case 54:
          parseDecimal(data[1]);
          break;
        case 55:
          parseDecimal(data[1]);
          break;
        case 56:
          parseDecimal(data[1]);
          break;
        case 57:
          loadingAnimationExtraSpacing = parseDecimal(data[1]);
          break;
        case 58:
          resolutionSwitchNeedToRecreatePanel = parseFlag(data[1]);
          break;
        case 59:
          scrollBarWidth = parseDecimal(data[1]);
          break;
        case 60:
          statusbarHeight = parseDecimal(data[1]);
          break;
        case 61:
          poiNumberAdjustY = parseDecimal(data[1]);
          break;
        case 62:
          poiNumberAdjustX = parseDecimal(data[1]);
          break;
        case 63:
          carouselOverlap = parseDecimal(data[1]);
          break;
        case 64:
          wpVisibleSpacerHeight = parseDecimal(data[1]);
          break;
        case 65:
          carouselVitalityY = parseDecimal(data[1]);
          break;
        case 66:
          carouselButtonY = parseDecimal(data[1]);
          break;
        case 67:
          vitalityOffsetX1 = parseDecimal(data[1]);
          break;
        case 68:
          vitalityOffsetY1 = parseDecimal(data[1]);
          break;
        case 69:
          vitalityOffsetX2 = parseDecimal(data[1]);
          break;
        case 70:
          vitalityOffsetY2 = parseDecimal(data[1]);
          break;
        case 71:
          carouselButtonArrowsX = parseDecimal(data[1]);
          break;
        case 72:
          carouselButtonMenuArrowsX = parseDecimal(data[1]);
          break;
        case 73:
          carouselMenuitemMarginTb = parseDecimal(data[1]);
          break;
        case 74:
          bubbleDataShowDestMsg = parseFlag(data[1]);
          break;
        case 75:
          bubbleDataLineOffsetY = parseDecimal(data[1]);
          break;
        case 76:
          carouselSoftkeyImageOffset = parseDecimal(data[1]);
          break;
        case 77:
          iconWidth1Line = parseDecimal(data[1]);
          break;
        case 78:
          iconSizeAvatar = parseDecimal(data[1]);
          break;
        case 79:
          cellRadiusColor = parseHex(data[1]);
          break;
        case 80:
          cellRadiusOpacity = parseHex(data[1]);
          break;
        case 81:
          widthSisq = parseDecimal(data[1]);
          break;
        case 82:
          heightSisq = parseDecimal(data[1]);
          break;
        case 83:
          widthSiwi = parseDecimal(data[1]);
          break;
        case 84:
          heightSiwi = parseDecimal(data[1]);
          break;
        case 85:
          widthRisq = parseDecimal(data[1]);
          break;
        case 86:
          heightRisq = parseDecimal(data[1]);
          break;
        case 87:
          widthRiwi = parseDecimal(data[1]);
          break;
        case 88:
          heightRiwi = parseDecimal(data[1]);
          break;
        case 89:
          widthLisq = parseDecimal(data[1]);
          break;
        case 90:
          heightLisq = parseDecimal(data[1]);
          break;
        case 91:
          widthLiwi = parseDecimal(data[1]);
          break;
        case 92:
          heightLiwi = parseDecimal(data[1]);
          break;
        case 93:
          widthXisq = parseDecimal(data[1]);
          break;
        case 94:
          heightXisq = parseDecimal(data[1]);
          break;
        case 95:
          widthXiwi = parseDecimal(data[1]);
          break;
        case 96:
          heightXiwi = parseDecimal(data[1]);
          break;
        case 97:
          widthCellLisq = parseDecimal(data[1]);
          break;
        case 98:
          heightCellLisq = parseDecimal(data[1]);
          break;
        case 99:
          widgetIconSizeTny = parseDecimal(data[1]);
          break;
        case 100:
          horizontalMargin = parseDecimal(data[1]);
          break;
        case 101:
          bubbleDataDestMesgYMargin = parseDecimal(data[1]);
          break;
        case 102:
          ftiImgMarginLeft = parseDecimal(data[1]);
          break;
        case 103:
          ftiImgMarginRight = parseDecimal(data[1]);
          break;
        case 104:
          bubbleDataMaxImgHeight = parseDecimal(data[1]);
          break;
        case 105:
          vitalityBaseWidth = parseDecimal(data[1]);
          break;
        case 106:
          vitalityBaseHeight = parseDecimal(data[1]);
          break;
        case 107:
          widthCellRisq = parseDecimal(data[1]);
          break;
        case 108:
          heightCellRisq = parseDecimal(data[1]);
        }
      }
    }
    catch (IOException e) {
      // a read failure keeps the values parsed so far
    } finally {
      if (is != null) try {
          is.close();
        }
        catch (IOException ioe)
        {
        }
    }
    return true;
  }

  public boolean loadThemeData(boolean currentLandscape)
  {
    InputStream is = null;
    String str = null;
    if (currentLandscape) {
      str = (String)Storage.get(AppConfig2.THEME_DATA_LANDSCAPE_KEY);
    }
    if (str == null) {
      str = (String)Storage.get(AppConfig2.THEME_DATA_KEY);
    }
    if (str != null)
      is = new ByteArrayInputStream(str.getBytes());
    else {
      return false;
    }
    int guess = 0;
    try {
      String[] data = null;

      // records end with '\u000B', key and value are split by '\u001F'
      while ((data = CommonUtils.splitString(CommonUtils.readUntil(is, (char)'\u000B'), (char)'\u001F')) != null)
      {
        data[0] = data[0].substring(1);
        data[1] = data[1].trim();

        // records usually come in key order, so try the next expected index first
        int idx = -1;
        if ((guess < themeKeys.length) && (CommonUtils.equalObjects(themeKeys[guess], data[0])))
          idx = guess;
        else {
          idx = indexOfKey(themeKeys, data[0]);
        }

        guess++;

        switch (idx) {
        case 0:
          backgroundTop = data[1];
          break;
        case 1:
          backgroundBottom = data[1];
          break;
        case 2:
          backgroundNav = data[1];
          break;
        case 3:
          animationLarge = data[1];
          break;
        case 4:
          animationSmall = data[1];
          break;
        case 5:
          tickerLine = data[1];
          break;
        case 6:
          graphicsBackground = parseHex(data[1]);
          break;
        case 7:
          graphicsBackgroundDark = parseHex(data[1]);
          break;
        case 8:
          graphicsBackgroundTop = parseHex(data[1]);
          break;
        case 9:
          scrollBarBackground = parseHex(data[1]);
          break;
        case 10:
          componentButtonFontColor = parseHex(data[1]);
          break;
        case 11:
          abcIndicatorColor = parseHex(data[1]);
          break;
        case 12:
          multiTapStringColor = parseHex(data[1]);
          break;
        case 13:
          multiTapLetterBgColor = parseHex(data[1]);
          break;
        case 14:
          multiTapLetterColor = parseHex(data[1]);
          break;
        case 15:
          blinkingCursorColor = parseHex(data[1]);
          break;
        case 16:
          parseHex(data[1]);
          break;
        case 17:
          dropdownListBackgroundColor = parseHex(data[1]);
          break;
        case 18:
          searchLabelBoxBgColor = parseHex(data[1]);
          break;
        case 19:
          loadingTilesColor = parseHex(data[1]);
          break;
        case 20:
          separatorColor = parseHex(data[1]);
          break;
        case 21:
          advertisementBackgroundColor = parseHex(data[1]);
          break;
        case 22:
          allHeaderBackgroundColor = parseHex(data[1]);
          break;
        case 23:
          separatorSpacerColor = parseHex(data[1]);
          break;
        case 24:
          parseHex(data[1]);
          break;
        case 25:
          parseHex(data[1]);
          break;
        case 26:
          selectionFillColor = parseHex(data[1]);
          break;
        case 27:
          popupBackgroundColor = parseHex(data[1]);
          break;
        case 28:
          dropdownListLayoutBackgroundColor = parseHex(data[1]);
          break;
        case 29:
          lecInactiveTextColor = parseHex(data[1]);
          break;
        case 30:
          lecActiveTextColor = parseHex(data[1]);
          break;
        case 31:
          dropdownListLayoutUpColor = parseHex(data[1]);
          break;
        case 32:
          searchBackgroundColor = parseHex(data[1]);
          break;
        case 33:
          carouselRightUpperBackgroundColor = parseHex(data[1]);
          break;
        case 34:
          carouselRightLowerBackgroundColor = parseHex(data[1]);
          break;
        case 35:
          carouselRightFontColor = parseHex(data[1]);
          break;
        case 36:
          landingPagesDarkBackgroundColor = parseHex(data[1]);
          break;
        case 37:
          landingPagesLightBackgroundColor = parseHex(data[1]);
          break;
        case 38:
          navigationMenuFrameBackgroundColor = parseHex(data[1]);
          break;
        case 39:
          optionsFillColor = parseHex(data[1]);
          break;
        case 40:
          optionsFrameCorrection = parseDecimal(data[1]);
          break;
        case 41:
          optionsSelectionColor = parseHex(data[1]);
          break;
        case 42:
          switcherFillColor = parseHex(data[1]);
          break;
        case 43:
          spacerControlSeparatorTopColor = parseHex(data[1]);
          break;
        case 44:
          spacerControlSeparatorBottomColor = parseHex(data[1]);
          break;
        case 45:
          gradientLineTopColor = parseHex(data[1]);
          break;
        case 46:
          gradientLineBottomColor = parseHex(data[1]);
          break;
        case 47:
          buttonInactiveFillColor = parseHex(data[1]);
          break;
        case 48:
          buttonActiveFillColor = parseHex(data[1]);
          break;
        case 49:
          dropdownActiveFillColor = parseHex(data[1]);
          break;
        case 50:
          dropdownInactiveFillColor = parseHex(data[1]);
          break;
        case 51:
          switcherButtonColor = parseHex(data[1]);
          break;
        case 52:
          tickerBubbleLine = data[1];
          break;
        case 53:
          parseHex(data[1]);
          break;
        case 54:
          parseHex(data[1]);
          break;
        case 55:
          graphicsBackgroundMedium = parseHex(data[1]);
          break;
        case 56:
          adsBackgroundColor = parseHex(data[1]);
          break;
        case 57:
          viewTitleBackgroundColor = parseHex(data[1]);
          break;
        case 58:
          ctAlertFontColor = parseHex(data[1]);
          break;
        case 59:
          ctAtenuateFontColor = parseHex(data[1]);
          break;
        case 60:
          ctEmphasiseFontColor = parseHex(data[1]);
          break;
        case 61:
          ctHeaderFontColor = parseHex(data[1]);
          break;
        case 62:
          ctHeaderDescriptionFontColor = parseHex(data[1]);
          break;
        case 63:
          ctItemDataFontColor = parseHex(data[1]);
          break;
        case 64:
          ctItemTitleFontColor = parseHex(data[1]);
          break;
        case 65:
          ctItemTitleEmphasiseFontColor = parseHex(data[1]);
          break;
        case 66:
          ctMenuFontColor = parseHex(data[1]);
          break;
        case 67:
          ctModuleTitleFontColor = parseHex(data[1]);
          break;
        case 68:
          ctModuleTitleActionFontColor = parseHex(data[1]);
          break;
        case 69:
          ctNormalFontColor = parseHex(data[1]);
          break;
        case 70:
          ctPopupFontColor = parseHex(data[1]);
          break;
        case 71:
          ctPopupHeaderFontColor = parseHex(data[1]);
          break;
        case 72:
          ctSklabelFontColor = parseHex(data[1]);
          break;
        case 73:
          ctStatusbarFontColor = parseHex(data[1]);
          break;
        case 74:
          ctViewTitleFontColor = parseHex(data[1]);
          break;
        case 75:
          vitalityBubble = data[1];
        }
      }
    }
    catch (IOException e) {
      // a read failure keeps the values parsed so far
    } finally {
      if (is != null) try {
          is.close();
        }
        catch (IOException ioe)
        {
        }
    }
    return true;
  }
}
