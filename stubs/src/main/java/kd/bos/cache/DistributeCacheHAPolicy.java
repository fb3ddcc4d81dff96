// Stand-in for the host platform: how a shared cache is kept; the in-memory stand-in ignores it.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean ha, boolean persistent) {
    }
}
