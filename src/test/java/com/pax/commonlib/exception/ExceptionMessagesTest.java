package com.pax.commonlib.exception;

import static org.junit.Assert.assertEquals;

import com.pax.commonlib.comm.CommException;
import com.pax.commonlib.init.CommonLibInit;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExceptionMessagesTest {

    @Test
    public void anXmlTableChangesTheMessage() {
        String xml = "<errors><err code=\"-20006\" message=\"POST refused\"/></errors>";
        CommonLibInit.init(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("POST refused(-0x20006)",
                new CommException(CommException.COMM_ERR_HTTP_POST).getMessage());
    }

    @Test
    public void aMapChangesTheMessageAndAnUnknownCodeStillHasOne() {
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        map.put(CommException.COMM_ERR_CANCEL, "cancelled");
        ExceptionCodeParser.getInstance().setExceptionCodeToMsgMapping(map);
        assertEquals("cancelled(-0x20007)",
                new CommException(CommException.COMM_ERR_CANCEL).getMessage());
        assertEquals("Undefined Error Code:(-999)(-0x3e7)", new CommException(-999).getMessage());
    }
}
