/*
 * Logs in by posting userName and password to url, then returns the tokenkey field of the JSON
 * reply when its nested result object has success "true"; otherwise the raw response text is
 * thrown as the exception message.
 */
package rd.gps.tokenkey;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import rd.gps.util.HttpUtils;

public class GetTokenKey {
	//访问地址
	String url;
	//用户名
	String userName;
	//密码
	String password;
	//编码
	String encode;
	
	public GetTokenKey(String url,String userName,String password,String encode) {
		this.url =  url;
		this.userName =  userName;
		this.password =  password;
		this.encode =  encode;

	}

	@SuppressWarnings("deprecation")
	public String run() throws Exception {
		Map<String,String> params = new HashMap<>();
		params.put("userName", userName);
		params.put("password", password);
		
		String res = new HttpUtils().post(url, params, 30, encode);
		
		JSONObject jsStr = JSONObject.fromObject(res);    
		String resStatus = jsStr.getString("result");
		// result is itself JSON text, so it is parsed again before success can be read.
		JSONObject jsResult = JSONObject.fromObject(resStatus);  

		System.out.println(res);
		
		String tokenKey = null;
		// Comparing against the literal "true" means any other success value, such as "false",
		// takes the throw branch.
		if("true".equals(jsResult.getString("success"))){
		    tokenKey = jsStr.getString("tokenkey");
		    if (tokenKey == null) {
		    	throw new Exception(res);
			}
		    return tokenKey;
		}else{
			throw new Exception(res);
		}

		
	}

}
