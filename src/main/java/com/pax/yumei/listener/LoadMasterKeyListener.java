package com.pax.yumei.listener;

public interface LoadMasterKeyListener {

    public void onSucc();

    public void onError(int errCode, String errDesc);
}
