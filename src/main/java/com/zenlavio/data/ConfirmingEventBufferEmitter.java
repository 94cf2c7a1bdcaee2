package com.zenlavio.data;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An {@link AnEventBufferEmitter} that requires the caller to specify when a key has been successfully
 * received. Keys that have not been confirmed are declared in each event that uses them.
 */
public class ConfirmingEventBufferEmitter extends AnEventBufferEmitter {

  static class DictionaryCode {
    
    public final int code;
    
    public boolean confirmed;
    
    public DictionaryCode(final int keyCode) {
      code = keyCode;
    }
  }
  
  /**
   * Key dictionary of this emitter, mapping key names (compared by identity) to their codes.
   */
  protected final Map<String, DictionaryCode> key2code = new IdentityHashMap<String, DictionaryCode>();
  
  private final Set<String> newKeys = new HashSet<String>();
  
  /**
   * Get the keys that are included with the current event's value. These are the keys that have
   * not yet been confirmed by the consumer to have been received.
   * 
   * @return The key names, or null if there are none.
   */
  public String[] getNewKeys() {
    String[] answer = null;
    if (newKeys.size() > 0) {
      answer = new String[newKeys.size()];
      newKeys.toArray(answer);
    }
    return answer;
  }
  
  /**
   * Confirm a set of keys, so that they will be assumed downstream and not included with
   * each event.
   * 
   * @param keys The keys that were successfully received.
   */
  public void confirm(final String [] keys) throws IllegalArgumentException {
    if (keys == null) { return; }
    
    for (String k : keys) {
      DictionaryCode code = key2code.get(k);
      if (code != null) {
        code.confirmed = true;
      }
      else {
        throw new IllegalArgumentException("Cound not confirm key: " + k);
      }
    }
  }
  
  @Override
  protected void newEvent() {
    super.newEvent();
    newKeys.clear();
  }
  
  /**
   * Implementation of {@link EventBufferDictionary}.
   */
  @Override
  public int getKeyCode(String key, final OutputStream stream) throws IOException {
    DictionaryCode code = key2code.get(key);
    if (code != null) {
      if (!code.confirmed && !newKeys.contains(key)) {
        // The key is not yet confirmed as received and we have also not already included this
        // key during this event. We need to include the key in the event.
        emitDefineKey(key, code.code, stream);
        newKeys.add(key); // track this as a new key for this event
      }
      return code.code;
    }
    
    // The key is totally new, so assign the next code; key codes start at 1.
    final int keyCode = key2code.size() + 1;
    key2code.put(key, new DictionaryCode(keyCode));

    // We will include the new key in the event.
    emitDefineKey(key, keyCode, stream);
    newKeys.add(key); // track this as a new key for this event
    
    return keyCode;
  }
  
  /**
   * Emits the definitions of all keys that have been confirmed with {@link #confirm(String[])}.
   */
  @Override
  protected void emitDictionary(OutputStream stream) throws IOException {
    for (Map.Entry<String, DictionaryCode> entry : key2code.entrySet()) {
      final DictionaryCode code = entry.getValue();
      if (code.confirmed) {
        emitDefineKey(entry.getKey(), code.code, stream);
      }
    }
  }
}
