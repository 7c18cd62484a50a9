/*
 * Extends a sign-in record with receiver id lists for messages and check-ins, split into users and
 * groups. It also holds a list of remark pictures and a flag for also posting a tweet. addPic
 * appends pictures and creates the list when it is missing.
 */
package com.quaviro.sled.model;

import java.util.ArrayList;

public class RemarkSignInModel extends SignInModel {
    /**
     * Fixed so serialized instances stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 7034664062595740451L;
    /**
     * The four receiver lists start as null, unlike remarkPicList, so callers must check them
     * before use.
     */
    protected ArrayList<String> messageUserReceivers;
    protected ArrayList<String> messageGroupReceivers;
    protected ArrayList<String> checkinUserReceivers;
    protected ArrayList<String> checkinGroupReceivers;
    /**
     * Starts empty, but the setter can replace it with null; addPic recreates it in that case.
     */
    private ArrayList<String> remarkPicList = new ArrayList<String>();
    private boolean needTweetWb = false;

    public ArrayList<String> getCheckinUserReceivers() {
        return checkinUserReceivers;
    }

    public void setCheckinUserReceivers(ArrayList<String> checkinUserReceivers) {
        this.checkinUserReceivers = checkinUserReceivers;
    }

    public ArrayList<String> getMessageUserReceivers() {
        return messageUserReceivers;
    }

    public void setMessageUserReceivers(ArrayList<String> messageUserReceivers) {
        this.messageUserReceivers = messageUserReceivers;
    }

    public ArrayList<String> getMessageGroupReceivers() {
        return messageGroupReceivers;
    }

    public void setMessageGroupReceivers(ArrayList<String> messageGroupReceivers) {
        this.messageGroupReceivers = messageGroupReceivers;
    }

    public ArrayList<String> getRemarkPicList() {
        return remarkPicList;
    }

    public void setRemarkPicList(ArrayList<String> remarkPicList) {
        this.remarkPicList = remarkPicList;
    }

    public boolean isNeedTweetWb() {
        return needTweetWb;
    }

    public void setNeedTweetWb(boolean needTweetWb) {
        this.needTweetWb = needTweetWb;
    }

    public ArrayList<String> getCheckinGroupReceivers() {
        return checkinGroupReceivers;
    }

    public void setCheckinGroupReceivers(ArrayList<String> checkinGroupReceivers) {
        this.checkinGroupReceivers = checkinGroupReceivers;
    }

    /**
     * Creates the list lazily and ignores a null picture, so the list never gains null entries
     * through this method.
     */
    public void addPic(String pic){
        if(this.remarkPicList == null){
            this.remarkPicList = new ArrayList<String>();
        }

        if(pic != null){
            remarkPicList.add(pic);
        }
    }
}
