/*
 * Builds a SOAP request for a sale record, posts it over HTTP and reads back the result list. main
 * fills a 25-entry field array and calls run. run turns the array into XML with getXmlInfo,
 * streams those bytes to both the connection and the request file, saves the raw response to the
 * response file, then parses that file with JDOM. All methods share the static fields for
 * endpoint, charset, sale number, credentials and file paths, so those must be set, directly or
 * through the constructor, before run.
 */
package rd.ln.gps.savesaleinfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class TestSaveSaleInfo {

	static String url = "http://203.0.113.10:8098/GPSInterface.asmx?op=SaveSaleInfo";
	static String[] params = new String[25];
	/**
	 * Charset used for the XML declaration, for turning the request into bytes and for decoding
	 * responses; these agree only because all of them read this one field.
	 */
	static String encode = "gb2312";
	static String SaleNo = "";

	static String Account = "ACCOUNT_PLACEHOLDER";
	static String Password = "PASSWORD_PLACEHOLDER";
	static String ReqfilePath = "C:/Users/user/Desktop/req.xml";
	static String RespfilePath = "C:/Users/user/Desktop/resp.xml";

	/**
	 * Assigns the shared static fields rather than per-instance state, so constructing one object
	 * changes what every later static call sends and where it writes.
	 */
	public TestSaveSaleInfo(String url, String SaleNo, String Account, String Password, Map<String, String> mp,
			String encode, String ReqfilePath, String RespfilePath) {
		this.url = url;
		this.encode = encode;
		this.SaleNo = SaleNo;
		this.Account = Account;
		this.Password = Password;
		this.ReqfilePath = ReqfilePath;
		this.RespfilePath = RespfilePath;
	}

	// Escapes XML special characters; null becomes "null" as with plain concatenation
	private static String escapeXml(String value) {
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	/**
	 * Emits the envelope line by line with CRLF separators. SaleNo, Account and Password come from
	 * the static fields, and each params entry becomes one string element inside SaleInfo in array
	 * order; for example, a value "A&B" is written as A&amp;B.
	 */
	public static String getXmlInfo(String[] params) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0' encoding='" + encode + "'?>");
		sb.append("\r\n");
		sb.append(
				"<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>");
		sb.append("\r\n");
		sb.append("<soap:Body>");
		sb.append("\r\n");
		sb.append("<SaveSaleInfo xmlns='http://tempuri.org/'>");
		sb.append("\r\n");
		sb.append("<SaleNo>" + escapeXml(SaleNo) + "</SaleNo>");
		sb.append("\r\n");
		sb.append("<Account>" + escapeXml(Account) + "</Account>");
		sb.append("\r\n");
		sb.append("<Password>" + escapeXml(Password) + "</Password>");
		sb.append("\r\n");
		sb.append("<SaleInfo>");
		sb.append("\r\n");
		for (int i = 0; i < params.length; i++) {
			sb.append("<string>" + escapeXml(params[i]) + "</string>");
			sb.append("\r\n");
		}
		sb.append("</SaleInfo>");
		sb.append("\r\n");
		sb.append("</SaveSaleInfo>");
		sb.append("\r\n");
		sb.append("</soap:Body>");
		sb.append("\r\n");
		sb.append("</soap:Envelope>");
		return sb.toString();
	}

	/**
	 * Buffers the whole stream in memory in 1000-byte reads, then decodes it with the shared
	 * charset; if reading or decoding fails, the trace is printed and null is returned.
	 */
	public static String getRespXml(InputStream input) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = null;
		int length = 0;
		String returnLine = null;
		try {
			buffer = new byte[1000];
			while ((length = input.read(buffer)) != -1) {
				baos.write(buffer, 0, length);
			}
			returnLine = new String(baos.toByteArray(), encode);
			baos.close();
			return returnLine;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
		return returnLine;
	}

	@SuppressWarnings("unused")
	public static void run(String[] params) throws IOException {

		BufferedOutputStream postOut = null;
		FileOutputStream postFileStream = null;
		ByteArrayInputStream xmlStream = null;
		BufferedInputStream xmlInput = null;
		InputStream RespInputStream = null;
		FileOutputStream RespFileOutStream = null;
		String[] respStrArr = new String[10];

		try {
			URL realURL = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) realURL.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			// The declared charset must match the bytes produced below from the same field, or
			// non-ASCII values such as the Chinese sample data would be read with the wrong
			// encoding.
			connection.setRequestProperty("Content-type", "text/xml;charset=" + encode);
			connection.setRequestMethod("POST");

			String xmlInfo = getXmlInfo(params);
			int length = 0;
			postOut = new BufferedOutputStream(connection.getOutputStream());
			postFileStream = new FileOutputStream(ReqfilePath);
			xmlStream = new ByteArrayInputStream(xmlInfo.getBytes(encode));
			xmlInput = new BufferedInputStream(xmlStream);

			byte[] buffer = new byte[1000];
			// Each chunk goes to both the connection and the request file, so the saved file holds
			// exactly the bytes that were posted.
			while ((length = xmlInput.read(buffer, 0, 1000)) != -1) {
				postOut.write(buffer, 0, length);
				postFileStream.write(buffer, 0, length);
			}
			// The request body is closed before the response stream is requested, so the full
			// request has been written before the reply is read.
			postOut.close();
			postFileStream.close();
			xmlStream.close();
			xmlInput.close();

			RespInputStream = connection.getInputStream();
			RespFileOutStream = new FileOutputStream(RespfilePath);
			length = 0;
			// The response is copied to disk first and only parsed afterwards, from that file
			// rather than from the stream.
			while ((length = RespInputStream.read(buffer)) != -1) {
				RespFileOutStream.write(buffer, 0, length);
			}

			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities from the server response
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new File(RespfilePath));
			Namespace soap = Namespace.getNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
			Namespace ns = Namespace.getNamespace("ns", "http://tempuri.org/");
			Element rootEle = doc.getRootElement();
			// Walks Envelope, Body, SaveSaleInfoResponse and SaveSaleInfoResult. If any element is
			// absent, getChild returns null and the next call throws, which reaches the caller as
			// an IOException.
			Element body = rootEle.getChild("Body", soap);
			Element SaveSaleInfoResponse = body.getChild("SaveSaleInfoResponse", ns);
			Element SaveSaleInfoResult = SaveSaleInfoResponse.getChild("SaveSaleInfoResult", ns);
			List<Element> respArray = SaveSaleInfoResult.getChildren();
			// Result texts are stored in child order into the ten-slot array; an eleventh child
			// throws ArrayIndexOutOfBoundsException, which also ends as an IOException.
			int i = 0;
			for (Iterator<Element> iter = respArray.iterator(); iter.hasNext();) {
				Element RespString = iter.next();
				respStrArr[i++] = RespString.getText();
			}
			RespInputStream.close();
			RespFileOutStream.close();

		} catch (Exception e) {
			// Any failure, including URL, connection, parsing and navigation errors, reaches the
			// caller wrapped in an IOException with the original as its cause.
			throw new IOException(e);
		} finally {
			// Closes whatever was opened when an earlier step threw before the in-line closes ran.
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
			if (RespFileOutStream != null) {
				RespFileOutStream.close();
			}

		}
	}

	public static void main(String[] args) throws Exception {

		// Twenty-five values whose position alone identifies the field, since getXmlInfo sends
		// them unlabelled in this order.
		String[] arg1 = new String[25];
		// 个人或公司
		arg1[0] = "个人";
		// 名称和联系人
		arg1[1] = "张三";
		// 证件类型
		arg1[2] = "身份证";
		// 证件号码
		arg1[3] = "123456";
		// 省
		arg1[4] = "上海市";
		// 市
		arg1[5] = "上海市";
		// 详细地址
		arg1[6] = "上海虹口区";
		// 固定电话
		arg1[7] = "13800000000";
		// 手机号码
		arg1[8] = "13800000000";
		// 电子邮箱
		arg1[9] = "user@example.com";
		// 联系人
		arg1[10] = "李四";
		// 联系人固定电话
		arg1[11] = "13800000000";
		// 联系人手机号码
		arg1[12] = "13800000000";
		// 合同号
		arg1[13] = "LN-YD-壹年";
		// 车辆销售日期
		arg1[14] = "2016-08-02";
		// 车型品牌
		arg1[15] = "宝马";
		// 车辆型号
		arg1[16] = "宝马X1";
		// 车身颜色
		arg1[17] = "白色";
		// 车辆标价
		arg1[18] = "400000";
		// 发动机号
		arg1[19] = "engine123";
		// 车架号
		arg1[20] = "JNKDJ05E4EM476611";
		// 车牌号
		arg1[21] = "沪456";
		// 付款方式
		arg1[22] = "全款车";
		// 购车日期
		arg1[23] = "2016-08-01";
		// 销售人员姓名
		arg1[24] = "王五";

		// Uses the static endpoint, credentials and file paths as initialised, because no instance
		// is constructed here.
		run(arg1);

	}
}
