/*
 * A process-wide registry of listeners for SD card events, each told the event type string when
 * fireEvent is called.
 */
package com.normetia.viewranger.android;

import java.util.ArrayList;
import java.util.List;

public class VRSdcardEventListenersKeeper {

  public interface VRSdcardEventListener {
    public void onSdCardEvent(String eventType);  
  }
  
  private List<VRSdcardEventListener> m_listeners = new ArrayList<>();
  private static VRSdcardEventListenersKeeper sInstance = null;

  /**
   * Created lazily; the second check inside the class lock keeps two threads from making two
   * instances.
   */
  public static VRSdcardEventListenersKeeper getInstance() {
    if (sInstance != null)
      return sInstance;

    synchronized (VRSdcardEventListenersKeeper.class) {
      if (sInstance == null)
        sInstance = new VRSdcardEventListenersKeeper();
    }

    return sInstance;
  }
  /**
   * A listener added twice is told once.
   */
  public synchronized void addListener(VRSdcardEventListener listener) {
    if (listener != null && !m_listeners.contains(listener))
      m_listeners.add(listener);
  }

  public synchronized void removeListener(VRSdcardEventListener listener) {
    m_listeners.remove(listener);
  }

  /**
   * Listeners are called from a copy of the list, so one that adds or removes listeners inside its
   * callback does not disturb this loop.
   */
  public void fireEvent(String eventType) {
    if (eventType == null) return;
    if (m_listeners == null || m_listeners.isEmpty())
      return;
    List<VRSdcardEventListener> listenersToCall = new ArrayList<>();
    listenersToCall.addAll(m_listeners);

    for (VRSdcardEventListener l : listenersToCall) {
      l.onSdCardEvent(eventType);
    }
  }

}
