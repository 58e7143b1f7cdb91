/*
 * Sends a SaveSaleInfo SOAP request carrying a sale number, account, password and one <string>
 * element per params entry. It returns the texts of the children of the reply's
 * SaveSaleInfoResult. The constructor stores everything; run builds the envelope with getXmlInfo,
 * posts it while saving a copy to the request file, stores the raw reply in the response file, and
 * parses that file with JDOM. getRespXml is a separate helper that reads a whole stream into a
 * string in the same charset.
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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/** 调用WebService接口保存销售信息 */
public class SaveSaleInfo {
	String url;
	String[] params = new String[25];
	/**
	 * One charset name sets the XML declaration, the Content-type header and the bytes sent. An
	 * unknown name makes getBytes in run throw.
	 */
	String encode;
	String SaleNo;
	String Account;
	String Password;
	String ReqfilePath;
	String RespfilePath;

	public SaveSaleInfo(String url, String SaleNo, String Account,
			String Password, String[] params, String encode, String ReqfilePath,
			String RespfilePath) {
		this.url = url;
		this.encode = encode;
		this.SaleNo = SaleNo;
		this.Account = Account;
		this.Password = Password;
		this.ReqfilePath = ReqfilePath;
		this.RespfilePath = RespfilePath;
		// The array is kept by reference, so its contents at the time of run are what is sent.
		this.params = params;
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
		sb.append("<SaveSaleInfo xmlns='http://tempuri.org/'>");
		sb.append("\r\n");
		// SaleNo, Account and Password come from the fields, while the params argument fills
		// SaleInfo; run passes the params field.
		sb.append("<SaleNo>" + escapeXml(SaleNo) + "</SaleNo>");
		sb.append("\r\n");
		sb.append("<Account>" + escapeXml(Account) + "</Account>");
		sb.append("\r\n");
		sb.append("<Password>" + escapeXml(Password) + "</Password>");
		sb.append("\r\n");
		// Entries keep their order: {"A","B"} gives <string>A</string> then <string>B</string>,
		// and an empty array gives an empty SaleInfo.
		sb.append("<SaleInfo>");
		sb.append("\r\n");
		// A null params array throws here; run passes the exception on as an IOException.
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

	/** 转义XML特殊字符 */
	private static String escapeXml(String value) {
		String text = String.valueOf(value);
		// Replacing & first keeps the entities produced by later replacements intact, e.g. "a&b"
		// becomes &quot;a&amp;b&quot;. A null field is sent as the text null.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Reads the stream to its end into memory and decodes it with encode. The input is not closed
	 * here, so the caller keeps ownership of it.
	 */
	public String getRespXml(InputStream input) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int length = 0;
		byte[] buffer = new byte[1000];
		String returnLine = null;
		try {
			while ((length = input.read(buffer)) != -1) {
				baos.write(buffer, 0, length);
			}
			returnLine = new String(baos.toByteArray(), encode);
			baos.close();
		} catch (Exception e) {
			// A read or decode failure is only printed, so the method returns null instead of
			// throwing.
			e.printStackTrace();
		} finally {
			if (baos != null)
				baos.close();
		}
		return returnLine;
	}

	/**
	 * Returns the text of each child of SaveSaleInfoResult in document order. Unused slots stay
	 * null; a failure reaches the caller as an IOException.
	 */
	public String[] run() throws IOException {
		BufferedOutputStream postOut = null;
		FileOutputStream postFileStream = null;
		ByteArrayInputStream xmlStream = null;
		BufferedInputStream xmlInput = null;
		InputStream RespInputStream = null;
		FileOutputStream RespFileOutStream = null;
		// This holds at most ten results. An eleventh child throws inside the loop, and the catch
		// passes the exception on.
		String[] respStrArr = new String[10];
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
			String xmlInfo = getXmlInfo(params);
			postOut = new BufferedOutputStream(connection.getOutputStream());
			// The request file is truncated and rewritten on each run.
			postFileStream = new FileOutputStream(ReqfilePath);
			xmlStream = new ByteArrayInputStream(xmlInfo.getBytes(encode));
			xmlInput = new BufferedInputStream(xmlStream);
			byte[] buffer = new byte[1000];
			int length;
			while ((length = xmlInput.read(buffer, 0, 1000)) != -1) {
				postOut.write(buffer, 0, length);
				postFileStream.write(buffer, 0, length);
			}
			// The request body must be closed before getInputStream sends it and reads the reply.
			postOut.close();
			postFileStream.close();
			xmlStream.close();
			xmlInput.close();

			// An HTTP error status makes this throw. The catch wraps it, so no array is returned.
			RespInputStream = connection.getInputStream();
			RespFileOutStream = new FileOutputStream(RespfilePath);
			length = 0;
			while ((length = RespInputStream.read(buffer)) != -1) {
				RespFileOutStream.write(buffer, 0, length);
			}
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The reply is parsed from the saved file, whose unbuffered stream already holds every
			// byte. The charset comes from the file's own declaration.
			Document doc = builder.build(new File(RespfilePath));
			Namespace soap = Namespace.getNamespace("soap",
					"http://schemas.xmlsoap.org/soap/envelope/");
			Namespace ns = Namespace.getNamespace("ns", "http://tempuri.org/");
			
			Element rootEle = doc.getRootElement();
			// getChild returns null for a missing element, so a fault reply raises a
			// NullPointerException that the catch passes on.
			Element body = rootEle.getChild("Body", soap);
			Element SaveSaleInfoResponse = body.getChild("SaveSaleInfoResponse", ns);
			Element SaveSaleInfoResult = SaveSaleInfoResponse.getChild(
					"SaveSaleInfoResult", ns);
			List<Element> respArray = SaveSaleInfoResult.getChildren();
			Element RespString;
			int i = 0;
			// Only direct child elements are read, in document order, so slot i holds the i-th
			// result; for example, three children fill slots 0 to 2.
			for (Iterator<Element> iter = respArray.iterator(); iter.hasNext();) {
				RespString = iter.next();
				respStrArr[i++]=RespString.getText();
			}

			RespInputStream.close();
			RespFileOutStream.close();

		} catch (Exception e) {
			// Wraps every failure, IOException included, in a new IOException with the original as
			// its cause.
			throw new IOException(e);
		} finally {
			// Streams already closed in the try are closed again; the others are closed only if
			// they were opened.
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

		return respStrArr;
	}

}
