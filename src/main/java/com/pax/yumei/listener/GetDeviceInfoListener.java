package com.pax.yumei.listener;

import com.pax.yumei.mis.MposDeviceInfo;

public interface GetDeviceInfoListener {

    public void onSucc(MposDeviceInfo deviceInfo);

    public void onError(int errCode, String errDesc);
}
