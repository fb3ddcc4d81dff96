/*
 * Serializable settings holder for generating QA pairs from a knowledge base, with plain getters
 * and setters and no validation. A new instance has only the conceptual question type enabled,
 * content mode 0 and a count of 5. The scene type, coverage area and prompt start as null until
 * they are set.
 */
package kd.ai.km.management.genqa.model;

import java.io.Serializable;

/**
 * 知识库生成QA对配置类
 *
 */
public class KMGenQAConfig implements Serializable {
    private String sceneType;
    private String coverArea;
    /**
     * By default only conceptual questions are on; procedural and contextual must be switched on
     * explicitly.
     */
    private boolean isConceptual = true;
    private boolean isProcedural = false;
    private boolean isContextual = false;
    /**
     * contentMode is a plain int that is not checked here. 0 is only the default; other values are
     * not defined in this class.
     */
    private int contentMode = 0;
    /**
     * genCount is not range-checked, so zero or negative values are kept as given.
     */
    private int genCount = 5;
    private String prompt;

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public String getCoverArea() {
        return coverArea;
    }

    public void setCoverArea(String coverArea) {
        this.coverArea = coverArea;
    }

    public boolean isConceptual() {
        return isConceptual;
    }

    public void setConceptual(boolean conceptual) {
        isConceptual = conceptual;
    }

    public boolean isProcedural() {
        return isProcedural;
    }

    public void setProcedural(boolean procedural) {
        isProcedural = procedural;
    }

    public boolean isContextual() {
        return isContextual;
    }

    public void setContextual(boolean contextual) {
        isContextual = contextual;
    }

    public int getContentMode() {
        return contentMode;
    }

    public void setContentMode(int contentMode) {
        this.contentMode = contentMode;
    }

    public int getGenCount() {
        return genCount;
    }

    public void setGenCount(int genCount) {
        this.genCount = genCount;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
}
