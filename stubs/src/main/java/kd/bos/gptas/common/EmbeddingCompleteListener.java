// Stand-in for the host platform: told how many chunks of a batch have been embedded so far.
package kd.bos.gptas.common;

public interface EmbeddingCompleteListener {

    void accept(Integer embeddedCount);
}
