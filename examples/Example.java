// The library's example: each job once, in a user's order, against the server at the given address.
// Run: java -cp "target/classes:$(cat target/classpath.txt)" examples/Example.java http://127.0.0.1:8090 ACCOUNT PASSWORD

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import rd.gps.findveh.FindVeh;
import rd.gps.newaxbveh.NewAxbVeh;
import rd.gps.tokenkey.GetTokenKey;
import rd.ln.gps.downloadsaleinfo.DownLoadSaleInfo;
import rd.ln.gps.findsaleinfo.FindSaleNo;
import rd.ln.gps.savesaleinfo.SaveSaleInfo;

public class Example {

	public static void main(String[] args) throws Exception {
		String server = args[0];
		String account = args[1];
		String password = args[2];

		System.out.println("tokenkey: " + new GetTokenKey(server + "/getTokenKey", account, password, "UTF-8").run());

		Map<String,String> veh = new HashMap<>();
		veh.put("SN", "13800000000");
		veh.put("plateNo", "沪456");
		veh.put("address", "上海虹口区");
		System.out.println("vehicle: " + new NewAxbVeh(server + "/newAxbVeh", veh, "UTF-8").run());

		Map<String,String> byPlate = new HashMap<>();
		byPlate.put("plateNo", "沪456");
		System.out.println("found: " + Arrays.toString(new FindVeh(server + "/findVeh", byPlate, "UTF-8").run()));

		String[] sale = {"个人", "张三", "宝马X1", "沪456"};
		String[] saved = new SaveSaleInfo(server + "/GPSInterface.asmx", "", account, password, sale, "gb2312",
				"target/example-req.xml", "target/example-resp.xml").run();
		System.out.println("saved: " + Arrays.toString(saved));

		System.out.println("downloaded: " + new DownLoadSaleInfo(server + "/GPSInterface.asmx", saved[1], account, password, null, "gb2312",
				"target/example-req.xml", "target/example-resp.xml").run());

		System.out.println("GPS data: " + new FindSaleNo(server + "/GPSInterface.asmx", new String[] {"13800000000"}, "gb2312",
				"target/example-req.xml", "target/example-resp.xml").run());
	}
}
