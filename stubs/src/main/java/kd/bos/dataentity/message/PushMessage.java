// Stand-in for the host platform: a message pushed to an open page: page id and content.
package kd.bos.dataentity.message;

public class PushMessage {
    private final String pageId;
    private final String content;

    public PushMessage(PushMessageRange range, String pageId, String content) {
        this.pageId = pageId;
        this.content = content;
    }

    public String getPageId() {
        return pageId;
    }

    public String getContent() {
        return content;
    }
}
