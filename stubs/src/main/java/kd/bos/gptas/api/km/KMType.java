// Stand-in for the host platform: the kinds of knowledge a knowledge base holds.
package kd.bos.gptas.api.km;

public enum KMType {
    common("common"), excel("excel"), java("java"), kingscript("kingscript");

    private final String name;

    KMType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
