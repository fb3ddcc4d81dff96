/*
 * Vector-store plugin that restores readable chunk data after a search. The index holds only
 * qindex text keyed by sub-row id. postSearch strips the "_index" suffix from each hit's entity id
 * and groups the hits by entity. It runs one query per entity and copies the segment text, entry
 * name, sequence, type and ids back into the chunks, turning embedded image tags into preview
 * links. getSplitConfig looks up the base entity's split settings with full-text indexing off, and
 * preStore passes chunks through unchanged.
 */
package kd.ai.km.management.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.VectorStorePlugin;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class KMIndexStorePlugin implements VectorStorePlugin {
    @Override
    public List<VectorResult> postSearch(List<VectorResult> results) {
        fillChunkText(results);
        return results;
    }

    /**
     * Chunks are changed in place, so the caller's result list carries the filled values. Null
     * results or results without a chunk are skipped.
     */
    private void fillChunkText(List<VectorResult> vectorResults) {
        if (CollectionUtils.isEmpty(vectorResults)) {
            return;
        }
        Map<String, Map<Long, Chunk>> chunkOfIdOfEntityId = new HashMap<String, Map<Long, Chunk>>();
        for (VectorResult vectorResult : vectorResults) {
            if (vectorResult == null || vectorResult.getChunk() == null) {
                continue;
            }
            Chunk chunk = vectorResult.getChunk();
            String entityId = chunk.getEntityId();
            // A single hit without the suffix fails the whole search.
            if (!entityId.endsWith("_index")) {
                throw new RuntimeException("entity invalide." + entityId);
            }
            // 去掉"_index"后缀
            entityId = entityId.substring(0, entityId.length() - 6);
            Map<Long, Chunk> chunkOfId = chunkOfIdOfEntityId.computeIfAbsent(entityId, k -> new HashMap<>());
            // If two hits share an id, only the last one stays in the map, so only it is filled.
            chunkOfId.put(chunk.getId(), chunk);
        }
        // 从业务方数据查询原始文本内容填充Chunk
        for (Map.Entry<String, Map<Long, Chunk>> entry : chunkOfIdOfEntityId.entrySet()) {
            String entityId = entry.getKey();
            Map<Long, Chunk> chunkOfId = entry.getValue();
            if (StringUtils.isBlank(entityId) || MapUtils.isEmpty(chunkOfId)) {
                continue;
            }
            String selectFields = "name," +
                    "segmententity.subentryentity.id ," +
                    "segmententity.id," +
                    "segmententity.segment_tag," +
                    "id," +
                    "segmententity.extendcontent_tag, " +
                    "segmententity.seq," +
                    "segmententity.segmenttype," +
                    "segmententity.subentryentity.qindex";

            // The group id is selected and copied only for entities that have a "group" property.
            boolean isGroupKM = EntityMetadataCache.getDataEntityType(entityId).getProperties().containsKey("group");

            if (isGroupKM) {
                selectFields += ",group.id";
            }

            // The lookup is by sub-row id, the same id the chunk was stored under.
            QFilter qFilter = new QFilter("segmententity.subentryentity.id", "in", chunkOfId.keySet().toArray(new Long[0]));
            try (DataSet ds = QueryServiceHelper.queryDataSet("km", entityId, selectFields, new QFilter[]{qFilter}, "id")) {
                for (Row row : ds) {
                    Long id = row.getLong("segmententity.subentryentity.id");
                    Chunk chunk = chunkOfId.get(id);
                    if (chunk != null) {
                        // Content becomes the segment's tagged text rather than the qindex that
                        // was embedded.
                        chunk.setContent(convertCVPIMGToPreviewUrl(row.getString("segmententity.segment_tag")));
                        chunk.setKnowledgeId(row.getLong("id"));
                        chunk.setKnowledgeName(row.getString("name"));
                        chunk.setChunkSeq(row.getInteger("segmententity.seq"));
                        // The entity id is set back to the base entity without the suffix.
                        chunk.setEntityId(entityId);
                        chunk.setChunkType(row.getString("segmententity.segmenttype"));
                        chunk.setExtendContent(convertCVPIMGToPreviewUrl(row.getString("segmententity.extendcontent_tag")));
                        // The id is switched from the sub-row id to the segment id, so callers see
                        // segment ids after the search.
                        chunk.setId(row.getLong("segmententity.id"));
                        if (isGroupKM) {
                            chunk.setGroupId(row.getLong("group.id"));
                        }
                    }
                }
            }
        }
    }

    private String convertCVPIMGToPreviewUrl(String content) {
        // (?s) lets a tag span lines, and the lazy group makes each tag pair match on its own. A
        // null field is read as an empty string and comes back as "".
        String patternString = "(?s)<cvp.img>(.*?)</cvp.img>";
        Pattern pattern = Pattern.compile(patternString);
        // An empty field reads as null and gives empty text.
        Matcher matcher = pattern.matcher(StringUtils.defaultString(content));
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String replacement = convertToPreviewUrl(matcher.group(1));
            matcher.appendReplacement(sb, replacement);
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private String convertToPreviewUrl(String url) {
        // The attachment preview URL is built first and then passed through session encryption.
        String attUrl = UrlService.getAttachmentPreviewUrl(url);
        attUrl = EncreptSessionUtils.encryptSession(attUrl);
        return attUrl;
    }

    @Override
    public List<VectorChunk> preStore(List<VectorChunk> vectorChunks) {
        return vectorChunks;
    }

    @Override
    public SplitConfig getSplitConfig(String entityId) {
        // Like fillChunkText, this requires the suffixed id and strips the same six characters.
        if (!entityId.endsWith("_index")) {
            throw new RuntimeException("entity invalid." + entityId);
        }
        entityId = entityId.substring(0, entityId.length() - 6);

        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityId);
        // Full-text indexing is turned off on the returned config; the other split settings come
        // from the base entity's configuration.
        splitConfig.setEnableFullText(false);
        return splitConfig;
    }
}
