package com.pax.yumei.listener;

public interface ConnectListener {

    public void onSucc();

    public void onError(int errCode, String errDesc);
}
