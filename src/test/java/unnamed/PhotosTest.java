package unnamed;

import static unnamed.Phone.texts;
import static unnamed.Phone.items;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.yahoo.go.app.YGo;

import gateway.FileStoreRoute;

/**
 * Photos (PhotosScreen, the flickr manager CacheFlusher, JpegThumbnail, DgwClient.storeFileWithStatus) with
 * MicroEmulator's JSR-75 file system on a temporary root (FileSystem's fsRoot) whose photo folder
 * (fileconn.dir.photos) holds two JPEGs with EXIF thumbnails, signed in as alice against the stand-in's file
 * store and flickr provider. The tests run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotosTest {
    /**
     * Shared by all tests. Later tests add c.jpg, twelve plain JPEGs and 0.jpg here, so each test
     * sees the files the earlier ones left.
     */
    private static File folder;
    /** the main images are red, their EXIF thumbnails blue */
    private static byte[] a;
    private static byte[] b;

    @BeforeClass
    public static void start() throws Exception {
        File root = Files.createTempDirectory("fsroot").toFile();
        folder = new File(root, "c/photos");
        assertTrue(folder.mkdirs());
        a = jpeg(320, 240, 1);
        b = jpeg(320, 240, 2);
        Files.write(new File(folder, "a.jpg").toPath(), a);
        Files.write(new File(folder, "b.jpg").toPath(), b);
        // A file that is not a .jpg, so the grid's count of 2 shows only JPEGs are listed.
        Files.write(new File(folder, "notes.txt").toPath(), "not a photo".getBytes());
        Map<String, String> config = new HashMap<>();
        config.put("fsRoot", root.getPath());
        // The file system has to be registered before the photos page opens the folder.
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        Phone.signIn("alice", "wonderland");
    }

    @Test
    public void a_thePhotoFolderShowsItsPhotosAsTheirExifThumbnails() throws Exception {
        open(0);
        // Thumbnails load after the grid appears, so this waits for the last cell's image as well
        // as the grid.
        assertTrue(Phone.waitFor(() -> grid() != null && thumb(1) != null, 10000));
        OptionGrid grid = grid();
        assertEquals("the two JPEGs, not the text file", 2, grid.getScrollPos());
        assertEquals("file:///c/photos/a.jpg", grid.getItem(0));
        assertEquals("file:///c/photos/b.jpg", grid.getItem(1));
        for (int i = 0; i < 2; i++) {
            Image thumb = thumb(i);
            // the EXIF thumbnail (blue) filling the cell, not the photo (red)
            assertTrue(thumb.getWidth() >= grid.imageWidth - 1 && thumb.getWidth() <= grid.imageWidth);
            assertTrue(thumb.getHeight() >= grid.imageHeight - 1 && thumb.getHeight() <= grid.imageHeight);
            assertTrue("blue: " + Integer.toHexString(center(thumb)), isBlue(center(thumb)));
        }
    }

    @Test
    public void b_aPhotoOpensFullScreen() throws Exception {
        openSecondPhoto();
        assertTrue(YGo.isFlickrScreen());
        Image image = photo().item.getImage();
        // the photo (red) scaled to the screen's width
        assertEquals(ResourceConfig.displayWidth, image.getWidth());
        // The 4:3 photo keeps its shape. For example, a 240-wide screen gives 240 * 240 / 320 =
        // 180.
        assertEquals(ResourceConfig.displayWidth * 240 / 320, image.getHeight());
        assertTrue(isRed(center(image)));
        // next, from the menu, shows the other one
        menu(TokenTable.tokenTable[816]);
        // The images are compared by reference, so a new Image object shows the other photo has
        // loaded.
        assertTrue(Phone.waitFor(() -> photo() != null && photo().item.getImage() != image, 10000));
        // back leaves it for the photos
        key(MenuScreen.softKeyRightCode);
        assertTrue(Phone.waitFor(() -> grid() != null && !YGo.isFlickrScreen(), 10000));
    }

    @Test
    public void c_uploadingThePhotoShownStoresItsBytes() throws Exception {
        openSecondPhoto();
        menu(TokenTable.tokenTable[1190]);
        assertTrue(Phone.waitFor(() -> texts().contains("b.jpg uploaded to Flickr."), 20000));
        FileStoreRoute.Stored stored = FileStoreRoute.file(Phone.gateway.account("alice"), "b.jpg");
        // Because b spans several chunks, the byte comparison also checks that the chunks were
        // joined in order.
        assertTrue("bigger than a chunk", b.length > CacheFlusher.CHUNK_SIZE);
        assertArrayEquals(b, stored.bytes());
        // the grid marks it as on Flickr
        key(MenuScreen.softKeyRightCode);
        assertTrue(Phone.waitFor(() -> grid() != null && thumb(1) != null, 10000));
        // By this point only b.jpg is stored completely, so only cell 1 carries the on-Flickr
        // state.
        assertEquals(2, grid().getCellState(1));
        assertEquals(0, grid().getCellState(0));
        // the cell stays chosen below the upload's status line: Return opens the photo again
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> YGo.isFlickrScreen(), 10000));
        key(MenuScreen.softKeyRightCode);
    }

    @Test
    public void d_theFlickrListIsWhatTheAccountUploaded() throws Exception {
        // After the flush, isUploaded is false until the list is read again from the account, so
        // the assertions below test what the server returned.
        CacheFlusher.flush();
        assertFalse(CacheFlusher.get().isUploaded("b.jpg"));
        final boolean[] done = {false};
        LoadListener listener = (n, status, url) -> done[0] = status == 0;
        // as the widgets' refresh chain does
        Phone.onUi(() -> CacheFlusher.get().onTaskDone(TreeNode.createNodeWithCallback(0, listener), 1));
        assertTrue(Phone.waitFor(() -> done[0], 10000));
        assertTrue(listener != null);
        assertTrue(CacheFlusher.get().isUploaded("b.jpg"));
        // Only b.jpg is complete in the store at this point. a.jpg is first uploaded in the next
        // test.
        assertEquals(1, CacheFlusher.get().getUploadedCount());
    }

    @Test
    public void e_anUploadResumesFromWhatTheStoreHolds() throws Exception {
        // an upload of a.jpg broken off after its first 5000 bytes
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Phone.gateway.port()
                + "/dgw/filestore/" + DgwClient.getImei() + "/a.jpg?resp=xml").openConnection(java.net.Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Cookie", DgwClient.yCookie + ";" + DgwClient.tCookie + ";");
        c.setRequestProperty("Content-Range", "bytes 0-5000/" + a.length);
        c.getOutputStream().write(a, 0, 5000);
        assertEquals(200, c.getResponseCode());
        // The counter is read before the upload, so the difference below measures only this
        // upload.
        long before = DgwClient.uploadBytes;
        open(31);
        assertTrue(Phone.waitFor(() -> grid() != null && thumb(1) != null, 10000));
        choose(0);
        key(MenuScreen.fireKeyCode);
        assertEquals("selecting checks it on the upload page", 1, grid().countSelected());
        menu(TokenTable.tokenTable[1190]);
        assertTrue(Phone.waitFor(() -> texts().contains("a.jpg uploaded to Flickr."), 20000));
        assertArrayEquals(a, FileStoreRoute.file(Phone.gateway.account("alice"), "a.jpg").bytes());
        // The 2000 bytes are slack. Sending all of a (a.length bytes) would break this bound,
        // because a.length > a.length - 5000 + 2000.
        assertTrue("sent only the rest", DgwClient.uploadBytes - before < a.length - 5000 + 2000);
        // A finished upload clears the checks. The cell keeps its focus, so Fire checks it again.
        assertEquals(0, grid().countSelected());
        key(MenuScreen.fireKeyCode);
        assertEquals("the photo stays chosen", 1, grid().countSelected());
    }

    @Test
    public void f_anUploadPastTheLimitShowsTheClientsMessage() throws Exception {
        // alice may hold 65536 bytes on the stand-in
        byte[] big = jpeg(1024, 768, 3);
        assertTrue(big.length > 65536);
        Files.write(new File(folder, "c.jpg").toPath(), big);
        open(31);
        // The grid now lists a, b and c, so the wait is for three entries and the new cell's
        // thumbnail.
        assertTrue(Phone.waitFor(() -> grid() != null && grid().getScrollPos() == 3 && thumb(2) != null, 10000));
        choose(2);
        key(MenuScreen.fireKeyCode);
        menu(TokenTable.tokenTable[1190]);
        String message = CommonUtils.formatString(TokenTable.tokenTable[326], new Object[] {"(y413)"});
        assertTrue(Phone.waitFor(() -> texts().contains(message), 20000));
        // The store keeps a partial c.jpg, and the client does not count it as uploaded.
        assertFalse(FileStoreRoute.file(Phone.gateway.account("alice"), "c.jpg").complete());
        assertFalse(CacheFlusher.get().isUploaded("c.jpg"));
        assertEquals("still checked, to try again", 1, grid().countSelected());
    }

    @Test
    public void g_morePhotosThanAPageArePagedAndThoseWithoutExifShowThemselves() throws Exception {
        // twelve more, without EXIF
        for (int i = 0; i < 12; i++) {
            // Plain JPEGs named p00 to p11. Since 'p' sorts after 'a', 'b' and 'c', they follow
            // the three EXIF photos.
            Files.write(new File(folder, String.format("p%02d.jpg", i)).toPath(), encode(picture(64, 48, new Color(220, 30, 30), i)));
        }
        // The names are sorted into the order the grid is expected to list them, giving the first
        // item of each page.
        List<String> names = new ArrayList<>(Arrays.asList(folder.list((d, n) -> n.endsWith(".jpg"))));
        java.util.Collections.sort(names);
        // a page of NumOfThumbRows times the icons a row holds, as YGo.startFrontPage sizes it: taller than the screen
        CacheConfig.thumbCount = ResourceConfig.numOfThumbRows * YGo.widthUnits;
        open(0);
        // read again: a page, and a link to the next
        assertTrue(Phone.waitFor(() -> grid() != null && grid().nextIndex == grid().getScrollPos(), 10000));
        int perPage = grid().getScrollPos();
        assertEquals("file:///c/photos/" + names.get(perPage - 1), grid().getItem(perPage - 1));
        // Down reaches the link below the last row, the page scrolling
        for (int i = 0; i < 30 && grid().getSelection() != grid().nextIndex; i++) {
            key(-2);
        }
        assertEquals(grid().nextIndex, grid().getSelection());
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> grid() != null && ("file:///c/photos/" + names.get(perPage)).equals(grid().getItem(0))
                && thumb(0) != null, 10000));
        // the photo itself, scaled into the cell
        Image thumb = thumb(0);
        assertTrue(isRed(center(thumb)));
        // Without EXIF the photo itself is scaled to fit, so either side may come out smaller than
        // the cell.
        assertTrue(thumb.getWidth() <= grid().imageWidth && thumb.getHeight() <= grid().imageHeight);
        // a photo of the new page stays chosen: Return opens it
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> photo() != null, 10000));
        // back on that page, Down reaches the link to the one before
        key(MenuScreen.softKeyRightCode);
        // The grid can be null for a moment after Back, so null is treated as not there yet.
        for (int i = 0; i < 5 && (grid() == null || grid().getSelection() != grid().prevIndex); i++) {
            key(-2);
        }
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> grid() != null && "file:///c/photos/a.jpg".equals(grid().getItem(0)), 10000));
        // The first page again holds perPage entries.
        assertEquals(perPage, grid().getScrollPos());
    }

    /** Fault: a file that does not decode was read again and again, and it got neither a cell image nor a full-screen one. */
    @Test
    public void h_aPhotoThatDoesNotDecodeIsShownBlank() throws Exception {
        // '0' sorts before 'a', so this file becomes item 0.
        Files.write(new File(folder, "0.jpg").toPath(), "not a photo".getBytes());
        open(0);
        assertTrue(Phone.waitFor(() -> {
            OptionGrid grid = grid();
            return grid != null && "file:///c/photos/0.jpg".equals(grid.getItem(0)) && thumb(0) != null;
        }, 10000));
        choose(0);
        key(MenuScreen.fireKeyCode);
        // Even though it does not decode, the full-screen item must get a non-null image.
        assertTrue(Phone.waitFor(() -> photo() != null && photo().item.getImage() != null, 10000));
        key(MenuScreen.softKeyRightCode);
    }

    // ------------------------------------------------------------------ the photos

    /**
     * A JPEG of a red picture with an EXIF APP1 segment (TIFF header, IFD0 with no entry, IFD1 pointing at the
     * thumbnail) whose 80x60 thumbnail is blue and ends the segment.
     */
    private static byte[] jpeg(int width, int height, long seed) throws IOException {
        byte[] main = encode(picture(width, height, new Color(220, 30, 30), seed));
        byte[] thumb = encode(picture(80, 60, new Color(30, 30, 220), seed));
        // The TIFF block uses Intel byte order ("II"), and every offset in it counts from its
        // first byte.
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        // "II", 42, IFD0 at 8: no entries, next IFD at 14
        tiff.write(new byte[] {'I', 'I', 42, 0, 8, 0, 0, 0, 0, 0, 14, 0, 0, 0});
        // IFD1 at 14: two entries (0x0201 offset, 0x0202 length), no next; the thumbnail at 14 + 2 + 24 + 4 = 44
        tiff.write(new byte[] {2, 0});
        tiff.write(entry(0x0201, 44));
        tiff.write(entry(0x0202, thumb.length));
        tiff.write(new byte[] {0, 0, 0, 0});
        tiff.write(thumb);
        byte[] exif = tiff.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The APP1 segment goes right after the 2-byte SOI marker of the encoded photo.
        out.write(main, 0, 2);
        // The length counts its own 2 bytes plus the 6 of "Exif\0\0". For example, a 3000-byte
        // TIFF block gives 3008, written as 0x0B 0xC0. It must fit in 16 bits.
        int length = 2 + 6 + exif.length;
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0});
        out.write(exif);
        out.write(main, 2, main.length - 2);
        return out.toByteArray();
    }

    /**
     * A 12-byte little-endian IFD entry: the tag, type 4 (LONG), a count of 1, and then the value.
     */
    private static byte[] entry(int tag, int value) {
        return new byte[] {(byte) tag, (byte) (tag >> 8), 4, 0, 1, 0, 0, 0,
            (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** A picture of a colour with noise (so that it does not compress to nothing). */
    private static BufferedImage picture(int width, int height, Color color, long seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The noise runs from -20 to 19 and is the same on all three channels. The seed
                // makes each picture repeatable.
                int n = random.nextInt(40) - 20;
                // The Color constructor rejects channels outside 0 to 255.
                image.setRGB(x, y, new Color(clamp(color.getRed() + n), clamp(color.getGreen() + n), clamp(color.getBlue() + n)).getRGB());
            }
        }
        return image;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static int center(Image image) {
        int[] rgb = new int[1];
        // Samples one pixel at the centre. With red at 220 ± 20 and blue at 30 ± 20, JPEG loss
        // still leaves it within the thresholds below.
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0];
    }

    private static boolean isBlue(int rgb) {
        // Blue means blue above 150 and red below 100.
        return (rgb & 0xff) > 150 && ((rgb >> 16) & 0xff) < 100;
    }

    private static boolean isRed(int rgb) {
        // Red means red above 150 and blue below 100.
        return ((rgb >> 16) & 0xff) > 150 && (rgb & 0xff) < 100;
    }

    // ------------------------------------------------------------------ driving the phone

    /** Opens a page of the photos widget from the home carousel. */
    private static void open(int frame) throws Exception {
        Phone.onUi(() -> {
            // Popping to the root first makes every test start from the carousel, whatever the
            // previous test left open.
            BaseScreen.popToRoot();
            BaseScreen.pushPage(BaseScreen.makeFrame("ygo-flickr", frame, 0), -1);
        });
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof PhotosScreen, 5000));
    }

    /** Chooses the second photo of the list with keys; Return opens it full screen. */
    private static void openSecondPhoto() throws Exception {
        open(0);
        assertTrue(Phone.waitFor(() -> grid() != null && thumb(1) != null, 10000));
        choose(1);
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> photo() != null, 10000));
    }

    /** Moves down to the grid and right to a cell of it, as a user does. */
    private static void choose(int index) throws Exception {
        // Presses Down, up to 5 times, until the grid takes the highlight.
        for (int i = 0; i < 5 && !grid().highlighted; i++) {
            key(-2);
        }
        for (int i = 0; i < index; i++) {
            // Right presses from cell 0. The assertion checks that they reached the index.
            key(-4);
        }
        assertEquals(index, grid().getSelection());
    }

    /** Presses a key on the event thread, as the phone delivers it. */
    private static void key(int code) throws Exception {
        // Phone.onUi runs the key on the event thread, where the phone delivers keys.
        Phone.onUi(() -> Phone.key(code));
    }

    private static OptionGrid grid() {
        List<UiComponent> grids = items(OptionGrid.class);
        // Returns the first grid on screen, or null while there is none.
        return grids.isEmpty() ? null : (OptionGrid) grids.get(0);
    }

    /** The thumbnail of a cell of the grid, null while it has none. */
    private static Image thumb(int index) {
        OptionGrid grid = grid();
        GridCell cell = grid != null ? grid.getCell(index) : null;
        return cell != null ? cell.getImage() : null;
    }

    /** The photo shown full screen, or null. */
    private static CycleItem photo() {
        List<UiComponent> photos = items(CycleItem.class);
        return photos.isEmpty() ? null : (CycleItem) photos.get(0);
    }

    private static UiComponent page() {
        return YGo.navigationStack.getCurrentChild();
    }

    /** Runs the menu entry of that label with keys: the left soft key opens the menu, Down moves, Fire runs it. */
    private static void menu(String label) throws Exception {
        Phone.Condition open = () -> MenuScreen.getPopupBounds() != null;
        // The left soft key is pressed again, up to 5 times, until the popup has bounds.
        for (int i = 0; i < 5 && !open.holds(); i++) {
            key(MenuScreen.softKeyLeftCode);
            Phone.waitFor(open, 1000);
        }
        assertTrue("the menu opens", open.holds());
        // The open menu is the canvas's pending screen.
        ScrollContainer menu = (ScrollContainer) GameCanvas.getInstance().pendingScreen;
        // Down at most 8 times. Fire then runs whatever entry has the focus.
        for (int i = 0; i < 8 && !label.equals(menu.getFocusedChild().getText()); i++) {
            key(-2);
        }
        key(MenuScreen.fireKeyCode);
    }
}
