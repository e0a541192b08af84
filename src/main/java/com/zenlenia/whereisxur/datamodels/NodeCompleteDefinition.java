/*
 * Describes one socket node: its position, active and recommended state, display text, icon and
 * watermark URLs, and a masterwork stat. It repeats the plug item hash, socket category hash, row
 * and column kept by NodePreDefinition and adds the rest. Every field can be changed through a
 * setter, and nothing here checks the values against each other.
 */
package com.zenlenia.whereisxur.datamodels;

public class NodeCompleteDefinition {

    private Long mPlugItemHash;
    private Long mSocketCategoryHash;
    /**
     * Row and column are boxed here, unlike the int fields of NodePreDefinition, so getRow and
     * getColumn may return null if built or set that way.
     */
    private Integer mRow;
    private Integer mColumn;
    private boolean isActive;
    /**
     * Starts false for every new instance; only setRecommended turns it on.
     */
    private boolean isRecommended;
    private String mIconUrl;
    private String mNodeName;
    private String mNodeDescription;
    private String mSocketCategoryName;
    /**
     * Perk type and socket category name are free text, and nothing here ties them to the socket
     * category hash.
     */
    private String mPerkType;
    private String mWatermarkUrl;
    /**
     * Boxed, so it may be null when passed that way; unboxing such a value into an int throws
     * NullPointerException.
     */
    private Integer mMasterworkStatValue;
    private String mMasterworkStatName;

    /**
     * The last two parameters are masterworkStatName and then masterworkStatValue, the reverse of
     * the field declarations, so callers must pass the name before the value.
     */
    public NodeCompleteDefinition(Long plugItemHash, Long socketCategoryHash, Integer row, Integer column, boolean active,
                                  String iconUrl, String nodeName, String nodeDescription, String socketCategoryName, String perkType,
                                  String watermarkUrl, String masterworkStatName, Integer masterworkStatValue) {
        mPlugItemHash = plugItemHash;
        mSocketCategoryHash = socketCategoryHash;
        mRow = row;
        mColumn = column;
        isActive = active;
        // The constructor takes no recommended flag, so a caller that needs it set must call
        // setRecommended afterwards.
        isRecommended = false;
        mIconUrl = iconUrl;
        mNodeName = nodeName;
        mNodeDescription = nodeDescription;
        mSocketCategoryName = socketCategoryName;
        mPerkType = perkType;
        mWatermarkUrl = watermarkUrl;
        mMasterworkStatName = masterworkStatName;
        mMasterworkStatValue= masterworkStatValue;
    }

    public Long getPlugItemHash() {
        return mPlugItemHash;
    }

    public void setPlugItemHash(Long plugItemHash) {
        mPlugItemHash = plugItemHash;
    }

    public Long getSocketCategoryHash() {
        return mSocketCategoryHash;
    }

    public void setSocketCategoryHash(Long socketCategoryHash) {
        mSocketCategoryHash = socketCategoryHash;
    }

    public Integer getRow() {
        return mRow;
    }

    public void setRow(Integer row) {
        mRow = row;
    }

    public Integer getColumn() {
        return mColumn;
    }

    public void setColumn(Integer column) {
        mColumn = column;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isRecommended() {
        return isRecommended;
    }

    public void setRecommended(boolean recommended) {
        isRecommended = recommended;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getNodeName() {
        return mNodeName;
    }

    public void setNodeName(String nodeName) {
        mNodeName = nodeName;
    }

    public String getNodeDescription() {
        return mNodeDescription;
    }

    public void setNodeDescription(String nodeDescription) {
        mNodeDescription = nodeDescription;
    }

    public String getSocketCategoryName() { return mSocketCategoryName; }

    public void setSocketCategoryName(String socketCategoryName) { mSocketCategoryName = socketCategoryName; }

    public String getPerkType() { return mPerkType; }

    public void setPerkType(String perkType) { mPerkType = perkType; }

    public String getWatermarkUrl() {
        return mWatermarkUrl;
    }

    public void setWatermarkUrl(String watermarkUrl) {
        mWatermarkUrl = watermarkUrl;
    }

    public Integer getMasterworkStatValue() {return mMasterworkStatValue;}

    public void setMasterworkStatValue(Integer masterworkStatValue) {mMasterworkStatValue = masterworkStatValue;}

    public String getMasterworkStatName() {return mMasterworkStatName;}

    public void setMasterworkStatName(String masterworkStatName) {mMasterworkStatName = masterworkStatName;}
}
