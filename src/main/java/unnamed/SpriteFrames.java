/*
 * Holds a fixed number of frames, each with an origin point and its own copy of a short data
 * array, plus one bounding box set through setBounds.
 */
package unnamed;

public final class SpriteFrames {

  public int boundsLeft;
  public int boundsTop;
  public int boundsWidth;
  public int boundsHeight;
  public int[] originX;
  public int[] originY;
  public int frameIndex = -1; 
  public short[][] frameData;
  public Object[] extras = null;

  public SpriteFrames(int count) {
    this.originX   = new int[count];
    this.originY   = new int[count];
    this.frameData = new short[count][];
  }

  public final void setFrame(int index, int[] origin, short[] data) {
    this.originX[index] = origin[0];
    this.originY[index] = origin[1];
    // Copies the data so the caller may reuse its array afterwards.
    this.frameData[index] = new short[data.length];
    int i = 0;
    while (i < data.length) {
      this.frameData[index][i] = data[i];
      i++;
    }
  }

  /**
   * Reads left, top, width and height from indexes 0 to 3 of bounds.
   */
  public final void setBounds(int[] bounds) {
    this.boundsLeft   = bounds[0];
    this.boundsTop    = bounds[1];
    this.boundsWidth  = bounds[2];
    this.boundsHeight = bounds[3];
  }
}
