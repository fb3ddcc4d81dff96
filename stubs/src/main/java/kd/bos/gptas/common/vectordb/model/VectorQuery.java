// Stand-in for the host platform: a vector search: repositories, query vector (or text, embedded when the
// vector is empty), chunk types, groups and top-K.
package kd.bos.gptas.common.vectordb.model;

import java.util.List;

public class VectorQuery {
    private List<String> repositoryIds;
    private List<Float> queryVector;
    private List<String> chunkTypes;
    private List<Long> groupIds;
    private String queryText;
    private int topK;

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
}
