// Stand-in for the host platform: a language-model reply read in pieces; fetch() gives the text not read yet
// (all of it at once here, since the local model answers at once), then null.
package kd.bos.gptas.api.llm;

public interface MessageStream {

    String fetch();
}
