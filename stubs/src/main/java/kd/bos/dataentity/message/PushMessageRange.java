// Stand-in for the host platform: where a pushed message goes.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
