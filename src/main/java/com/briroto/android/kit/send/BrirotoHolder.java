package com.briroto.android.kit.send;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GUiControlListener;
import com.briroto.android.lite.GBrirotoLite;

import java.util.Hashtable;

/**
 * Holder class that keeps track of briroto lite, briroto, ticket, and ui control
 * listener instances, keyed by string, between multiple intents/activities
 */
public class BrirotoHolder
{

  /**
   * Created lazily by instance() and kept for the life of the process, so entries stay until they
   * are cleared by key.
   */
  private static BrirotoHolder sInstance = null;
  /**
   * Hashtable synchronizes each call, so launchers and activities on different threads can share
   * these maps.
   */
  private Hashtable<String, GBrirotoLite> liteMap = null;
  private Hashtable<String, GBriroto> brirotoMap = null;
  private Hashtable<String, GTicket> ticketMap = null;
  private Hashtable<String, GUiControlListener> controlListenerMap = null;

  /**
   * Protected, so instances come only from instance() or subclasses.
   */
  protected BrirotoHolder()
  {
    liteMap = new Hashtable<String, GBrirotoLite>();
    brirotoMap = new Hashtable<String, GBriroto>();
    ticketMap = new Hashtable<String, GTicket>();
    controlListenerMap = new Hashtable<String, GUiControlListener>();
  }

  /**
   * Stores the lite briroto object under the given key.
   *
   * @param brirotoLite The base briroto object
   */
  public void setBrirotoLite(String key, GBrirotoLite brirotoLite)
  {
    // Hashtable rejects null keys and values, so every put here throws NullPointerException when
    // given a null.
    liteMap.put(key, brirotoLite);
  }

  /**
   * Clears the lite briroto object reference.
   */
  public void clearBrirotoLite(String key)
  {
    liteMap.remove(key);
  }

  /**
   * Returns the lite briroto object.
   *
   * @return The base lite briroto object
   */
  GBrirotoLite getBrirotoLite(String key)
  {
    // The getters are package-private, so only classes in kit.send can read entries back.
    return liteMap.get(key);
  }

  /**
   * Stores the briroto object under the given key.
   *
   * @param briroto The base briroto object
   */
  public void setBriroto(String key, GBriroto briroto)
  {
    brirotoMap.put(key, briroto);
  }

  /**
   * Clears the briroto object reference.
   */
  public void clearBriroto(String key)
  {
    // Removing a key that is not present does nothing.
    brirotoMap.remove(key);
  }

  /**
   * Returns the briroto object.
   *
   * @return The base briroto object
   */
  GBriroto getBriroto(String key)
  {
    return brirotoMap.get(key);
  }

  /**
   * Stores the template under the given key.
   *
   * @param template The template
   */
  public void setTicket(String key, GTicket template)
  {
    ticketMap.put(key, template);
  }

  /**
   * Clears the template reference
   */
  public void clearTicket(String key)
  {
    ticketMap.remove(key);
  }

  /**
   * Returns the template object
   *
   * @return The template object
   */
  GTicket getTicket(String key)
  {
    return ticketMap.get(key);
  }

  /**
   * Sets the current ui control listener reference.
   */
  public void setControlListener(String key, GUiControlListener listener)
  {
    controlListenerMap.put(key, listener);
  }

  /**
   * Clears the current ui control listener reference.
   */
  public void clearControlListener(String key)
  {
    controlListenerMap.remove(key);
  }

  /**
   * Returns the current ui control listener reference.
   */
  GUiControlListener getControlListener(String key)
  {
    return controlListenerMap.get(key);
  }

  /**
   * Returns singleton instance of the holder.
   *
   * @return The BrirotoHolder object
   */
  public static synchronized BrirotoHolder instance()
  {
    // Synchronized on the class, so concurrent first calls still create only one instance.
    if (sInstance == null)
    {
      sInstance = new BrirotoHolder();
    }
    return sInstance;
  }

}
