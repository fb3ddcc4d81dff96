/*
 * Exposes two POST endpoints under the aikm controller, and both first check the caller's view
 * permission on aikm_knl_manager. getlist queries every manager row and returns each one as a map
 * of string fields. retrieval delegates the search to AIKMServiceImpl and converts the vector hits
 * into KMSearchResult objects. A failed permission check throws KDBizException, which each
 * endpoint turns into a fail result with code 1002.
 */
package kd.ai.km.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.km.search.model.KMSearchResult;
import kd.ai.km.search.utils.KMSearchUtils;
import kd.ai.km.service.AIKMServiceImpl;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

@ApiController(value = "aikm", desc = "通用知识库管理")
public class AIKMAPIService {
    private static final Log logger = LogFactory.getLog(AIKMAPIService.class);
    /**
     * Used as the resource project when loading the localized permission message.
     */
    private static final String SYSTEM_TYPE = "ai-km";

    /**
     * Checks the current request user against one permission item for aikm_knl_manager in the gai
     * application. On denial it throws a KDBizException with error code 109, which callers catch.
     */
    private void checkViewPermission() {
        //是否有查询权限
        boolean hasViewRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "gai", "aikm_knl_manager", "47150e89000000ac");
        if (!hasViewRight) {
            String msg = ResManager.loadKDString("没有通用知识库的【查询】权限。", "AIKMAPI_1", SYSTEM_TYPE);
            throw new KDBizException(new ErrorCode("109", msg));
        }
    }


    /**
     * 获取通用知识库列表信息
     *
     * @return 通用知识库列表
     */
    @ApiPostMapping("aikm/getlist")
    public CustomApiResult<List<Map<String, String>>> getList() {
        // The outer catch handles only the KDBizException from the permission check, giving code
        // 1002. Any failure inside the query block, including a KDBizException, is caught by the
        // inner handler and returns code 1001.
        try {
            checkViewPermission();
            // The filter keeps every row whose id is not 0, and the rows are ordered by number.
            try (DataSet ds = QueryServiceHelper.queryDataSet("aikm_knl_manager", "aikm_knl_manager",
                    "id,number,name,desc,group.id,group.number,group.name,enable ",
                    new QFilter[]{new QFilter("id", "!=", 0)}, "number")) {
                List<Map<String, String>> list = new ArrayList<>(16);
                for (Row row : ds) {
                    // Dotted group fields are flattened to underscore keys, so group.id becomes
                    // group_id. Every value is read with getString.
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", row.getString("id"));
                    map.put("number", row.getString("number"));
                    map.put("name", row.getString("name"));
                    map.put("desc", row.getString("desc"));
                    map.put("enable", row.getString("enable"));
                    map.put("group_id", row.getString("group.id"));
                    map.put("group_number", row.getString("group.number"));
                    map.put("group_name", row.getString("group.name"));
                    list.add(map);
                }
                return CustomApiResult.success(list);
            } catch (Exception ex) {
                logger.error("getList", ex);
                return CustomApiResult.fail("1001", ex.getMessage());
            }

        } catch (KDBizException ex) {
            logger.error("getList", ex);
            return CustomApiResult.fail("1002", ex.getMessage());
        }
    }

    /**
     * 通用知识库检索
     *
     * @return 检索结果
     */
    @ApiPostMapping("aikm/retrieval")
    public CustomApiResult<List<KMSearchResult>> retrieval(@ApiParam(value = "问题") String query,
                                                           @ApiParam(value = "知识库Id") List<Long> knowledgeIds,
                                                           @ApiParam(value = "检索模式") String searchMode,
                                                           @ApiParam(value = "TopK") Integer topK,
                                                           @ApiParam(value = "阈值") Float threshold,
                                                           @ApiParam(value = "是否启用重排") Boolean rerank,
                                                           @ApiParam(value = "重排服务编码") String rerankNumber) {
        // Only KDBizException is caught here, so any other exception from the search or the
        // conversion propagates to the caller.
        try {

            checkViewPermission();

            AIKMServiceImpl aikmService = new AIKMServiceImpl();
            // 检索结果
            List<VectorResult> retrievalList = aikmService.retrieval(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber);

            // 整理返回数据格式
            boolean isQContentOnly = "Q_CONTENT_ONLY".equals(searchMode);
            List<KMSearchResult> result = KMSearchUtils.getKMSearchResultByVector(retrievalList, true, true, isQContentOnly);

            return CustomApiResult.success(result);
        } catch (KDBizException ex) {
            logger.error("retrieval", ex);
            return CustomApiResult.fail("1002", ex.getMessage());
        }
    }
}
