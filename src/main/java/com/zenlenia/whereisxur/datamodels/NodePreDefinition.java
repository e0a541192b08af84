/*
 * Holds one socket node's plug item hash, socket category hash, row and column, set by the
 * constructor and replaceable through setters. NodeCompleteDefinition keeps the same four values
 * plus display details.
 */
package com.zenlenia.whereisxur.datamodels;

public class NodePreDefinition {

    private Long mPlugItemHash;
    private Long mSocketCategoryHash;
    /**
     * Primitive ints, so unlike the boxed row and column of NodeCompleteDefinition these can never
     * be null.
     */
    private int mRow;
    private int mColumn;

    public NodePreDefinition(Long plugItemHash, Long socketCategoryHash, int row, int column) {
        mPlugItemHash = plugItemHash;
        mSocketCategoryHash = socketCategoryHash;
        mRow = row;
        mColumn = column;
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

    public int getRow() {
        return mRow;
    }
    public void setRow(int row) {
        mRow = row;
    }

    public int getColumn() {
        return mColumn;
    }
    public void setColumn(int column) {
        mColumn = column;
    }

}
