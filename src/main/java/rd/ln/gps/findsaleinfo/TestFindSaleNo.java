/*
 * Runs the same GetGPSData SOAP exchange as an all-static class. run posts the envelope built by
 * getXmlInfo for params[0], saves request and reply to the two fixed files, and maps each child of
 * GetGPSDataResult from name to text. The configuration lives in static fields, so the
 * constructor's assignments change url, encode and both paths for every later call of the static
 * methods. main sends one sample SIM id and discards the map.
 */
package rd.ln.gps.findsaleinfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/** 调用WebService接口查询GPS数据的测试 */
public class TestFindSaleNo {
    static String url = "http://gps.example/webservice/service.asmx?op=GetGPSData";
    static String[] params = new String[25];
    /**
     * gb2312 is used for the XML declaration, the Content-type charset and the bytes written, so
     * all three agree.
     */
    static String encode = "gb2312";
    /**
     * Both paths point into a fixed folder. If that folder is missing, FileOutputStream throws and
     * run reports an IOException.
     */
    static String ReqfilePath = "C:/Users/user/Desktop/NcReq.xml";
    static String RespfilePath = "C:/Users/user/Desktop/NcResp.xml";

    /**
     * Assigns static fields, so building any instance reconfigures every other instance and the
     * static run.
     */
    public TestFindSaleNo(String url, String SaleNo, String Account,
                          String Password, Map<String, String> mp, String encode, String ReqfilePath,
                          String RespfilePath) {
        TestFindSaleNo.url = url;
        TestFindSaleNo.encode = encode;
        TestFindSaleNo.ReqfilePath = ReqfilePath;
        TestFindSaleNo.RespfilePath = RespfilePath;
    }

    /**
     * 构造请求的SOAP XML
     */
    public static String getXmlInfo(String[] params) {

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='" + encode + "'?>");
        sb.append("\r\n");
        sb
                .append("<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>");
        sb.append("\r\n");
        sb.append("<soap:Body>");
        sb.append("\r\n");
        sb.append("<GetGPSData xmlns='http://tempuri.org/'>");
        // Only the first element is sent. main passes a one-element array; an empty array fails
        // here, inside run's try.
        sb.append("<simID>" + escapeXml(params[0]) + "</simID>");
        sb.append("\r\n");
        sb.append("</GetGPSData>");
        sb.append("\r\n");
        sb.append("</soap:Body>");
        sb.append("\r\n");
        sb.append("</soap:Envelope>");
        return sb.toString();
    }

    /** 转义XML特殊字符 */
    private static String escapeXml(String value) {
        String text = String.valueOf(value);
        // The & goes first so the & in the entities added later is not doubled, e.g. x&y>z becomes
        // x&amp;y&gt;z. A null value becomes the text null.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Exceptions inside the try reach the caller as an IOException, so a failed call gives no
     * empty or partial map.
     */
    public static Map<String, String> run(String[] params) throws IOException {
        BufferedOutputStream postOut = null;
        FileOutputStream postFileStream = null;
        ByteArrayInputStream xmlStream = null;
        BufferedInputStream xmlInput = null;
        InputStream RespInputStream = null;
        FileOutputStream RespFileOutStream = null;
        Map<String, String> mp = new HashMap<String, String>();

        try {
            URL realURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) realURL
                    .openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            connection.setRequestProperty("Content-type", "text/xml;charset="
                    + encode);
            connection.setRequestMethod("POST");
            // The SIM id comes from the params argument, while url, encode and both paths are read
            // from the static fields at call time.
            String xmlInfo = getXmlInfo(params);
            postOut = new BufferedOutputStream(connection.getOutputStream());
            postFileStream = new FileOutputStream(ReqfilePath);
            xmlStream = new ByteArrayInputStream(xmlInfo.getBytes(encode));
            xmlInput = new BufferedInputStream(xmlStream);
            byte[] buffer = new byte[1000];
            int length;
            while ((length = xmlInput.read(buffer, 0, 1000)) != -1) {
                postOut.write(buffer, 0, length);
                postFileStream.write(buffer, 0, length);
            }
            // The request body has to be closed before getInputStream reads the reply.
            postOut.close();
            postFileStream.close();
            xmlStream.close();
            xmlInput.close();

            // An HTTP error status makes this throw, and the catch wraps it in an IOException.
            RespInputStream = connection.getInputStream();
            RespFileOutStream = new FileOutputStream(RespfilePath);
            length = 0;
            while ((length = RespInputStream.read(buffer)) != -1) {
                RespFileOutStream.write(buffer, 0, length);
            }
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The reply is parsed from the saved file, whose unbuffered stream is already
            // complete. External entities were turned off just above, so the parser does not fetch
            // them.
            Document doc = builder.build(new File(RespfilePath));
            Namespace soap = Namespace.getNamespace("soap",
                    "http://schemas.xmlsoap.org/soap/envelope/");
            Namespace ns = Namespace.getNamespace("ns", "http://tempuri.org/");

            Element rootEle = doc.getRootElement();
            // getChild returns null for a missing Body, response or result element. The next call
            // on it raises a NullPointerException, which the catch turns into an IOException.
            Element body = rootEle.getChild("Body", soap);
            Element GetGPSDataResponse = body.getChild("GetGPSDataResponse", ns);
            Element GetGPSDataResult = GetGPSDataResponse.getChild(
                    "GetGPSDataResult", ns);
            List<Element> respArray = GetGPSDataResult.getChildren();
            Element RespString;
            int i = 0;
            for (Iterator<Element> iter = respArray.iterator(); iter.hasNext();) {
                RespString = iter.next();
                // The map is a HashMap keyed by local name, so a repeated child name keeps only
                // its last text, and the map's iteration order is not document order.
                mp.put(RespString.getName(), RespString.getText());
            }

            RespInputStream.close();
            RespFileOutStream.close();

        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // Streams already closed inside the try are closed again here; the rest are closed
            // only if they were opened before a failure.
            if (postOut != null)
                postOut.close();
            if (postFileStream != null)
                postFileStream.close();
            if (xmlStream != null)
                xmlStream.close();
            if (xmlInput != null)
                xmlInput.close();
            if (RespInputStream != null)
                RespInputStream.close();
            if (RespFileOutStream != null)
                RespFileOutStream.close();
        }
        return mp;
    }

    /**
     * 主函数
     */
    public static void main(String[] args) throws Exception {
        // Builds a one-element array, since getXmlInfo reads only index 0.
        String[] params = new String[1];
        params[0] = "13800000000";
        // The returned map is dropped, and any failure leaves main as an IOException.
        run(params);
    }

}
