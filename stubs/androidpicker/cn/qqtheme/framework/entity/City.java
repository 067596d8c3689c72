// Stand-in for AndroidPicker (cn.qqtheme.framework.entity.City): a city.
package cn.qqtheme.framework.entity;

public class City extends Area {

    public City(String areaId, String areaName) {
        super(areaId, areaName);
    }
}
