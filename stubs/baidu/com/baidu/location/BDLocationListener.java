// Stand-in for Baidu location SDK (com.baidu.location.BDLocationListener): receives position fixes.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
