/*
 * Keeps a process-wide map from integer error codes to message text, which CommonException uses to
 * build its messages. The singleton's constructor fills in defaults for the CommException codes.
 * init then parses an XML list, either from a given stream or from the app assets, and adds its
 * entries; setExceptionCodeToMsgMapping adds entries from a map. A later entry replaces an earlier
 * one for the same code, and code2String falls back to a fixed text for unknown codes.
 */
package com.pax.commonlib.exception;

import android.content.Context;

import com.pax.commonlib.comm.CommException;
import com.pax.commonlib.log.AppDebug;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 异常码解析器
 */
public class ExceptionCodeParser {
    /**
     * Static, so every caller shares one table for the life of the process.
     */
    private static HashMap<Integer, String> errCodes = new HashMap<Integer, String>();

    /**
     * Kept so that parse can open the asset file when no stream is given; both init methods set
     * it.
     */
    private static Context context;

    private static ExceptionCodeParser instance;

    private static final String xmlFileName = "exceptioncode_list.xml"; //$NON-NLS-1$

    private void initDefaultMapping() {
        errCodes.put(CommException.COMM_ERR_CONNECT, "通讯错误-连接失败");
        errCodes.put(CommException.COMM_ERR_SEND, "通讯错误-发送失败");
        errCodes.put(CommException.COMM_ERR_RECV, "通讯错误-接收失败");
        errCodes.put(CommException.COMM_ERR_DISCONNECT, "通讯错误-拆链失败");
        errCodes.put(CommException.COMM_ERR_HTTP_GET, "通讯错误-HTTP GET失败");
        errCodes.put(CommException.COMM_ERR_HTTP_POST, "通讯错误-HTTP POST失败");
        errCodes.put(CommException.COMM_ERR_CANCEL, "通讯错误-取消操作");
    }

    private ExceptionCodeParser() {
        // Defaults go in first, so entries loaded later override them.
        initDefaultMapping();
    }

    public static synchronized ExceptionCodeParser getInstance() {
        if (instance == null) {
            instance = new ExceptionCodeParser();
        }
        return instance;
    }

    /**
     * 初始化 parser
     * 
     * @param context
     *            Context
     */
    public void init(Context context) {
        ExceptionCodeParser.context = context;
        // The parse result is ignored; if the asset is missing or invalid, the defaults remain,
        // along with any entries added before the failure.
        parse(null);
    }

    /**
     * 初始化 parser
     * 
     * @param context
     *            Context
     * @param exceptionCodeToMsgStream
     *            错误码表的数据流
     */
    public void init(Context context, InputStream exceptionCodeToMsgStream) {
        ExceptionCodeParser.context = context;
        parse(exceptionCodeToMsgStream);
    }
    
    /**
     * 从Map中导入错误映射表
     * 
     * @param map
     *            错误映射表，key:错误码，value:错误码对应字符串
     *            
     */
    public void setExceptionCodeToMsgMapping(HashMap<Integer,String> map) {
        if(map != null) {
            // Each entry overwrites any existing message for the same code; a null map is ignored.
            for(Iterator<Map.Entry<Integer,String>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Integer,String> entry = iterator.next();
                errCodes.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 错误码转字符串
     *
     * @param code
     *            错误码
     * @return 错误码对应字符串
     */
    public String code2String(int code) {
        String ret = errCodes.get(code);
        if (ret == null) {
            // Example: an unmapped code 7 gives Undefined Error Code:(7).
            ret = "Undefined Error Code:(" + code + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return ret;
    }

    private static boolean parse(InputStream exceptionCodeToMsgStream) {
        DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
        // 禁止解析外部实体
        try {
            docFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // 解析器不支持该特性
        }
        DocumentBuilder docBuilder;
        Document doc;
        InputStream is = exceptionCodeToMsgStream;
        // With no stream given, the file is read from the app assets, which needs a Context set by
        // init. Failing to open it returns false before the try, so the finally block below does
        // not run.
        if (is == null) {
            try {
                is = context.getAssets().open(xmlFileName);
            } catch (Exception e) {
                AppDebug.w("ExceptionCodeParser","open exceptioncode_list.xml failed!");
                return false;
            }
        }

        try {
            docBuilder = docFact.newDocumentBuilder();
            doc = docBuilder.parse(is);
            Element root = doc.getDocumentElement();
            // 每个 err 节点：code 为十六进制错误码，message 为对应字符串
            NodeList nodes = root.getElementsByTagName("err");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                String code = element.getAttribute("code");
                // Example: 1A gives 26. A code that cannot be parsed throws, which ends the loop
                // with false, but the entries already added stay in the map.
                Integer iCode = Integer.parseInt(code, 16);
                String message = element.getAttribute("message");
                errCodes.put(iCode, message);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Only the asset opened here is closed; a stream passed in stays the caller's.
            if (is != exceptionCodeToMsgStream) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
