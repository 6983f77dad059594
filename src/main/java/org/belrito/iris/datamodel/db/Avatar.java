package org.belrito.iris.datamodel.db;

/**
 * Entity mapped to table "AVATAR": one cached avatar image, by the IMS id of its owner, with its size
 * and the time it was stored (the cache drops the oldest first).
 */
public class Avatar {

    private String imsId;
    private Long size;
    private Long timestamp;

    public Avatar() {
    }

    public Avatar(String imsId, Long size, Long timestamp) {
        this.imsId = imsId;
        this.size = size;
        this.timestamp = timestamp;
    }

    public String getImsId() {
        return imsId;
    }

    public void setImsId(String imsId) {
        this.imsId = imsId;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
