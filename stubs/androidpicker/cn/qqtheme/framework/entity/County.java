// Stand-in for AndroidPicker (cn.qqtheme.framework.entity.County): a county or city district.
package cn.qqtheme.framework.entity;

public class County extends Area {

    public County(String areaId, String areaName) {
        super(areaId, areaName);
    }
}
