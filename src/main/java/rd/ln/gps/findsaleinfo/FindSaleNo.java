/*
 * Posts a SOAP GetGPSData request for the SIM id in params[0] to a web service over HTTP. It
 * returns the child elements of the reply's GetGPSDataResult as a map from element name to text.
 * The constructor only stores the endpoint, parameters, charset and two file paths. run builds the
 * envelope with getXmlInfo, sends it while copying the same bytes to the request file, saves the
 * raw reply to the response file, and parses that file with JDOM.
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

/** 调用WebService接口查询GPS数据 */
public class FindSaleNo {
    String url;
    /**
     * The constructor replaces this 25-slot default with the caller's array. getXmlInfo reads only
     * index 0, so an empty array fails there and run reports it as an IOException.
     */
    String[] params = new String[25];
    /**
     * The same charset name goes into the XML declaration, the Content-type header and getBytes,
     * so the declared and actual encoding match. An unknown name makes getBytes throw, which run
     * wraps in an IOException.
     */
    String encode;
    String ReqfilePath;
    String RespfilePath;

    public FindSaleNo(String url, String[] params, String encode, String ReqfilePath,
                      String RespfilePath) {
        this.url = url;
        this.encode = encode;
        this.params = params;
        this.ReqfilePath = ReqfilePath;
        this.RespfilePath = RespfilePath;
    }

    /**
     * 构造请求的SOAP XML
     */
    public String getXmlInfo(String[] params) {

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='" + encode + "'?>");
        sb.append("\r\n");
        sb
                .append("<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>");
        sb.append("\r\n");
        sb.append("<soap:Body>");
        sb.append("\r\n");
        // The default namespace on GetGPSData is the URI that run later uses to find
        // GetGPSDataResponse in the reply.
        sb.append("<GetGPSData xmlns='http://tempuri.org/'>");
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
        // The & is replaced first so the entities added by the later replacements are not escaped
        // again, e.g. a<b&c becomes a&lt;b&amp;c. A null value is sent as the text null.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Any failure inside the try reaches the caller as an IOException, so an empty map is only
     * ever a valid empty result.
     */
    public Map<String, String> run() throws IOException {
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
            // Output must be enabled before getOutputStream is called, otherwise the connection
            // refuses to carry a request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            connection.setRequestProperty("Content-type", "text/xml;charset="
                    + encode);
            connection.setRequestMethod("POST");
            String xmlInfo = getXmlInfo(params);
            postOut = new BufferedOutputStream(connection.getOutputStream());
            postFileStream = new FileOutputStream(ReqfilePath);
            xmlStream = new ByteArrayInputStream(xmlInfo.getBytes(encode));
            xmlInput = new BufferedInputStream(xmlStream);
            byte[] buffer = new byte[1000];
            int length;
            // Each chunk of up to 1000 bytes goes both to the server and to the request file, so
            // the file matches the sent bytes exactly.
            while ((length = xmlInput.read(buffer, 0, 1000)) != -1) {
                postOut.write(buffer, 0, length);
                postFileStream.write(buffer, 0, length);
            }
            // Closing the request stream ends the body before getInputStream asks for the reply.
            // The finally block closes these streams again.
            postOut.close();
            postFileStream.close();
            xmlStream.close();
            xmlInput.close();

            // HttpURLConnection throws an IOException here for an HTTP error status, so such a
            // reply never reaches the parser.
            RespInputStream = connection.getInputStream();
            RespFileOutStream = new FileOutputStream(RespfilePath);
            length = 0;
            while ((length = RespInputStream.read(buffer)) != -1) {
                RespFileOutStream.write(buffer, 0, length);
            }
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // FileOutputStream does not buffer, so the response file already holds every byte
            // read, even though its stream is closed only later. The parser takes the charset from
            // the file's own declaration, not from encode.
            Document doc = builder.build(new File(RespfilePath));
            Namespace soap = Namespace.getNamespace("soap",
                    "http://schemas.xmlsoap.org/soap/envelope/");
            // JDOM matches elements by namespace URI, so the prefix chosen here need not match the
            // one in the reply.
            Namespace ns = Namespace.getNamespace("ns", "http://tempuri.org/");
            Element rootEle = doc.getRootElement();
            // getChild returns null when an element is absent, so a SOAP fault or unexpected reply
            // ends in a NullPointerException that the catch below passes on.
            Element body = rootEle.getChild("Body", soap);
            Element GetGPSDataResponse = body.getChild("GetGPSDataResponse", ns);
            Element GetGPSDataResult = GetGPSDataResponse.getChild(
                    "GetGPSDataResult", ns);
            List<Element> respArray = GetGPSDataResult.getChildren();
            Element RespString;
            for (Iterator<Element> iter = respArray.iterator(); iter.hasNext();) {
                RespString = iter.next();
                // Keys are local names, so when two children share a name only the last text
                // stays; for example, two <item> children leave one entry.
                mp.put(RespString.getName(), RespString.getText());
            }

            RespInputStream.close();
            RespFileOutStream.close();

        } catch (Exception e) {
            throw new IOException(e);
        } finally {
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

}
