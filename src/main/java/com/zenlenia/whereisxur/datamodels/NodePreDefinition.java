package com.zenlenia.whereisxur.datamodels;

/**
 * Raw node position with plug and socket hashes. Row and column are ints, so they are never null
 * and default to 0.
 */
public class NodePreDefinition {

    private Long mPlugItemHash;
    private Long mSocketCategoryHash;
    private int mRow;
    private int mColumn;

    public NodePreDefinition(Long plugItemHash, Long socketItemHash, int row, int column) {
        mPlugItemHash = plugItemHash;
        mSocketCategoryHash = socketItemHash;
        mRow = row;
        mColumn = column;
    }

    public Long getPlugItemHash() {
        return mPlugItemHash;
    }
    public void setPlugItemHash(Long plugItemHash) {
        mPlugItemHash = plugItemHash;
    }

    /**
     * These accessors read and write the socket category hash field, despite the socketItem name.
     */
    public Long getSocketItemHash() {
        return mSocketCategoryHash;
    }
    public void setSocketItemHash(Long socketItemHash) {
        mSocketCategoryHash = socketItemHash;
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
