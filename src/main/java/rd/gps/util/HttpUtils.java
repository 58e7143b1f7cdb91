package rd.gps.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
	
	/**
	 * 以表单方式POST参数, 返回响应内容.
	 * <br/>
	 * timeout 连接和读取的超时秒数<br/>
	 * encode 发送编码和返回编码
	 */
	public String post(String url,Map<String,String> params,int timeout,String encode) throws Exception{
		//拼接表单参数
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String,String> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append("&");
			}
			body.append(URLEncoder.encode(entry.getKey(), encode)).append("=")
				.append(URLEncoder.encode(entry.getValue(), encode));
		}
		
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout * 1000);
		connection.setReadTimeout(timeout * 1000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=" + encode);
		
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes(encode));
		out.close();
		
		//按encode读取返回内容
		InputStream in = connection.getInputStream();
		String res = new String(in.readAllBytes(), encode);
		in.close();
		return res;
	}
}
