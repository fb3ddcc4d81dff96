// Stand-in for the host platform: a knowledge entity's split and embedding settings (from bos_knl_kmconfig).
package kd.bos.gptas.api.km.split;

import kd.bos.gptas.api.vector.EmbeddingModel;

public class SplitConfig {
    private String formId;
    private int chunkSize = 500;
    private String separators = "\n\n,\n,。,！,？,；";
    private EmbeddingModel embeddingModel = EmbeddingModel.values()[0];
    private boolean enableIndex;
    private boolean enableVector = true;
    private boolean enableFullText;
    private int maxQ = 5;
    private boolean embedQ = true;
    private boolean embedQA = true;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /** Comma-separated, tried in order when splitting. */
    public String getSeparators() {
        return separators;
    }

    public void setSeparators(String separators) {
        this.separators = separators;
    }

    public EmbeddingModel getEmbeddingModel() {
        return embeddingModel;
    }

    public void setEmbeddingModel(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public boolean isEnableIndex() {
        return enableIndex;
    }

    public void setEnableIndex(boolean enableIndex) {
        this.enableIndex = enableIndex;
    }

    public boolean isEnableVector() {
        return enableVector;
    }

    public void setEnableVector(boolean enableVector) {
        this.enableVector = enableVector;
    }

    public void setEnableFullText(boolean enableFullText) {
        this.enableFullText = enableFullText;
    }

    public int getMaxQ() {
        return maxQ;
    }

    public void setMaxQ(int maxQ) {
        this.maxQ = maxQ;
    }

    /** Whether a QA pair's question is embedded on its own (chunk type "Q"). */
    public boolean isEmbedQ() {
        return embedQ;
    }

    public void setEmbedQ(boolean embedQ) {
        this.embedQ = embedQ;
    }

    /** Whether a QA pair is embedded as question and answer together (chunk type "QA"). */
    public boolean isEmbedQA() {
        return embedQA;
    }

    public void setEmbedQA(boolean embedQA) {
        this.embedQA = embedQA;
    }
}
