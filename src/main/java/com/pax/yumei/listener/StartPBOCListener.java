package com.pax.yumei.listener;

import com.pax.yumei.mis.StartPBOCResult;

public interface StartPBOCListener {

    public void onSucc(StartPBOCResult result);

    public void onError(int errCode, String errDesc);
}
