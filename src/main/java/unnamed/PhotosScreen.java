package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The photos screen (ygo-flickr): the phone's photos, one shown full screen at a time.
 */
public final class PhotosScreen extends BaseScreen {
    private boolean fullScreen;

    public String getKey() { return "ygo-flickr"; }

    public String getPath() { return TraceLog.startCode(4); }

    public String getState() { return TraceLog.endCode(4); }

    public String getHeader() { return null; }

    public String getTitle() { return TokenTable.tokenTable[972]; }

    public String getSubtitle() { return null; }

    public UiComponent create(Object[] frame, Object arg) {
        ScrollContainer container = new ScrollContainer();
        container.containerListener = this;
        if (AppConfig.ShowDisplayAds) {
            container.addChild(AdService.getInstance().getAd(getKey()));
        }
        return container;
    }

    public void enter(Object[] toState, Object prevTitle, Object[] fromState, int msgCount,
            Object prevFocusItem, int showHints, int direction) {
    }

    public void onEnter(Object[] toState) {
    }

    public boolean matchesPage(Object[] frame, Object label, boolean insert) {
        return false;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /** Leaves the full-screen view for the thumbnails. */
    public void restoreFullScreen() {
        fullScreen = false;
        GameCanvas.getInstance().repaintNow();
    }

    /** Drops the photos held for this screen. */
    public void clearPhotos() {
        fullScreen = false;
    }

    public void commandAction(Command c, Displayable d) {
    }

    public void onRefresh() {
    }

    public boolean onFocusChanged(boolean gained) {
        return false;
    }

    public void onFlagChanged(ScrollContainer container, boolean flag) {
    }

    public void onUpdate(ScrollContainer container, UiComponent component) {
    }
}
