/*
 * Mutable holder of a city's name and pinyin. CitySearchAdapter shows the name and stores it as
 * the current city.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * A row of the city table in cities.db.
 */
public class CityBean {
    private String name;
    private String pinyin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
}
