package com.pax.yumei.listener;

import com.pax.yumei.mis.OnlineDataProcessResult;

public interface PBOCOnlineDataProcessListener {

    public void onSucc(OnlineDataProcessResult result);

    public void onError(int errCode, String errDesc);
}
