package com.zenlenia.whereisxur.datamodels;

/**
 * One review comment: its moderation flag, text, author id and name, time and star rating. The
 * partners privacy list reuses it as a name/link pair (user name and message).
 */
public class CommentInfo {

    private String mIsModerated;
    private String mMessage;
    private String mUserId;
    private Long mTimeStamp;
    private String mUserName;
    private Integer mUserRating;

    public CommentInfo(String isModerated, String message, String userId, Long timeStamp,
                       String userName, Integer userRating) {
        mIsModerated = isModerated;
        mMessage = message;
        mUserId = userId;
        mTimeStamp = timeStamp;
        mUserName = userName;
        mUserRating = userRating;
    }

    public void setModerated(String isModerated) {
        mIsModerated = isModerated;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getUserId() {
        return mUserId;
    }

    public Long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public Integer getUserRating() {
        return mUserRating;
    }

    public void setUserRating(Integer userRating) {
        mUserRating = userRating;
    }
}
