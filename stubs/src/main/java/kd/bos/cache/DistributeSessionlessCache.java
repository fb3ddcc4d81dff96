// Stand-in for the host platform: a cache shared by all sessions; values, hashes and lists by key, with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {
    boolean contains(String key);

    Object get(String key);

    Map<String, String> getAll(String key);

    void put(String key, String value);

    void put(String key, String field, String value, int timeoutSeconds);

    void remove(String key);

    void remove(String key, String field);

    String[] getList(String key);

    void addList(String key, String[] values, int timeout, TimeUnit unit);

    void resetList(String key, String[] values, int timeout, TimeUnit unit);
}
