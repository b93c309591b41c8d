/*
 * Declares string key-value storage with lookup, insertion and removal; implementations supply the
 * behaviour.
 */
package app.json;

public interface KeyValueStore {
  public String get(String key);

  public void put(String key, String value);

  public void remove(String key);
}
