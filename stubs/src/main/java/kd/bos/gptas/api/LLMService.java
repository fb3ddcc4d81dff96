// Stand-in for the host platform: the language model, answered by a local prompt reader (LocalLLM).
package kd.bos.gptas.api;

import java.util.Map;

import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.common.llm.LocalLLM;

public interface LLMService {

    static LLMService create() {
        return new LocalLLM();
    }

    /** The reply as a stream: fetch() gives what is not fetched yet, then null. */
    MessageStream llm(String prompt, Map<String, Object> params);

    String syncLLM(String prompt, Map<String, Object> params);
}
