package kd.ai.km;

import org.junit.jupiter.api.BeforeAll;

import kd.bos.console.Console;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Drives the jobs through the console host, as a user would: each line is one console command.
 */
public abstract class ConsoleTestBase {
    /**
     * JUnit makes a new test instance per method by default, so each test gets its own console
     * while the host boots once per class.
     */
    protected final Console console = new Console();

    @BeforeAll
    static void bootHost() {
        Console.boot();
    }

    /** Runs the commands in order and returns what they printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(console.execute(line)).append('\n');
        }
        return out.toString();
    }

    /**
     * Creates a knowledge base through the manager list's create form, with a new repository scheme
     * (index generation on or off) and its permissions on, and returns its manager row.
     */
    protected DynamicObject createKnowledgeBase(String name, boolean enableIndex) {
        // The scheme code is the clock modulo 100000 behind an "s". The create form finds the
        // scheme by searching its name and taking row 0, so the scheme is saved and closed first.
        run("open aikm_repo_scheme type=bill",
                "set number s" + System.nanoTime() % 100000,
                "set name " + name + "方案",
                "set indexmethod BGE_M3",
                "set enableindex " + enableIndex,
                "op save",
                "close",
                "open aikm_knl_manager",
                "item tblnewkm",
                "search programme_search " + name + "方案",
                "row programme_entryentity 0",
                "set knowledge_name " + name,
                "set enable_perm true",
                "click btnok",
                "close");
        // Looked up by name, so each knowledge base a run creates needs its own name.
        return QueryServiceHelper.queryOne("aikm_knl_manager", "id,number,name,kmentityid,kmqaentityid,kmgroupentityid",
                new QFilter[]{new QFilter("name", "=", name)});
    }
}
