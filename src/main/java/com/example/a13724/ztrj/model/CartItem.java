/*
 * Cart entry that can travel through Serializable channels such as Intent extras; most fields are
 * Strings, four amounts are doubles, selected is an int, and price can be set either from a number
 * or parsed from text.
 */
package com.example.a13724.ztrj.model;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding or removing
 * members changes it, and copies serialized earlier then fail to deserialize.
 */
public class CartItem implements Serializable {
    private String id;
    private String couId;
    private String txtId;
    private String title;
    /**
     * Serializing succeeds only if the list object stored here is itself serializable, as
     * ArrayList is.
     */
    private List<String> subTitles;
    private String abbreviation;
    /**
     * An unset double reads as 0.0 and an unset int as 0, so an unset amount cannot be told apart
     * from a real zero.
     */
    private double money;
    private double couMoney;
    private String image;
    private String imageSlt;
    private String num;
    private String shId;
    private double total;
    /**
     * isSelected and selected are separate fields: setting one leaves the other unchanged.
     */
    private String isSelected;
    private int selected;
    private double price;
    private String englishName;
    private String courseId;
    private String sortId;
    private String courseName;
    private String imageUrl;
    private String kdTotal;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCouId() {
        return couId;
    }

    public void setCouId(String couId) {
        this.couId = couId;
    }

    public String getTxtId() {
        return txtId;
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

    public List<String> getSubTitles() {
        return subTitles;
    }

    public void setSubTitles(List<String> subTitles) {
        this.subTitles = subTitles;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setCouMoney(double couMoney) {
        this.couMoney = couMoney;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageSlt(String imageSlt) {
        this.imageSlt = imageSlt;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getShId() {
        return shId;
    }

    public void setShId(String shId) {
        this.shId = shId;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setIsSelected(String isSelected) {
        this.isSelected = isSelected;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setSortId(String sortId) {
        this.sortId = sortId;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setKdTotal(String kdTotal) {
        this.kdTotal = kdTotal;
    }

    public void setPrice(String price) {
        // Parses the text form: "19.90" becomes 19.9, and surrounding spaces are ignored; null
        // throws NullPointerException, and "" or "abc" throws NumberFormatException, which leaves
        // the old price in place.
        this.price = Double.parseDouble(price);
    }
}
