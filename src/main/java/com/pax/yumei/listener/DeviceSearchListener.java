package com.pax.yumei.listener;

public interface DeviceSearchListener {

    public void onDiscoveredOneDevice(String name, String address);

    public void onFinished();
}
