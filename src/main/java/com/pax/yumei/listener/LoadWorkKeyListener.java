package com.pax.yumei.listener;

import com.pax.yumei.mis.Enum.KeyType;

public interface LoadWorkKeyListener {

    public void onSucc(KeyType keyType);

    public void onError(int errCode, String errDesc);
}
