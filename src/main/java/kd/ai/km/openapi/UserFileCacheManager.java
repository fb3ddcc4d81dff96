/*
 * Keeps one list of UserFileInfo entries per account and user in a shared distributed cache, with
 * each entry stored as a JSON string. put appends an entry, remove drops entries by file id,
 * update replaces entries by file id, and get decodes the whole list. put and remove also prune
 * entries created seven or more days ago. Every write rewrites the list with a fresh seven-day
 * expiry.
 */
package kd.ai.km.openapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;

public class UserFileCacheManager {
    /**
     * The cache is static and shared by all instances. An instance only supplies the user id used
     * in the key.
     */
    private static final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().
                    getDistributeSessionlessCache(null
                            , new DistributeCacheHAPolicy(true, true));
    private final String userId;

    public UserFileCacheManager(String userId) {
        this.userId = userId;
    }

    public void put(UserFileInfo value) {
        // 追加
        String[] list = cache.getList(getKey());
        // A missing or empty list is created with the single new entry, and no age pruning is
        // needed.
        if (list == null || list.length == 0) {
            list = new String[]{value.toJsonString()};
            cache.addList(getKey(), list, 7, TimeUnit.DAYS);
        } else {

            List<String> newList = new ArrayList<>(list.length);

            // Walks the cached list from oldest to newest, so the rebuilt list keeps its order,
            // with the new entry added last.
            for (int i = 0; i < list.length; i++) {
                //时间戳超出保存期限（7天）就不保持
                UserFileInfo cacheUserInfo = UserFileInfo.fromJsonString(list[i]);
                if (is7Days(cacheUserInfo.getCreatedTime())) {
                    newList.add(list[i]);
                }
            }

            newList.add(value.toJsonString());
            cache.resetList(getKey(), newList.toArray(new String[0]), 7, TimeUnit.DAYS);
        }
    }


    public boolean remove(Long id) {
        // 获取列表
        String[] list = cache.getList(getKey());
        if (list != null && list.length != 0) {

            boolean result = false;
            List<String> newList = new ArrayList<>(list.length);

            for (String s : list) {
                UserFileInfo cacheUserInfo = UserFileInfo.fromJsonString(s);
                // Every entry with a matching file id is dropped whatever its age, while the
                // others are kept only if still fresh. A null id matches nothing.
                if (!cacheUserInfo.getFileId().equals(id)) {
                    if (is7Days(cacheUserInfo.getCreatedTime())) {
                        newList.add(s);
                    }
                } else {
                    result = true;
                }
            }

            // The list is rewritten even when no entry matched, which prunes stale entries and
            // renews the expiry.
            cache.resetList(getKey(), newList.toArray(new String[0]), 7, TimeUnit.DAYS);
            return result;
        }

        return false;
    }

    /**
     * The comparison is strict, so an entry created exactly seven days ago is stale. For example,
     * with now = 1,000,000,000 ms the cutoff is 395,200,000, and a createdTime of 395,200,000
     * returns false.
     */
    private boolean is7Days(long createdTime) {
        long now = System.currentTimeMillis();
        long sevenDaysAgo = now - TimeUnit.DAYS.toMillis(7);
        return createdTime > sevenDaysAgo;
    }


    public void update(UserFileInfo cacheUserInfo) {
        // 获取列表
        String[] list = cache.getList(getKey());
        // Update never inserts. With no cached list the call does nothing.
        if (list == null || list.length == 0) {
            return;
        }

        List<String> newList = new ArrayList<>(list.length);
        for (String s : list) {
            UserFileInfo cachedInfo = UserFileInfo.fromJsonString(s);
            // Every entry with a matching file id is replaced in place, so order is kept. Stale
            // entries are not pruned here.
            if (!cachedInfo.getFileId().equals(cacheUserInfo.getFileId())) {
                newList.add(s);
            } else {
                newList.add(cacheUserInfo.toJsonString());
            }
        }
        // 写入缓存
        cache.resetList(getKey(), newList.toArray(new String[0]), 7, TimeUnit.DAYS);
    }

    public List<UserFileInfo> get() {
        String[] list = cache.getList(getKey());
        if (list == null || list.length == 0) {
            return Collections.emptyList();
        }

        // No age filtering is applied on read, so stale entries stay visible until a later put or
        // remove prunes them.
        return Arrays.stream(list).map(UserFileInfo::fromJsonString).collect(Collectors.toList());
    }

    private String getKey() {
        // With user id "42" the key is "personalkm_<account id>_42". A null user id is formatted
        // as "null".
        return String.format("personalkm_%s_%s", CacheKeyUtil.getAcctId(), userId);
    }
}
