/*
 * Plain holder with two double totals, forty-two String fields and a nested list of the same type;
 * setters store values as given, and getters return them unchanged.
 */
package com.example.a13724.ztrj.model;

import java.util.List;

public class IncomeRecord {
    private String orId;
    private String orNumber;
    /**
     * orTotal and orderTotal are doubles, so when unset they read as 0.0 rather than null and
     * cannot be told apart from a real zero; the remaining fields are Strings and read as null
     * when unset.
     */
    private double orTotal;
    private String orSftotal;
    private String orJiftotal;
    private String orState;
    private String orTime;
    private String orKcId;
    private String orTxtId;
    private String statusDesc;
    private String abbreviation;
    private String imageSlt;
    private String txtId;
    private String kcName;
    private String kcImage;
    private String tip;
    private String couMoney;
    /**
     * Lets a record carry child records of the same type; the setter keeps the caller's list
     * object, so later changes to that list are visible through getItemList.
     */
    private List<IncomeRecord> itemList;
    private String orderId;
    private String orderNumber;
    /**
     * Follows the same default rule as orTotal: it reads 0.0 until set.
     */
    private double orderTotal;
    private String paidTotal;
    private String pointsTotal;
    private String orderState;
    private String orderTime;
    private String courseId;
    private String orderTxtId;
    private String thumbnail;
    private String courseName;
    private String courseImage;
    private String itemMoney;
    private String tgFlows;
    private String tgCentent;
    private String tgPayment;
    private String tgTime;
    private String tgFlowsDesc;
    private String flows;
    private String content;
    private String payment;
    private String time;
    private String flowsDesc;
    private String id;
    private String name;
    private String phone;
    private String totalClass;

    public String getOrId() {
        return orId;
    }

    public void setOrId(String orId) {
        this.orId = orId;
    }

    public String getOrNumber() {
        return orNumber;
    }

    public void setOrNumber(String orNumber) {
        this.orNumber = orNumber;
    }

    public double getOrTotal() {
        return orTotal;
    }

    public void setOrTotal(double orTotal) {
        this.orTotal = orTotal;
    }

    public void setOrSftotal(String orSftotal) {
        this.orSftotal = orSftotal;
    }

    public void setOrJiftotal(String orJiftotal) {
        this.orJiftotal = orJiftotal;
    }

    public String getOrState() {
        return orState;
    }

    public void setOrState(String orState) {
        this.orState = orState;
    }

    public String getOrTime() {
        return orTime;
    }

    public void setOrTime(String orTime) {
        this.orTime = orTime;
    }

    public void setOrKcId(String orKcId) {
        this.orKcId = orKcId;
    }

    public void setOrTxtId(String orTxtId) {
        this.orTxtId = orTxtId;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setImageSlt(String imageSlt) {
        this.imageSlt = imageSlt;
    }

    public void setTxtId(String txtId) {
        this.txtId = txtId;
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

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getCouMoney() {
        return couMoney;
    }

    public void setCouMoney(String couMoney) {
        this.couMoney = couMoney;
    }

    public List<IncomeRecord> getItemList() {
        return itemList;
    }

    public void setItemList(List<IncomeRecord> itemList) {
        this.itemList = itemList;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public double getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(double orderTotal) {
        this.orderTotal = orderTotal;
    }

    public void setPaidTotal(String paidTotal) {
        this.paidTotal = paidTotal;
    }

    public void setPointsTotal(String pointsTotal) {
        this.pointsTotal = pointsTotal;
    }

    public String getOrderState() {
        return orderState;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setOrderTxtId(String orderTxtId) {
        this.orderTxtId = orderTxtId;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getCourseImage() {
        return courseImage;
    }

    public void setCourseImage(String courseImage) {
        this.courseImage = courseImage;
    }

    public String getItemMoney() {
        return itemMoney;
    }

    public void setItemMoney(String itemMoney) {
        this.itemMoney = itemMoney;
    }

    public void setTgFlows(String tgFlows) {
        this.tgFlows = tgFlows;
    }

    public String getTgCentent() {
        return tgCentent;
    }

    public void setTgCentent(String tgCentent) {
        this.tgCentent = tgCentent;
    }

    public String getTgPayment() {
        return tgPayment;
    }

    public void setTgPayment(String tgPayment) {
        this.tgPayment = tgPayment;
    }

    public String getTgTime() {
        return tgTime;
    }

    public void setTgTime(String tgTime) {
        this.tgTime = tgTime;
    }

    public String getTgFlowsDesc() {
        return tgFlowsDesc;
    }

    public void setTgFlowsDesc(String tgFlowsDesc) {
        this.tgFlowsDesc = tgFlowsDesc;
    }

    public void setFlows(String flows) {
        this.flows = flows;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFlowsDesc() {
        return flowsDesc;
    }

    public void setFlowsDesc(String flowsDesc) {
        this.flowsDesc = flowsDesc;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTotalClass() {
        return totalClass;
    }

    public void setTotalClass(String totalClass) {
        this.totalClass = totalClass;
    }
}
