package kd.ai.km.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.km.base.KMDesignerData;
import kd.ai.km.utils.AppParameterUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 升级知识库实体的后台任务，由 UpgradeKMEntityPlugin 发起。
 * Upgrades the entities of every knowledge base (KMDesignerData.upgrade for each manager row) and
 * then raises the app parameter knlversion to 4, which is what the manager list compares before
 * it opens. While it runs, its task id is kept in the distributed cache under
 * "&lt;account id&gt;.aikm_UpgradeKMEntityTask", so the upgrade form can tell an upgrade is already
 * running; the key is removed when the task ends, whether it succeeded or not.
 */
public class UpgradeKMEntityTask extends AbstractTask {
    private static final Logger log = LoggerFactory.getLogger(UpgradeKMEntityTask.class);
    private static final String SYSTEM_TYPE = "ai-km";
    private static final String ENTITY_KM_MANAGER = "aikm_knl_manager";
    private static final String CACHE_KEY_SUFFIX = ".aikm_UpgradeKMEntityTask";
    /**
     * 升级完成后的知识库版本
     */
    private static final int KNL_VERSION = 4;
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // The key includes the account id, so an upgrade running for one account does not mark
        // another account as upgrading.
        String cacheKey = CacheKeyUtil.getAcctId() + CACHE_KEY_SUFFIX;
        // Without a task id nothing is cached, so the upgrade form cannot see this run; the remove
        // in finally is then harmless.
        if (StringUtils.isNotBlank(taskId)) {
            cache.put(cacheKey, taskId);
        }
        try {
            feedbackProgress(0, ResManager.loadKDString("开始升级知识库实体。", "UpgradeKMEntityTask_0", SYSTEM_TYPE), null);
            List<String> numbers = new ArrayList<>();
            // No filter, so every manager row is read; rows with a blank number are skipped
            // because the upgrade works by number.
            for (DynamicObject manager : QueryServiceHelper.query(ENTITY_KM_MANAGER, "id,number", new QFilter[0])) {
                String number = manager.getString("number");
                if (StringUtils.isNotBlank(number)) {
                    numbers.add(number);
                }
            }
            String progressMsg = ResManager.loadKDString("正在升级第%1$s/%2$s个知识库：%3$s", "UpgradeKMEntityTask_1",
                    SYSTEM_TYPE);
            List<String> failed = new ArrayList<>();
            for (int i = 0; i < numbers.size(); i++) {
                String number = numbers.get(i);
                // Progress is the share already done, e.g. 4 knowledge bases report 0, 25, 50 and
                // 75; 100 is sent only at the end. With no knowledge bases the loop never runs, so
                // nothing is divided by zero.
                feedbackProgress(i * 100 / numbers.size(), String.format(progressMsg, i + 1, numbers.size(), number),
                        null);
                // One knowledge base failing does not stop the others; its number is reported at the
                // end. The upgrade only fills table names that are blank, so running it again is safe.
                try {
                    KMDesignerData.upgrade(number);
                } catch (Exception e) {
                    log.error("Failed to upgrade the entities of knowledge base {}", number, e);
                    failed.add(number);
                }
            }
            // knlversion is raised even when some knowledge bases failed; only an exception
            // outside the per-base try leaves it unchanged, and the finally still clears the cache
            // key.
            Map<String, Object> params = new HashMap<>(1);
            params.put("knlversion", KNL_VERSION);
            AppParameterUtils.saveAppParam(params);

            String endMsg;
            if (failed.isEmpty()) {
                endMsg = String.format(ResManager.loadKDString("升级完成，共升级%s个知识库。", "UpgradeKMEntityTask_2",
                        SYSTEM_TYPE), numbers.size());
            } else {
                endMsg = String.format(ResManager.loadKDString("升级完成，%1$s个知识库升级失败：%2$s", "UpgradeKMEntityTask_3",
                        SYSTEM_TYPE), failed.size(), String.join(",", failed));
            }
            feedbackProgress(100, endMsg, null);
        } finally {
            cache.remove(cacheKey);
        }
    }
}
