package com.pax.yumei.listener;

import com.pax.yumei.mis.Enum.CardType;

public interface CheckCardListener {

    public void onSucc(CardType cardType);

    public void onError(int errCode, String errDesc);
}
