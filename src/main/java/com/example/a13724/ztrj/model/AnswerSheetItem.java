/*
 * Plain data holder for one entry, with thirty-eight String fields and a list of child entries of
 * the same type; setters store values as given, and getters return them unchanged, or null until
 * set.
 */
package com.example.a13724.ztrj.model;

import java.util.List;

public class AnswerSheetItem {
    private String sortId;
    private String sortName;
    private String videoImg;
    private String setNum;
    private String vCount;
    private String vTime;
    private String txtId;
    private String txtTitle;
    private String sortAlias;
    private String sectionTitle;
    /**
     * Because the field has the same type as the class, an entry can hold a subtree of entries; it
     * has a setter but no getter.
     */
    private List<AnswerSheetItem> children;
    private String qId;
    private String subId;
    private String rightKey;
    private String distinguish;
    private String choices;
    private String done;
    private String stTrue;
    private String coState;
    private String current;
    private String count;
    private String subCont;
    private String aid;
    private String form;
    private String title;
    private String userId;
    private String doTime;
    private String subsFrom;
    private String subTitle;
    private String testTrue;
    private String testFalse;
    private String notDo;
    private String imageUrl;
    private String time;
    private String subImg;
    private String artId;
    private String subOrder;
    private String vImg;
    private String vVideo;

    public String getSortId() {
        return sortId;
    }

    public void setSortId(String sortId) {
        this.sortId = sortId;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public String getVideoImg() {
        return videoImg;
    }

    public void setVideoImg(String videoImg) {
        this.videoImg = videoImg;
    }

    public String getSetNum() {
        return setNum;
    }

    public void setSetNum(String setNum) {
        this.setNum = setNum;
    }

    public String getVCount() {
        return vCount;
    }

    public void setVCount(String vCount) {
        this.vCount = vCount;
    }

    public String getVTime() {
        return vTime;
    }

    public void setVTime(String vTime) {
        this.vTime = vTime;
    }

    public String getTxtId() {
        return txtId;
    }

    public void setTxtId(String txtId) {
        this.txtId = txtId;
    }

    public String getTxtTitle() {
        return txtTitle;
    }

    public void setTxtTitle(String txtTitle) {
        this.txtTitle = txtTitle;
    }

    public String getSortAlias() {
        return sortAlias;
    }

    public void setSortAlias(String sortAlias) {
        this.sortAlias = sortAlias;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    /**
     * The caller's list object is kept rather than copied, so later additions to that list show up
     * here; passing null removes the children.
     */
    public void setChildren(List<AnswerSheetItem> children) {
        this.children = children;
    }

    public String getQId() {
        return qId;
    }

    public void setQId(String qId) {
        this.qId = qId;
    }

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public String getRightKey() {
        return rightKey;
    }

    public void setRightKey(String rightKey) {
        this.rightKey = rightKey;
    }

    public void setDistinguish(String distinguish) {
        this.distinguish = distinguish;
    }

    public void setChoices(String choices) {
        this.choices = choices;
    }

    public void setDone(String done) {
        this.done = done;
    }

    public void setStTrue(String stTrue) {
        this.stTrue = stTrue;
    }

    public void setCoState(String coState) {
        this.coState = coState;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setSubCont(String subCont) {
        this.subCont = subCont;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDoTime() {
        return doTime;
    }

    public void setDoTime(String doTime) {
        this.doTime = doTime;
    }

    public String getSubsFrom() {
        return subsFrom;
    }

    public void setSubsFrom(String subsFrom) {
        this.subsFrom = subsFrom;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getTestTrue() {
        return testTrue;
    }

    public void setTestTrue(String testTrue) {
        this.testTrue = testTrue;
    }

    public String getTestFalse() {
        return testFalse;
    }

    public void setTestFalse(String testFalse) {
        this.testFalse = testFalse;
    }

    public void setNotDo(String notDo) {
        this.notDo = notDo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSubImg(String subImg) {
        this.subImg = subImg;
    }

    public void setArtId(String artId) {
        this.artId = artId;
    }

    public String getSubOrder() {
        return subOrder;
    }

    public void setSubOrder(String subOrder) {
        this.subOrder = subOrder;
    }

    public String getVImg() {
        return vImg;
    }

    public void setVImg(String vImg) {
        this.vImg = vImg;
    }

    public void setVVideo(String vVideo) {
        this.vVideo = vVideo;
    }
}
