/*
 * Captures microphone audio into an in-memory buffer through a Mobile Media API Player and its
 * RecordControl, reporting each state change to a VoiceInputController listener. The constructor
 * prepares the player; startRecording begins capture, stop returns the bytes from a worker thread,
 * cancel aborts, and destroy releases everything. The state and failure fields are shared between
 * these calls and the worker. A transition only succeeds while failure is 0, and lock keeps
 * recording work and cancel from overlapping. Every public method does nothing while the account
 * is inactive.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public final class AudioRecorder {
  public volatile VoiceInputController listener;
  private volatile ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private volatile Player player;
  private volatile RecordControl recordControl;
  /**
   * Starts at 1; a successful start moves it from 1 to 2 to 3, stop moves it to 4, cancel to 6,
   * destroy to 7, and completion returns it to 1.
   */
  private volatile int state = 1;
  // 0: none, 1: security denied, 2: error, 3: cancelled
  private volatile int failure;
  /**
   * Once cancel sets it, nothing in this class clears it, so every later startRecording and stop
   * call does nothing.
   */
  private volatile boolean cancelled;
  /**
   * Held around the recording-control calls so the stop worker, startRecording and cancel run one
   * at a time.
   */
  public Object lock = new Object();

  public AudioRecorder() throws Exception {
    if (!CommonUtils.isAccountActive()) {
      return;
    }
    try {
      String locator;
      // Asks for AMR encoding first and falls back to the plain capture locator if that request
      // throws.
      try {
        locator = "capture://audio?encoding=amr";
        this.player = Manager.createPlayer(locator);
      } catch (Exception e) {
        locator = "capture://audio";
        this.player = Manager.createPlayer(locator);
      }
      this.player.realize();
      this.recordControl = (RecordControl) this.player.getControl("RecordControl");
      // Without a RecordControl nothing can be captured, so the player is released and the failure
      // is marked as an error.
      if (this.recordControl == null) {
        if (this.failure != 3) {
          this.failure = 2;
        }
        this.player.deallocate();
        this.player = null;
      }
    } catch (Exception e) {
      if (this.failure != 3) {
        this.failure = 2;
      }
      if (this.player != null) {
        this.player.deallocate();
      }
      this.player = null;
      this.recordControl = null;
      // Rethrown after cleanup so the caller sees the original failure.
      throw e;
    }
  }

  /**
   * Unlike transition, sets state unconditionally and passes along the result (bytes or exception)
   * with the current failure code.
   */
  private void updateState(int newState, Object result) {
    this.state = newState;
    if (this.listener != null) {
      this.listener.onStateChange(newState, result, this.failure);
    }
  }

  /**
   * Checks the current state against expectedFrom, skipping the check when it is -1. A mismatch
   * marks an error unless the target is 4 or a failure is already set. State moves only while
   * failure is 0, but the listener hears desiredTo either way.
   */
  private void transition(int expectedFrom, int desiredTo) {
    synchronized (this) {
      if (expectedFrom > -1) {
        if (expectedFrom != this.state && desiredTo != 4 && this.failure == 0) {
          this.failure = 2;
        }
      }
      if (this.failure == 0) {
        this.state = desiredTo;
      }
    }
    if (this.listener != null) {
      this.listener.onStateChange(desiredTo, null, this.failure);
    }
  }

  public final boolean startRecording() throws IllegalStateException {
    boolean accountActive = CommonUtils.isAccountActive();
    if (!accountActive || (this.cancelled)) {
      return false;
    }
    // Clears an earlier failure so the state check below starts fresh.
    this.failure = 0;
    VoiceInputController.playAlert(1);
    transition(1, 2);
    // transition(1, 2) sets a failure when the recorder isn't at state 1, for example on a second
    // start while recording.
    if (this.failure != 0 || this.cancelled) {
      return false;
    }
    try {
      // Writing a byte and resetting probes the buffer; after destroy the buffer is null, the
      // write throws, and a fresh buffer replaces it.
      this.buffer.write(0);
      this.buffer.reset();
    } catch (Throwable ignore) {
      this.buffer = new ByteArrayOutputStream();
    }
    synchronized (this.lock) {
      try {
        if (!this.cancelled) {
          int started = 3;
          // Without a RecordControl the state goes back to 1 instead of 3.
          if (this.recordControl != null) {
            this.recordControl.setRecordStream(this.buffer);
            this.recordControl.startRecord();
            this.player.start();
          } else {
            started = 1;
          }
          updateState(started, null);
          VoiceInputController instance = VoiceInputController.getInstance();
          boolean isConfirmationPending = instance.awaitingPermission;
          // Returns false while VoiceInputController still awaits a permission confirmation, even
          // though recording has started.
          return !isConfirmationPending;
        }
      } catch (SecurityException e) {
        // A permission denial is recorded as failure 1 so listeners can tell it apart from a
        // general error.
        this.failure = 1;
        updateState(1, e);
      } catch (Exception e) {
        if (this.failure != 3) {
          this.failure = 2;
        }
        updateState(1, e);
      }
    }

    return false;
  }

  public final void stop() throws IllegalStateException {
    boolean accountActive = CommonUtils.isAccountActive();
    if (accountActive) {
      if (!this.cancelled) {
        // Target 4 is exempt from the mismatch check, so stop notifies listeners even when not
        // recording; a failure that is already set still blocks the state change.
        transition(3, 4);
        // Commit and stop run off the caller's thread; holding lock and rechecking cancelled lets
        // a cancel that took the lock first win.
        Thread finisher = new Thread() {
          public final void run() {
            Object result = null;
            synchronized (AudioRecorder.this.lock) {
              if (!AudioRecorder.this.cancelled) {
                try {
                  AudioRecorder.this.recordControl.commit();
                  AudioRecorder.this.player.stop();
                  // toByteArray returns a copy, so resetting the buffer below leaves the result
                  // intact for the listener.
                  result = AudioRecorder.this.buffer.toByteArray();
                  VoiceInputController.playAlert(1);
                } catch (Exception ex) {
                  result = ex;
                  if (AudioRecorder.this.failure != 3) {
                    AudioRecorder.this.failure = 2;
                  }
                }
                try {
                  AudioRecorder.this.buffer.reset();
                } catch (Exception e) {
                }
                AudioRecorder.this.updateState(1, result);
              }
            }
          }
        };
        finisher.start();
      }
    }
  }

  public final void cancel() throws IllegalStateException {
    boolean accountActive = CommonUtils.isAccountActive();
    if (!accountActive) {
      return;
    }
    // Set before taking the lock so a worker or start that is waiting for the lock sees the cancel
    // and skips its work.
    this.cancelled = true;
    synchronized (this.lock) {
      // Passing -1 skips the state check, so cancel works from any state.
      transition(-1, 6);
      // Set after the transition so the state can still move to 6 when no failure was pending.
      this.failure = 3;
      try {
        this.recordControl.commit();
      } catch (Throwable ignore) {
      }
      try {
        this.player.stop();
      } catch (Throwable ignore) {
      }
      try {
        this.buffer.reset();
      } catch (Exception e) {
      }
      updateState(1, null);
    }
  }

  public final void destroy() {
    boolean accountActive = CommonUtils.isAccountActive();
    if (!accountActive) {
      return;
    }
    // Listeners hear state 7 before the lock is taken, even while a worker may still be finishing.
    updateState(7, null);
    synchronized (this.lock) {
      if (this.player != null) {
        try {
          this.player.deallocate();
        } catch (Throwable ignore) {
        }
      }
      this.player = null;
      this.recordControl = null;
      try {
        this.buffer.close();
      } catch (IOException ex) {
      }
      this.buffer = null;
    }
  }
}
