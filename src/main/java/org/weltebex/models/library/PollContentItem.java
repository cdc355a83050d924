package org.weltebex.models.library;

/**
 * One piece of content of a poll question or choice. contentType is "Text" (content holds the
 * text) or "Image" (url holds the media id). itemId is the choice id for choice items and the
 * poll id for question items.
 */
public class PollContentItem {

    private int pollId;
    private String itemId;
    private int sequence;
    private String content;
    private String contentType;
    private String url;

    public PollContentItem() {

    }

    public int getPollId() {
        return pollId;
    }

    public void setPollId(int pollId) {
        this.pollId = pollId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
