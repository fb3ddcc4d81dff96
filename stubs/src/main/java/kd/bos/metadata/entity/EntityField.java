// Stand-in for the host platform: a field of an entity metadata.
package kd.bos.metadata.entity;

public interface EntityField {
    String getId();
}
