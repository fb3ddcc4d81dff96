/*
 * Seeds audited knowledge and QA pairs with past and future expiry times, runs the scheduled task
 * by its class name, and checks which records drop from status C back to A. audited() and
 * auditedQa() push each record through save, submit and audit and then look it up by number or by
 * question.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;

/** M8: the scheduler un-audits knowledge whose expiry time has passed, and the QA pairs of it. */
class KnlUnauditSynchronScheduleTaskTest extends KnowledgeBaseFormsTestBase {

    private long audited(String kmEntity, String group, String name, String expireTime) {
        // Focusing the group first places the new record in it; the name also serves as the number
        // so the record can be found afterwards.
        run("open " + kmEntity, "focus " + group, "item tblnew", "set number " + name, "set name " + name,
                "set inputcontent_tag " + name + "的内容。", "set expiretime " + expireTime, "op save", "op submit",
                "op audit", "close");
        return row(kmEntity, "number", name).getLong("id");
    }

    private long auditedQa(String kmEntity, String question, Long knowledge, String expireTime) {
        run("open " + kmEntity + "_qa", "op new", "set question " + question, "set answermk 答案。",
                knowledge == null ? "# no knowledge" : "set associateknl " + knowledge,
                expireTime == null ? "# no expiry" : "set expiretime " + expireTime, "op save", "op submit", "op audit");
        return row(kmEntity + "_qa", "question_tag", question).getLong("id");
    }

    private String status(String entity, long id) {
        return row(entity, "id", id).getString("status");
    }

    @Test
    void unauditsExpiredKnowledgeAndItsQaPairsOnly() {
        String kmEntity = openNewKnowledgeBase("过期调度库", false);
        String group = addGroup("制度", null);
        // An expiry of 2020-01-01 has passed and 2099-01-01 has not, so only "旧制度" should be
        // un-audited.
        long expired = audited(kmEntity, group, "旧制度", "2020-01-01");
        long current = audited(kmEntity, group, "新制度", "2099-01-01");
        long qaOfExpired = auditedQa(kmEntity, "旧制度的问题？", expired, null);
        long qaOfCurrent = auditedQa(kmEntity, "新制度的问题？", current, null);
        // This QA pair is linked to current knowledge but has its own past expiry, so it should be
        // un-audited on its own expiry.
        long qaExpired = auditedQa(kmEntity, "过期的问题？", current, "2020-01-01");
        assertEquals("C", status(kmEntity, expired));
        assertEquals("C", status(kmEntity + "_qa", qaOfExpired));

        String out = run("task " + KnlUnauditSynchronScheduleTask.class.getName());
        // The task run is judged finished by the " COMPLETED 100% " text in its output.
        assertTrue(out.contains(" COMPLETED 100% "), out);

        assertEquals("A", status(kmEntity, expired));
        assertEquals("C", status(kmEntity, current));
        // A QA pair follows its expired knowledge back to status A, while the pair of the current
        // knowledge stays C.
        assertEquals("A", status(kmEntity + "_qa", qaOfExpired));
        assertEquals("C", status(kmEntity + "_qa", qaOfCurrent));
        assertEquals("A", status(kmEntity + "_qa", qaExpired));
    }
}
