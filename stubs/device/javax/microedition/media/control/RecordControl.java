/*
 * Stand-in for the MMAPI (JSR-135) RecordControl, which MicroEmulator 2.0.4 lacks.
 * Only the members the client calls. The capture player of the stand-in Manager implements it.
 */
package javax.microedition.media.control;

import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws java.io.IOException;
}
