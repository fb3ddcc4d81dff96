// Stand-in for the host platform: the caches, kept in memory. Entries past their expiry are gone.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, MemoryCache> regions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> tempFiles = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        // Regions live in this JVM's memory only, while the host's distributed cache is a shared
        // store that every server node sees.
        return regions.computeIfAbsent(region == null ? "" : region, key -> new MemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return url -> {
            byte[] bytes = tempFiles.get(url);
            if (bytes == null) {
                throw new IllegalArgumentException("No temporary file: " + url);
            }
            return new ByteArrayInputStream(bytes);
        };
    }

    /** Keeps an uploaded file under its url. */
    public void putTempFile(String url, byte[] bytes) {
        tempFiles.put(url, bytes);
    }

    private static class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Object> values = new HashMap<>();
        private final Map<String, Long> expiries = new HashMap<>();

        private synchronized Object value(String key) {
            Long expiry = expiries.get(key);
            if (expiry != null && expiry < System.currentTimeMillis()) {
                values.remove(key);
                expiries.remove(key);
            }
            return values.get(key);
        }

        @Override
        public boolean contains(String key) {
            return value(key) != null;
        }

        @Override
        public Object get(String key) {
            Object value = value(key);
            return value instanceof String ? value : null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized Map<String, String> getAll(String key) {
            Object value = value(key);
            return value instanceof Map ? new LinkedHashMap<>((Map<String, String>) value) : new LinkedHashMap<>();
        }

        @Override
        public synchronized void put(String key, String value) {
            values.put(key, value);
            expiries.remove(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized void put(String key, String field, String value, int timeoutSeconds) {
            Object map = value(key);
            if (!(map instanceof Map)) {
                map = new LinkedHashMap<String, String>();
                values.put(key, map);
            }
            ((Map<String, String>) map).put(field, value);
            expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }

        @Override
        public synchronized void remove(String key) {
            values.remove(key);
            expiries.remove(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized void remove(String key, String field) {
            Object map = value(key);
            if (map instanceof Map) {
                ((Map<String, String>) map).remove(field);
            }
        }

        @Override
        public synchronized String[] getList(String key) {
            Object value = value(key);
            return value instanceof String[] ? ((String[]) value).clone() : new String[0];
        }

        @Override
        public synchronized void addList(String key, String[] items, int timeout, TimeUnit unit) {
            String[] old = getList(key);
            String[] joined = Arrays.copyOf(old, old.length + items.length);
            System.arraycopy(items, 0, joined, old.length, items.length);
            resetList(key, joined, timeout, unit);
        }

        @Override
        public synchronized void resetList(String key, String[] items, int timeout, TimeUnit unit) {
            values.put(key, items.clone());
            expiries.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
        }
    }
}
