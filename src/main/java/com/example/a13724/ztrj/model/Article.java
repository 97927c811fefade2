/*
 * Plain holder of fifteen String fields, each set and read on its own with no checks or
 * conversion; an unset field reads as null.
 */
package com.example.a13724.ztrj.model;

public class Article {
    private String id;
    private String image;
    private String url;
    private String kcId;
    private String kcPLogo;
    private String kcEnglish;
    private String kcName;
    private String kcImage;
    private String kcMoney;
    private String kcKdtotal;
    private String txtId;
    private String title;
    private String articleUrl;
    private String time;
    private String img;

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKcId() {
        return kcId;
    }

    public void setKcId(String kcId) {
        this.kcId = kcId;
    }

    public String getKcPLogo() {
        return kcPLogo;
    }

    public void setKcPLogo(String kcPLogo) {
        this.kcPLogo = kcPLogo;
    }

    public String getKcEnglish() {
        return kcEnglish;
    }

    public void setKcEnglish(String kcEnglish) {
        this.kcEnglish = kcEnglish;
    }

    public String getKcName() {
        return kcName;
    }

    public void setKcName(String kcName) {
        this.kcName = kcName;
    }

    public String getKcImage() {
        return kcImage;
    }

    public void setKcImage(String kcImage) {
        this.kcImage = kcImage;
    }

    public String getKcMoney() {
        return kcMoney;
    }

    public void setKcMoney(String kcMoney) {
        this.kcMoney = kcMoney;
    }

    public String getKcKdtotal() {
        return kcKdtotal;
    }

    public void setKcKdtotal(String kcKdtotal) {
        this.kcKdtotal = kcKdtotal;
    }

    public void setTxtId(String txtId) {
        this.txtId = txtId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
