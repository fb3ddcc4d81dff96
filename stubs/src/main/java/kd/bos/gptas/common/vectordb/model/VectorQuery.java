// Stand-in for the host platform: a vector search: repositories, query vector (or text, embedded when the
// vector is empty), chunk types, groups, top-K and, when set, the measure ("COSINE" or "L2").
package kd.bos.gptas.common.vectordb.model;

import java.util.List;

public class VectorQuery {
    private List<String> repositoryIds;
    private List<Float> queryVector;
    private List<String> chunkTypes;
    private List<Long> groupIds;
    private String queryText;
    private int topK;
    private String similarityType;

    public List<String> getRepositoryIds() {
        return repositoryIds;
    }

    public void setRepositoryIds(List<String> repositoryIds) {
        this.repositoryIds = repositoryIds;
    }

    public List<Float> getQueryVector() {
        return queryVector;
    }

    public void setQueryVector(List<Float> queryVector) {
        this.queryVector = queryVector;
    }

    public List<String> getChunkTypes() {
        return chunkTypes;
    }

    public void setChunkTypes(List<String> chunkTypes) {
        this.chunkTypes = chunkTypes;
    }

    public List<Long> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<Long> groupIds) {
        this.groupIds = groupIds;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public String getSimilarityType() {
        return similarityType;
    }

    public void setSimilarityType(String similarityType) {
        this.similarityType = similarityType;
    }
}
