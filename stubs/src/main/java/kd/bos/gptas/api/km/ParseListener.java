// Stand-in for the host platform: told of a document parse's progress; asked whether to stop.
package kd.bos.gptas.api.km;

public interface ParseListener {

    boolean getStop();

    void updateProgress(String progress);
}
