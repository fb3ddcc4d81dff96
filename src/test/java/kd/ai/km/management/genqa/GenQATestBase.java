package kd.ai.km.management.genqa;

import kd.ai.km.ConsoleTestBase;

abstract class GenQATestBase extends ConsoleTestBase {
    static final String ARTICLE = "员工出差需提前在系统中提交出差申请。出差结束后十个工作日内提交报销单。住宿费按城市等级标准报销。交通费凭票据实报实销。";

    /** A knowledge base with one audited knowledge record; returns its entity number. */
    String knowledgeBaseWithRecord(String name) {
        String entity = "aikm_" + createKnowledgeBase(name, false).getString("number");
        // The record is saved, submitted and audited, so it counts as audited knowledge.
        run("open " + entity + " type=bill", "set name 报销制度", "set inputcontent_tag " + ARTICLE,
                "op save", "op submit", "op audit", "close");
        return entity;
    }
}
