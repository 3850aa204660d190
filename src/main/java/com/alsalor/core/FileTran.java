/*
 * Holds an uploaded file on top of GenericTran as its name, raw bytes, size and content type, each
 * set and read through its own accessors; size is stored as given, not taken from content.
 */
package com.alsalor.core;

/**
 * Tran of an uploaded file: original name, bytes, size and content type.
 */
public class FileTran<T> extends GenericTran<T> {

    /**
     * Protected, so subclasses can reach it without the getter.
     */
    protected String name;
    private byte[] content;
    private Long size;
    private String contentType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
