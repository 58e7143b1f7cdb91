package rd.gps.findveh;

import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import rd.gps.util.HttpUtils;

public class FindVeh {
	
	//访问地址
	String url;
	//参数封装map对象
	Map<String,String> mp;
	//编码
	String encode;
	
	/**
	 * Keeps the given map as is; run posts it without adding anything.
	 */
	public FindVeh(String url,Map<String,String> mp,String encode){
		this.url = url;
		this.mp = mp;
		this.encode = encode;
	}
	
	/**
	 * 根据车牌号或服务编号查询服务编号或车牌号.
	 * <br/>
	 * str[0] 服务编号<br/>
	 * str[1] 车牌号
	 */
	@SuppressWarnings("deprecation")
	public String[] run() throws Exception{
		String res = new HttpUtils().post(url, mp, 30, encode);
		
		JSONObject jsStr = JSONObject.fromObject(res);    
	    String result = jsStr.getString("result");
	
	    // The "result" field holds another JSON string, so it is parsed a second time to read
	    // "success".
	    JSONObject jsStrResult = JSONObject.fromObject(result);   
	
	    String[] arr = new String[2];
	    System.out.println(res);
	    if("true".equals(jsStrResult.getString("success"))){
	    	String list = jsStr.getString("list");
	    	
	    	// A list without "SN" returns both array entries as null instead of throwing.
	    	if(list.indexOf("SN")==-1){
	    		return arr;
	    	}else{
	    		// A list array is read as its first entry, so it parses as one object and brackets
	    		// inside values are kept.
	    		list = list.startsWith("[") ? JSONArray.fromObject(list).getString(0) : list;
	    		JSONObject jsListStr = JSONObject.fromObject(list);
	    		arr[0] = jsListStr.getString("SN");
			    arr[1] = jsListStr.getString("address");
	    		if(arr[0] == null){
	    			throw new Exception(res);
	    		}
	    		return arr ;
	    	}
	    	
	    }else{
	    	throw new Exception(res);
	    }
		
	}
}
