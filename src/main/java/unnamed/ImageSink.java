package unnamed;

/** 
 * Receives image cells.
 */
public interface ImageSink {
    /**
     * Receives an image cell.
     */
    void accept(GridCell cell);
}
