/*
 * Posts mp to url through HttpUtils with the given encoding and returns the url field of the JSON
 * reply when its nested result object has success "true"; any other reply is thrown as an
 * Exception whose message is the raw response.
 */
package rd.gps.newaxbveh;

import java.util.Map;

import net.sf.json.JSONObject;

import rd.gps.util.HttpUtils;

public class NewAxbVeh {
	
	
	//访问URL
	String url;
	//封装的参数值
	Map<String,String> mp;
	//发送编码和返回编码
	String encode;
	
	public NewAxbVeh(String url,Map<String,String> mp,String encode){
		this.url = url;
		this.mp = mp;
		this.encode = encode;
	}
	
	/**
	 * 新增车辆资料.
	 */
	@SuppressWarnings("deprecation")
	public String run() throws Exception{
		String res = new HttpUtils().post(url, mp, 30, encode);
		
		JSONObject jsStr = JSONObject.fromObject(res);    
	    String result = jsStr.getString("result");

	    // The result field holds JSON text itself, so it is parsed a second time to read success.
	    JSONObject jsStrResult = JSONObject.fromObject(result);   
	
	    String respUrl = null;
	    System.out.println(res);
	    if("true".equals(jsStrResult.getString("success"))){
	    	respUrl = jsStr.getString("url");
	    	if(respUrl == null){
	    		throw new Exception(res);
	    	}
	    	return respUrl;
	    }else{
	    	throw new Exception(res);
	    }
		
	}
}
