/*
 * Sends a SOAP DownLoadSaleInfo request holding the sale number, account and password to url, and
 * returns the text of DownLoadSaleInfoResult from the reply. run builds the envelope with
 * getXmlInfo, streams it to the connection while copying the same bytes to ReqfilePath, then
 * copies the response body to RespfilePath and parses that file with JDOM. encode serves as the
 * XML declaration, the Content-type charset and the charset for the request bytes, so all three
 * agree. Any failure is printed and run returns null.
 */
package rd.ln.gps.downloadsaleinfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class DownLoadSaleInfo {
	
	//服务地址
	String url;
	//参数值
	@SuppressWarnings("unused")
	String[] params = new String[25];
	//编码
	String encode;
	String SaleNo;
	String Account;
	String Password;

	//请求日志输出路径
	String ReqfilePath;
	//响应日志输出路径
	String RespfilePath;
	
	public DownLoadSaleInfo(String url, String SaleNo,String Account,String Password,String[] params, String encode,String ReqfilePath,String RespfilePath) {
		this.url = url;
		this.encode=encode;
		this.SaleNo=SaleNo;
		this.Account=Account;
		this.Password=Password;
		this.ReqfilePath=ReqfilePath;
		this.RespfilePath=RespfilePath;
		this.params = params;
	}	
	
	//转义xml特殊字符
	private static String escapeXml(String value){
		// A null value stays null, and concatenation in getXmlInfo then writes the text null
		// inside the element. Example: a&<b becomes a&amp;&lt;b.
		if (value == null) {
			return null;
		}
		// "&" is replaced first. Replacing it later would also rewrite the entities made here,
		// turning "&lt;" into "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	@SuppressWarnings("unused")
	public String getXmlInfo(String[] params){
		StringBuilder sb = new StringBuilder();
		// The declared encoding must match the charset getBytes uses in run, or the server would
		// read the bytes under a different charset than declared.
		sb.append("<?xml version='1.0' encoding='" + encode + "'?>");
		sb.append("\r\n");
		sb.append("<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>");
		sb.append("\r\n");
		sb.append("<soap:Body>");
		sb.append("\r\n");
		sb.append("<DownLoadSaleInfo xmlns='http://tempuri.org/'>");
		sb.append("\r\n");
		sb.append("<SaleNo>"+escapeXml(SaleNo)+"</SaleNo>");
		sb.append("\r\n");
		sb.append("<Account>"+escapeXml(Account)+"</Account>");
		sb.append("\r\n");
		sb.append("<Password>"+escapeXml(Password)+"</Password>");
		sb.append("\r\n");
		sb.append("</DownLoadSaleInfo>");
		sb.append("\r\n");
		sb.append("</soap:Body>");
		sb.append("\r\n");
		sb.append("</soap:Envelope>");
		return sb.toString();
	}
	
	@SuppressWarnings("deprecation")
	public String run() throws Exception {
		
		//声明输出流
		BufferedOutputStream postOut = null;
		//声明访问请求输出流
		FileOutputStream postFileStream = null;
		
		//声明xml字符串输入流
		ByteArrayInputStream xmlStream = null;
		//字节流缓冲区定义
		BufferedInputStream xmlInput = null;
		//请求返回内容输入流
		InputStream RespInputStream = null;
		//响应日志输出流
		FileOutputStream RespFileOutStream = null;
		
		String DownLoadSaleInfoResult = null;
		// Every failure in the try, including a missing Body or result element (getChild returns
		// null, so the next call throws), is caught and printed, leaving DownLoadSaleInfoResult
		// null.
		try{
			//实例化url
			URL realURL = new URL(url);
			//连接服务
			HttpURLConnection connection = (HttpURLConnection) realURL.openConnection();
			//设定允许输出至服务器
			connection.setDoOutput(true);
			//设定请求头
			connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			//设定请求类型和编码
			connection.setRequestProperty("Content-type", "text/xml;charset=" + encode);
			//设定请求方式
			connection.setRequestMethod("POST");
			
			//调用拼接xml方法
			String xmlInfo = this.getXmlInfo(params);
			//实例化缓冲区达到暂存数据，提高效率
			postOut = new BufferedOutputStream(connection.getOutputStream());
			//实例化请求日志输出流
			postFileStream = new FileOutputStream(ReqfilePath);
			//实例化xml字符
			xmlStream = new ByteArrayInputStream(xmlInfo.getBytes(encode));
			//实例化缓冲区
			xmlInput = new BufferedInputStream(xmlStream);
			//设定读写缓存
			byte[] buffer = new byte[1000];
			//定义标识
			int length;
			//循环读取缓存，如果不为-1表示仍在读取
			while ((length = xmlInput.read(buffer, 0, 1000)) != -1) {
				//将数据分别写入输出流
				postOut.write(buffer, 0, length);
				//写入日志输出流
				postFileStream.write(buffer, 0, length);
			}
			//关闭流
			postOut.close();
			// The request body is fully written and its stream closed before the response is
			// requested, since getInputStream completes the request.
			postFileStream.close();
			xmlStream.close();
			xmlInput.close();
			//获取返回值
			RespInputStream = connection.getInputStream();
			//实例化输出流
			RespFileOutStream = new FileOutputStream(RespfilePath);
			//将响应内容写入响应日志文件
			length = 0;
			// The 1000-byte buffer is reused and each read writes only the length bytes it
			// received; FileOutputStream is unbuffered, so the file holds the whole reply when it
			// is parsed while the stream is still open.
			while ((length = RespInputStream.read(buffer)) != -1) {
				//如果length不为-1则仍在读取，将数据写入输出流
				RespFileOutStream.write(buffer, 0, length);
			}
			//写入文件后，从该文件中读取出结果
			// 实例化saxbuilder
			SAXBuilder builder = new SAXBuilder();
			// 禁止解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// With both external entity features off, entity declarations in the saved reply do
			// not pull in outside content while parsing.
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// 解析文档
			Document doc = builder.build(new File(RespfilePath));
			// 获取根元素namespace
			Namespace soap = Namespace.getNamespace("soap",
					"http://schemas.xmlsoap.org/soap/envelope/");
			// 获取子元素namespace
			Namespace ns = Namespace.getNamespace("ns", "http://tempuri.org/");

			// 获取根元素
			Element rootEle = doc.getRootElement();
			// Elements are matched by namespace URI, not by the prefixes given to Namespace, along
			// Envelope, Body, DownLoadSaleInfoResponse, DownLoadSaleInfoResult.
			Element body = rootEle.getChild("Body", soap);
			Element DownLoadSaleInfoResponse = body.getChild("DownLoadSaleInfoResponse", ns);
			Element DownLoadSaleInfoResultEle = DownLoadSaleInfoResponse
					.getChild("DownLoadSaleInfoResult", ns);
			DownLoadSaleInfoResult = DownLoadSaleInfoResultEle.getText();
			
			//关闭流
			RespInputStream.close();
			RespFileOutStream.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			// Closes whichever streams were opened, including ones already closed on the normal
			// path; if a close throws here, run throws instead of returning.
			if (postOut != null) {
				postOut.close();
			}
			if (postFileStream != null) {
				postFileStream.close();
			}
			if (xmlStream != null) {
				xmlStream.close();
			}
			if (xmlInput != null) {
				xmlInput.close();
			}
			if (RespInputStream != null) {
				RespInputStream.close();
			}
			if (RespFileOutStream != null) {
				RespFileOutStream.close();
			}
		}
		// Null when the request or parsing failed; otherwise the result element's text, which may
		// be empty.
		return DownLoadSaleInfoResult;
		
		
	}

}
