// Each library call and driver, through the project's own classes, against the stand-in server of stubs/.

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import rd.gps.findveh.FindVeh;
import rd.gps.newaxbveh.NewAxbVeh;
import rd.gps.tokenkey.GetTokenKey;
import rd.ln.gps.downloadsaleinfo.DownLoadSaleInfo;
import rd.ln.gps.downloadsaleinfo.TestDownLoadSaleInfo;
import rd.ln.gps.findsaleinfo.FindSaleNo;
import rd.ln.gps.findsaleinfo.TestFindSaleNo;
import rd.ln.gps.savesaleinfo.SaveSaleInfo;
import rd.ln.gps.savesaleinfo.TestSaveSaleInfo;

public class JobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	static HttpServer server;
	static String base;

	@BeforeClass
	public static void startStub() throws Exception {
		server = GpsPlatformStub.start(0, "ACCOUNT", "PASSWORD");
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopStub() {
		server.stop(0);
	}

	static Map<String,String> map(String... keysAndValues) {
		Map<String,String> mp = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			mp.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return mp;
	}

	static String log(String name) {
		return new File(dir.getRoot(), name).getPath();
	}

	static String read(String name, String charset) throws Exception {
		return new String(Files.readAllBytes(new File(log(name)).toPath()), charset);
	}

	@Test
	public void tokenKeyForTheAccountAndTheRawReplyOtherwise() throws Exception {
		assertFalse(new GetTokenKey(base + "/getTokenKey", "ACCOUNT", "PASSWORD", "UTF-8").run().isEmpty());
		try {
			new GetTokenKey(base + "/getTokenKey", "ACCOUNT", "wrong", "UTF-8").run();
			fail("a refused sign-in returned a token key");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("{\"result\":") && e.getMessage().contains("false"));
		}
	}

	@Test
	public void newVehicleIsFoundBySnOrPlate() throws Exception {
		Map<String,String> veh = map("SN", "13900000001", "plateNo", "沪456", "address", "上海虹口区");
		assertTrue(new NewAxbVeh(base + "/newAxbVeh", veh, "GB2312").run().endsWith("13900000001"));
		String[] found = {"13900000001", "上海虹口区"};
		assertArrayEquals(found, new FindVeh(base + "/findVeh", map("SN", "13900000001"), "GB2312").run());
		assertArrayEquals(found, new FindVeh(base + "/findVeh", map("plateNo", "沪456"), "UTF-8").run());
	}

	@Test
	public void vehicleWithoutSnThrowsAndNoMatchGivesNulls() throws Exception {
		try {
			new NewAxbVeh(base + "/newAxbVeh", map("plateNo", "沪789"), "UTF-8").run();
			fail("a vehicle without SN was added");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("false"));
		}
		assertArrayEquals(new String[2], new FindVeh(base + "/findVeh", map("plateNo", "沪000"), "UTF-8").run());
	}

	@Test
	public void saleInfoSavedInGb2312ComesBackWhole() throws Exception {
		String[] sale = {"个人", "张三", "a&b<c"};
		String[] saved = new SaveSaleInfo(base + "/GPSInterface.asmx", "", "ACCOUNT", "PASSWORD", sale, "gb2312",
				log("req.xml"), log("resp.xml")).run();
		assertEquals("true", saved[0]);
		assertTrue(read("req.xml", "gb2312").contains("<string>a&amp;b&lt;c</string>"));
		assertTrue(read("resp.xml", "UTF-8").contains(saved[1]));

		assertEquals("个人|张三|a&b<c", new DownLoadSaleInfo(base + "/GPSInterface.asmx", saved[1], "ACCOUNT", "PASSWORD", null,
				"gb2312", log("dreq.xml"), log("dresp.xml")).run());
		assertTrue(read("dreq.xml", "gb2312").contains("<SaleNo>" + saved[1] + "</SaleNo>"));
		assertEquals("个人|张三|a&b<c", new TestDownLoadSaleInfo(base + "/GPSInterface.asmx", saved[1], "ACCOUNT", "PASSWORD",
				null, "gb2312", log("dreq.xml"), log("dresp.xml")).run());
	}

	@Test
	public void gpsDataOfAStoredVehicle() throws Exception {
		Map<String,String> veh = map("SN", "13900000002", "plateNo", "沪457", "address", "上海市");
		new NewAxbVeh(base + "/newAxbVeh", veh, "UTF-8").run();
		assertEquals(veh, new FindSaleNo(base + "/GPSInterface.asmx", new String[] {"13900000002"}, "gb2312",
				log("greq.xml"), log("gresp.xml")).run());
		assertTrue(read("greq.xml", "gb2312").contains("<simID>13900000002</simID>"));
	}

	@Test
	public void repliesWithoutTheSoapElementsFail() throws Exception {
		String notSoap = base + "/findVeh";
		assertNull(new DownLoadSaleInfo(notSoap, "1", "ACCOUNT", "PASSWORD", null, "gb2312", log("n1.xml"), log("n2.xml")).run());
		try {
			new FindSaleNo(notSoap, new String[] {"1"}, "gb2312", log("n1.xml"), log("n2.xml")).run();
			fail("an empty map for a failed call");
		} catch (IOException expected) {
		}
		try {
			new SaveSaleInfo(notSoap, "", "ACCOUNT", "PASSWORD", new String[] {"x"}, "gb2312", log("n1.xml"), log("n2.xml")).run();
			fail("nulls for a failed call");
		} catch (IOException expected) {
		}
	}

	@Test
	public void saveSaleDriverSendsTheSample() throws Exception {
		new TestSaveSaleInfo(base + "/GPSInterface.asmx?op=SaveSaleInfo", "", "ACCOUNT", "PASSWORD", null, "gb2312",
				log("req.xml"), log("resp.xml"));
		TestSaveSaleInfo.main(new String[0]);
		String req = read("req.xml", "gb2312");
		assertEquals(25, req.split("<string>").length - 1);
		assertTrue(req.contains("<string>宝马X1</string>"));
		assertTrue(read("resp.xml", "UTF-8").contains("<string>true</string>"));
	}

	@Test
	public void gpsDriverAsksForTheSampleSim() throws Exception {
		new NewAxbVeh(base + "/newAxbVeh", map("SN", "13800000000", "address", "上海虹口区"), "UTF-8").run();
		new TestFindSaleNo(base + "/webservice/service.asmx?op=GetGPSData", null, null, null, null, "gb2312",
				log("NcReq.xml"), log("NcResp.xml"));
		TestFindSaleNo.main(new String[0]);
		assertTrue(read("NcResp.xml", "UTF-8").contains("<address>上海虹口区</address>"));
		assertEquals("13800000000", TestFindSaleNo.run(new String[] {"13800000000"}).get("SN"));
	}
}
