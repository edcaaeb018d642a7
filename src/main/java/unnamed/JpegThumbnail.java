/*
 * Extracts the embedded JPEG thumbnail from a JPEG stream's APP1 (EXIF) segment and turns it into
 * a scaled Image. decode walks the stream's markers up to the first APP1 segment, copies its
 * bytes, and records where the inner image starts (first SOI) and ends (last EOI). It also records
 * the SOF0 frame with the smallest area. createThumbnail must come after decode, because it reads
 * this shared state and then clears it. A second call therefore returns null until decode runs
 * again. When the thumbnail exceeds the target, it is centre-cropped and resampled by blending
 * pixels.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class JpegThumbnail {

    /**
     * Thumbnails whose two SOF dimension values multiply to more than this are rejected by
     * createThumbnail.
     */
    private static final int maxPixels = AppConfig.MaxExifThumbRatio;

    private boolean exifFound;

    private byte[] data;
    private int startOffset;
    private int endOffset;

    /**
     * Only decode sets this, to 0, which makes parseJpeg read the first APP1 segment and stop; any
     * other value would skip APP1 segments.
     */
    private int mode;

    /**
     * Offset in data of the chosen SOF0 marker's 0xFF byte; 0 when no SOF0 marker was found.
     */
    private int thumbIndex;

    public JpegThumbnail() {
        init();
    }

    private void init() {
        exifFound = false;
        data = null;
        startOffset = -1;
        endOffset = -1;
    }

    /**
     * Returns false when the stream is empty or does not open with SOI (216). Otherwise it returns
     * true, even if no APP1 segment appeared, in which case exifFound stays false.
     */
    private boolean parseJpeg(InputStream in) throws IOException {
        // JFIF_START_MARKER: SOI
        // JPEG_INFO_MARKER: APP0
        // JPEG_EXIF_MARKER: APP1
        // JFIF_END_MARKER: EOI

        init();

        int marker;
        boolean complete;

        if ((marker = readMarker(in)) != -1) {
            if (marker == 216) {
                complete = false;
                do {
                    switch (marker = readMarker(in)) {
                        case -1:
                        case 217: // end of image marker
                            complete = true;
                            break;
                        // Start of scan (218) is followed by entropy-coded data rather than marker
                        // segments, so the header walk ends here.
                        case 218: // image data marker
                            complete = true;
                            break;
                        case 224: // JPEG info marker
                            skipSegment(in);
                            break;
                        case 225: // JPEG exif marker
                            exifFound = true;
                            if (mode == 0) {
                                // Returns at once, leaving the stream positioned just after the
                                // APP1 segment; the rest of the file is never read.
                                readData(in);
                                return true;
                            }
                            skipSegment(in);
                            break;
                        default:
                            skipSegment(in);
                            break;
                    }
                } while (!complete);
                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * endOffset is moved from the EOI's 0xFF byte to its second byte. For example, SOI at 6 and
     * EOI at 100 give endOffset 101, and createFullImage then decodes 96 bytes, 6 through 101. If
     * either marker is missing, or they are out of order, both offsets become -1.
     */
    private void readData(InputStream in) throws IOException {

        data = readSegment(in);
        if (data != null) {
            startOffset = findMarker(0, 216, data);
            endOffset = findLastMarker(217, data);

            if (startOffset != -1 && endOffset != -1 && endOffset >= startOffset) {
                endOffset = endOffset + 1;
            } else {
                startOffset = -1;
                endOffset = -1;
            }
            thumbIndex = findSmallestFrame();
        }

    }

    /**
     * Scans every 0xFF 0xC0 (SOF0) marker, starting at index 1, with each next search beginning
     * one byte past the previous hit. It keeps the first marker whose product of the values at
     * pos+5 and pos+7 is strictly smallest.
     */
    private int findSmallestFrame() {
        int pos = 0;
        int smallest = Integer.MAX_VALUE;
        int area;
        int result = 0;
        while ((pos = findMarker(pos + 1, 192, data)) != -1) {

            area = (readWidth(pos) * readHeight(pos));
            if (area < smallest) {
                smallest = area;
                result = pos;
            }

        }
        return result;
    }

    /**
     * Skips bytes until a 0xFF is followed by a non-zero byte and returns that byte. Repeated 0xFF
     * fill bytes keep waiting for a code, while 0xFF 0x00 (a stuffed data byte) is passed over.
     * Returns -1 at end of stream.
     */
    private static int readMarker(InputStream in) throws IOException {
        boolean marker = false;
        int code;

        while ((code = in.read()) != -1) {
            if (code == 255) {
                marker = true;
            } else if (marker) {
                if (code != 0) {
                    return code;
                }
                marker = false;
            }
        }
        return code;
    }

    private static boolean skipSegment(InputStream in) throws IOException {
        byte[] buffer = new byte[2];
        long count;
        if ((count = in.read(buffer)) < 2) {
            return false;
        } else {

            // The big-endian segment length counts its own two bytes; for example, 0x00 0x10 means
            // 16, so 14 bytes are skipped.
            int size = (((buffer[0] & 0xFF) << 8) + (buffer[1] & 0xFF));
            size -= 2;

            if ((count = in.skip(size)) < size) {
                return false;
            }
            return true;
        }
    }

    /**
     * Reads the same length prefix as skipSegment and loops until the whole body is read, because
     * read may return fewer bytes than asked. It returns null if the stream ends first.
     */
    private static byte[] readSegment(InputStream in) throws IOException {
        byte[] buffer = new byte[2];
        long count;
        if ((count = in.read(buffer)) < 2) {
            return null;
        } else {

            int size = (((buffer[0] & 0xFF) << 8) + (buffer[1] & 0xFF));
            size -= 2;

            buffer = new byte[size];
            int total = 0;
            while (total < size && (count = in.read(buffer, total, size - total)) > 0) {
                total += (int) count;
            }
            if (total < size) {
                return null;
            }
            return buffer;
        }
    }

    /**
     * Returns the index of the 0xFF byte (-1 as a signed byte) in the first 0xFF, markerId pair at
     * or after pos. The loop stops one byte early so that i + 1 stays in range.
     */
    private static int findMarker(int pos, int markerId, byte[] image) {
        for (int i = pos; i < image.length - 1; ++i) {
            if (image[i] == -1) {
                if (image[i + 1] == (byte) markerId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Searches backwards from the second-to-last byte; index 0 is never examined.
     */
    private static int findLastMarker(int markerId, byte[] image) {
        for (int i = image.length - 2; i > 0; --i) {
            if (image[i] == -1) {
                if (image[i + 1] == (byte) markerId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Adds each channel, times weight, into colors in A, R, G, B order.
     */
    private static void accumulateColor(int[] colors, int color, int weight) {
        colors[0] += ((0xFF000000 & color) >> 24) * weight;
        colors[1] += ((0x00FF0000 & color) >> 16) * weight;
        colors[2] += ((0x0000FF00 & color) >> 8) * weight;
        colors[3] += ((0x000000FF & color) >> 0) * weight;
    }

    /**
     * For each output pixel, source coordinates are found by dividing by the scale factor. The
     * integer part selects the top-left neighbour, and the fraction, times 1000 and truncated, is
     * the closeness. Each of the four neighbours gets a weight that is the sum of two terms, not a
     * product, so the weights always total 4000. For example, closenessLeft 250 and closenessTop 0
     * give 1750, 1250, 750 and 250.
     */
    private int[] resample(int[] imageData, int inWidth, int inHeight, int outWidth, int outHeight) {

        int[] outputData = new int[outWidth * outHeight];
        float scaleX = (float) outWidth / inWidth;
        float scaleY = (float) outHeight / inHeight;
        int indexLeft;
        int indexRight;
        int indexTop;
        int indexBottom;
        float closenessLeft;
        float closenessRight;
        float closenessTop;
        float closenessBottom;
        int[] color = new int[4];

        for (int y = 0; y < outHeight; y++) {

            closenessTop = (float) (y / scaleY);
            indexTop = (int) closenessTop;
            closenessTop = (int) ((closenessTop - indexTop) * 1000);
            // On the last source row (and the last column below), the neighbour is clamped to the
            // same pixel so the index stays inside imageData.
            indexBottom = (indexTop == inHeight - 1) ? indexTop : indexTop + 1;

            for (int x = 0; x < outWidth; x++) {
                closenessLeft = (float) (x / scaleX);
                indexLeft = (int) closenessLeft;
                closenessLeft = (int) ((closenessLeft - indexLeft) * 1000.0f);
                indexRight = (indexLeft == inWidth - 1) ? indexLeft : indexLeft + 1;

                color[0] = color[1] = color[2] = color[3] = 0;
                accumulateColor(color, imageData[indexTop * inWidth + indexLeft], (((int) (1000.0f - closenessLeft)) + ((int) (1000.0f - closenessTop))));
                accumulateColor(color, imageData[indexTop * inWidth + indexRight], (((int) (1000.0f - closenessTop)) + ((int) closenessLeft)));
                accumulateColor(color, imageData[indexBottom * inWidth + indexLeft], (((int) (1000.0f - closenessLeft)) + ((int) closenessTop)));
                accumulateColor(color, imageData[indexBottom * inWidth + indexRight], (((int) closenessLeft) + ((int) closenessTop)));

                // Dividing by the weight total of 4000 turns each channel sum back into an
                // average, masked into its byte of the packed ARGB value.
                outputData[y * outWidth + x] = ((0xFF << 24) & (((color[0] / 4000) << 24))) | ((0xFF << 16) & (((color[1] / 4000) << 16))) | ((0xFF << 8) & (((color[2] / 4000) << 8))) | ((0xFF << 0) & (((color[3] / 4000) << 0)));
            }
        }
        return outputData;
    }

    private boolean hasValidData() {
        return (exifFound && data != null && startOffset != -1 && endOffset != -1);
    }

    /**
     * Decodes the inner JPEG from startOffset through the second byte of EOI, using the offsets
     * set by readData.
     */
    private Image createFullImage() {
        if (hasValidData()) {
            return Image.createImage(data, startOffset, endOffset - startOffset + 1);
        }
        return null;
    }

    /**
     * Returns null when there is no valid EXIF image, a dimension value is not positive, the pixel
     * limit is exceeded, or any exception occurs. Images that already fit within the target are
     * returned unscaled.
     */
    public final Image createThumbnail(int targetWidth, int targetHeight, boolean fill) {
        try {
            if (hasValidData()) {

                int thumbWidth = readWidth(thumbIndex);
                int thumbHeight = readHeight(thumbIndex);

                if (thumbWidth <= 0 || thumbHeight <= 0) {
                    return null;
                }

                if ((thumbWidth * thumbHeight) > maxPixels) {
                    return null;
                }

                Image img;

                if ((img = createFullImage()) == null) {
                    return null;
                }

                // Clears the parsed state once the Image exists, so a later call returns null
                // unless decode runs again.
                reset();

                if (img.getWidth() > targetWidth || img.getHeight() > targetHeight) {

                    int sourceWidth = img.getWidth();
                    int sourceHeight = img.getHeight();
                    float widthRatio = (float) targetWidth / sourceWidth;
                    float heightRatio = (float) targetHeight / sourceHeight;

                    // fill picks the larger ratio so the result covers the target and the excess
                    // is cropped; otherwise the smaller ratio fits the whole image. For example,
                    // 200x100 into 50x50 with fill gives scale 0.5, a centred crop of 100x100 at x
                    // 50, and output 50x50. Without fill, scale is 0.25 and the output is 50x25.
                    float scale = (fill) ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);

                    int cropWidth = Math.min(sourceWidth, (int) ((float) targetWidth / scale));
                    int cropHeight = Math.min(sourceHeight, (int) ((float) targetHeight / scale));

                    int posX = (cropWidth < sourceWidth) ? (sourceWidth - cropWidth) / 2 : 0;
                    int posY = (cropHeight < sourceHeight) ? (sourceHeight - cropHeight) / 2 : 0;

                    int outWidth = (int) ((float) cropWidth * scale);
                    int outHeight = (int) ((float) cropHeight * scale);

                    int[] buffer = new int[cropWidth * cropHeight];
                    img.getRGB(buffer, 0, cropWidth, posX, posY, cropWidth, cropHeight);
                    buffer = resample(buffer, cropWidth, cropHeight, outWidth, outHeight);

                    img = Image.createRGBImage(buffer, outWidth, outHeight, true);

                }

                return img;

            } else {
                return null;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Reads the big-endian 16-bit value at pos+5 and pos+6; returns -1 when pos is -1 or there is
     * no valid data.
     */
    private int readWidth(int pos) {
        if (pos != -1) {
            if (hasValidData()) {
                int res = 0;
                res = res | data[pos + 5] << 8;
                res = res | (data[pos + 6] & 0xFF);
                return res;
            }
        }
        return -1;
    }

    private int readHeight(int pos) {
        if (pos != -1) {
            if (hasValidData()) {
                int res = 0;
                res = res | data[pos + 7] << 8;
                res = res | (data[pos + 8] & 0xFF);
                return res;
            }
        }
        return -1;
    }

    /**
     * Must be called before createThumbnail; the result is parseJpeg's, so true does not guarantee
     * that an EXIF image was found.
     */
    public final boolean decode(InputStream in) throws IOException {
        mode = 0;
        return parseJpeg(in);
    }

    private void reset() {
        init();
    }

}
