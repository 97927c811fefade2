/*
 * Plain holder of nine String fields filled through setters; nothing is validated or converted, so
 * each getter returns exactly what was set, or null if its setter was never called.
 */
package com.example.a13724.ztrj.bean;

public class Question {
    private String sctId;
    private String userId;
    private String sctFrom;
    private String subCont;
    private String qId;
    private String scsFrom;
    private String aid;
    private String subTitle;
    private String subId;

    /**
     * Each setter keeps the reference it is given, so passing null simply clears the field.
     */
    public void setSctId(String sctId) {
        this.sctId = sctId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSctFrom() {
        return sctFrom;
    }

    public void setSctFrom(String sctFrom) {
        this.sctFrom = sctFrom;
    }

    public void setSubCont(String subCont) {
        this.subCont = subCont;
    }

    public String getQId() {
        return qId;
    }

    public void setQId(String qId) {
        this.qId = qId;
    }

    public void setScsFrom(String scsFrom) {
        this.scsFrom = scsFrom;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }
}
