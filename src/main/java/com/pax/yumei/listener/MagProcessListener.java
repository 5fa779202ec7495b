package com.pax.yumei.listener;

import com.pax.yumei.mis.MagProcessResult;

public interface MagProcessListener {

    public void onSucc(MagProcessResult result);

    public void onError(int errCode, String errDesc);
}
