/*
 * Loads a licence description and dongle settings from XML files under a web root, verifies a
 * hardware dongle against the MD5 digest of the licence file, and builds a tree of licensed menu
 * items indexed by path. The constructor runs init, which computes the digest first, then parses
 * the licence and config files, checks the dongle, expiry and version, and only at the end sets
 * the status true; setPathMap then indexes the final tree. The static digests are shared by all
 * instances and are reused by checkClientMd5 when server verification fell back to client mode 1.
 * changeModule and the per-item session lists in LicenceMenuItem together cap concurrent sessions
 * per module.
 */
package com.welvitix.base.security;

import com.welvitix.security.SecurityDogFactory;
import com.welvitix.security.SecurityProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenceData {

	/**
	 * Indexed by the EDITION_INDEX constants; init compares the licence's edition attribute
	 * against these strings to choose professional or development handling.
	 */
	public static String[] EDITION_KIND = { "专业版", "开发版", "演示版" };

	public static int EDITION_INDEX_PRO = 0;

	public static int EDITION_INDEX_DEV = 1;

	public static int EDITION_INDEX_DEMO = 2;

	public static String FILE_NAME = "license.xml";
	
	/**
	 * Session attribute key that checkClientMd5 sets to Boolean true once a client dongle's digest
	 * matches the licence digest.
	 */
	public static final String CHECKED_USB="checkedUSB";
	
	/**
	 * Both paths are appended to the web-root directory passed to the constructor.
	 */
	public static final String LICENSE_PATH = "/WEB-INF/license.xml";
	public static final String CONFIG_PATH = "/WEB-INF/config.xml";

	// 开发模式许可文件的MD5
	private final static String DEVELOP_MD5 = "ad6b893163d96cb2f27ed303270b893f,0;";

	
	/**
	 * Built once and shared by every instance; if the factory rejects a feature below, the catch
	 * leaves this null and each later parse throws, which the parse methods catch and print.
	 */
	static DocumentBuilder domBuilder;
	static {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * licenceFile is the web-root directory, not a file; setPathMap must follow init because init
	 * may replace _rootItem through parseModuleForDev.
	 */
	public LicenceData(String licenceFile, MenuFileDb mdb) {
		init(licenceFile, mdb);
		setPathMap(_rootItem);
	}
	
	protected void init(String licenceFile, MenuFileDb mdb) {
		// The digest must be computed before checkUsbDog, which compares dongle content with it;
		// since the three calls share one try, a failure in one skips the ones after it.
		try {
			parseMDFromFile(licenceFile + LICENSE_PATH);
			parseLicence(licenceFile + LICENSE_PATH);
			parseConfig(licenceFile + CONFIG_PATH);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 检查加密狗
		boolean res = checkUsbDog();
		if (res) {
			// The expiry date parses to midnight at the start of that day in the default time
			// zone, so the licence already counts as expired during the expiry date itself; an
			// unparseable date is printed and ignored.
			if (_expire != null && _expire.length() > 0) {
				try {
					SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
					long expireTime = ymd.parse(_expire).getTime();
					long curTime = Calendar.getInstance().getTime().getTime();
					if (curTime > expireTime) {
						// Emptying the root's children leaves setPathMap with only the root, so
						// checkPerm rejects every path except the system prefixes.
						_rootItem.getItems().clear();
						_errMsg = "此软件的使用授权已经过期!\n请尽快联系示例集团，感谢您的使用!";
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			System.out.println("版本："+_version);
			String editionKind = EDITION_KIND[EDITION_INDEX_PRO];

			// The professional edition needs an exact version match; any other edition also passes
			// when the licence file is the development one.
			if (_edition.trim().equals("专业版")) {
				if (!"H-ERP330".equals(_version)) {
					_rootItem.getItems().clear();
					_errMsg = "许可文件与程序版本不匹配!";
					return;
				}
			} else {
				if (!"H-ERP330".equals(_version)
						&& !DEVELOP_MD5.equals(getDevelopLicenseMd5() + ",0;")) {
					_rootItem.getItems().clear();
					_errMsg = "许可文件与程序版本不匹配!";
					return;
				}
				editionKind = EDITION_KIND[EDITION_INDEX_DEV];
			}

			// The only place the status becomes true: the dongle, expiry and version checks have
			// all passed.
			_status = true;

			// Matches when the edition is exactly the professional string (no surrounding spaces)
			// or exactly the development string; then the menu database, not the licence's module
			// elements, defines the permitted paths.
			if (editionKind.equals(_edition))
				parseModuleForDev(mdb);
		}

	}

	/**
	 * 检测加密狗方法
	 * 1、开发模式许可文件：检测开发模式授权；
	 * 2、否则先读取网络加密狗，读取失败时读取本地USB加密狗；
	 * 	读取到的内容与许可文件的MD5进行比较。
	 * @return true：加密检测通过；flase：加密检测未通过
	 */
	public boolean checkUsbDog() {
		boolean readState = false; // 网络狗读取失败时为true，改读本地狗
		String md1 = null; // 加密狗中读出的内容，用于和许可文件的MD5比较
		boolean res = true;
		SecurityKey key = new SecurityKey();
		
		// Development mode, recorded as check mode 2: passes only when the driver loads, the MAC
		// or CPU check returns 0, the dongle's digest equals the development digest with suffix,
		// and isOverdue is not positive; any exception counts as failure.
		if (DEVELOP_MD5.equals(getDevelopLicenseMd5() + ",0;")) {
			try {
				SecurityProcessor dog = SecurityDogFactory.getDevelopLimitor();
				System.out.println("系统进入开发模式运行！");
				this.setDogCheckModle(2);
				if (dog.isLoadDll() != 0) {
					this._errMsg = "无效的驱动！";
					this._status = false;
					res = false;
				} else {

					if (((dog.isVerityMac() == 0
							|| dog.checkedCpuid() == 0) && dog
							.getMd5String().equals(
									getDevelopLicenseMd5() + ",0;"))
							&& dog.isOverdue() <= 0) {
						res = true;
					} else {
						this._errMsg = "无效的开发模式授权！";
						this._status = false;
						res = false;
					}
				}
			} catch (Exception e) {
				this._errMsg = "无效的授权！";
				this._status = false;
				res = false;
			}

			if (res == false) {
				System.out.println(this._errMsg);
			}
		} else {
			// A network dongle is tried only when an IP was configured; a missing or empty IP goes
			// straight to the local USB dongle.
			if ((getDogIp()==null)||"".equals(getDogIp())) {
				readState=true;
			} else {
				this.setDogCheckModle(0);
				// 读取网络狗中的信息
				try {
					SecurityProcessor dog = SecurityDogFactory.getNetDog(
							getDogIp(),getDogPort(), key.getPassword(),
							key.getFormula());
					// An empty state string means the dongle is usable; otherwise the state text
					// becomes the error and the local dongle is tried next.
					if (dog.dogState().length() == 0) {
						md1 = dog.readContent();
					} else {
						this._errMsg = dog.dogState();
						readState = true;
						System.out.println("未检测到网络狗！");
					}
				} catch (Exception e) {
					readState = true;
					this._errMsg = e.getMessage();
				}
			}
			// 读取USB狗中的信息
			if (readState) {
				this.setDogCheckModle(0);
				try {
					SecurityProcessor dog = SecurityDogFactory.getLocalDog(
							key.getPassword(), key.getFormula(), key
									.getSoftwareFirms());
					if (dog.isLoadDll() == 0) { // ok
						if (dog.dogState().length() == 0) { // 可用
							md1 = dog.readContent();
						} else { // 不可用
							this._errMsg = dog.dogState();
						}
					} else {
						System.out.println("无效的驱动！");
					}
				} catch (Exception e) {
					this._errMsg = e.getMessage();
				}
			}
			// With no server-side content the result is false and mode 1 is set, after which
			// checkClientMd5 decides per session.
			if (md1 == null) { // 服务器端无加密狗，启用客户端加密狗验证
				this.setDogCheckModle(1);
				System.out.println("服务器端未发现加密狗，启用客户端加密狗验证模式！");
				setErrMsg("请检查加密狗！");
				this.setDogStatus(false);
				res = false;
			} else {
				// Content is expected as digest, ",0", then ";": for "abc,0;rest" the text before
				// the first semicolon is "abc,0", compared with the licence digest plus ",0"; with
				// no semicolon the empty prefix never matches.
				int idx = md1.indexOf(";");
				if (idx == -1) {
					idx = 0;
					System.out.println("加密狗写入格式错误！！！");
				}
				if (!md1.substring(0, idx).equals(getLicenseMd5() + ",0")) {
					this._status = false;
					this.setDogCheckModle(1);
					res = false;
					System.out.println("服务器端加密狗验证失败，启用客户端加密狗验证模式！");
				} else {
					this.setDogCheckModle(0);
					System.out.println("服务器端加密狗验证成功！");
				}
			}
		}
		return res;
	}

	public boolean getDogStatus() {
		return _status;
	}

	public void setDogStatus(boolean status) {
		this._status = status;
	}

	public void setErrMsg(String msg) {
		this._errMsg = msg;
	}

	// 对外信息访问项
	public String getErrMsg() {
		return _errMsg;
	}

	public String getEdition() {
		return _edition;
	}

	public String getHospital() {
		return _hospital;
	}

	public String getExpire() {
		return _expire;
	}

	public String getWorkstation() {
		return _workstation;
	}

	public LicenceMenuItem getRootMenu() {
		return _rootItem;
	}

	public boolean checkPerm(String path) {

		// indexOf equal to 0 is a prefix test, so "/system/x" is allowed as well as "/sys/x"; any
		// other path must be an exact key of _pathMap.
		if (path.indexOf("/sys") == 0 || path.indexOf("/cbcs/sys") == 0) {
			return true;
		}
		return _pathMap.containsKey(path);

	}

	public boolean changeModule(String path, HttpSession session) {
		// Each session has one current module; switching removes it from the old module's list
		// first, so an unknown path returns false after that removal.
		if (_sessionModule.containsKey(session)) {
			LicenceMenuItem item = (LicenceMenuItem) _sessionModule
					.get(session);
			if (item.getPath().equals(path)) {
				return true;
			}
			item.removeSession(session);

		}

		LicenceMenuItem mItem = (LicenceMenuItem) _pathMap.get(path);
		if (mItem == null) {
			return false;
		}

		// addSession may invalidate the oldest session of the target module when its maximum is
		// exceeded.
		mItem.addSession(session);

		_sessionModule.put(session, mItem);

		return true;
	}

	public LicenceMenuItem getItemByPath(String path) {
		return (LicenceMenuItem) _pathMap.get(path);
	}

	/**
	 * Stays as the message shown unless a later check overwrites it.
	 */
	String _errMsg = "不是一个有效的示例集团软件许可文件!";

	boolean _status = false;

	String _md = "";

	String _version;

	String _edition;

	String _hospital;

	String _expire;

	String _workstation;

	LicenceMenuItem _rootItem = new LicenceMenuItem("HBOS", "医院运营系统");

	/**
	 * Maps each item's getPath() to the item, filled by setPathMap.
	 */
	Map _pathMap = new HashMap();

	/**
	 * Maps HttpSession to the menu item that session most recently switched to.
	 */
	Map _sessionModule = new HashMap();

	// 加密狗验证模式 0：服务器端加密，1：客户端加密，2：开发模式
	int _dogCheckModle = -1;

	/**
	 * Static, so set once per loaded class: parseMDFromFile returns the cached digest, and a
	 * second instance with another root reuses the first digest.
	 */
	static String _licenseMd5 = "";
	static String _developLicenseMd5 = "";

	public static String getDevelopLicenseMd5() {
		return _developLicenseMd5;
	}

	public static void setDevelopLicenseMd5(String developLicenseMd5) {
		_developLicenseMd5 = developLicenseMd5;
	}

	public static String getLicenseMd5() {
		return _licenseMd5;
	}

	public static void setLicenseMd5(String licenseMd5) {
		// Null is ignored so an earlier digest is kept.
		if (licenseMd5 != null)
			_licenseMd5 = licenseMd5;
	}
	
	String _dogIp;
	int _dogPort;
	
	public String getDogIp() {
		return _dogIp;
	}

	public void setDogIp(String dogIp) {
		if (dogIp != null)
			_dogIp = dogIp.trim();
	}
	
	public int getDogPort() {
		return _dogPort;
	}
	
	public void setDogPort(String dogPort) {
		// A non-numeric value throws NumberFormatException, which parseConfig catches, leaving any
		// remaining dog elements unread.
		if (dogPort!=null && !dogPort.trim().equals(""))
			_dogPort = Integer.parseInt(dogPort);
	}
	
	// -1:不限制用户，0为无用户，大于零为用户数量
	int _onlineUserCount = -1; 

	public int getOnlineUserCount() {
		return _onlineUserCount;
	}

	public void setOnlineUserCount(int onlineUserCount) {
		_onlineUserCount = onlineUserCount;
	}
	
	public int getDogCheckModle() {
		return _dogCheckModle;
	}
	
	public void setDogCheckModle(int dogCheckModle) {
		_dogCheckModle=dogCheckModle;
	}

	public String getVersion() {
		return _version;
	}

	protected void parseModuleForDev(MenuFileDb mdb) {

		// A null database keeps the tree parsed from the licence; otherwise the menu tree is
		// deep-copied by the LicenceMenuItem copy constructor.
		if (mdb == null)
			return;

		_rootItem = new LicenceMenuItem(mdb.getRootMenu());
	}
	
	protected void parseConfig(String path) {
		Document document = null;
		try {

			document = domBuilder.parse(new File(path));

			Element root = document.getDocumentElement();

			// Only the first dog element and its direct child elements are read; a later ip or
			// port element overrides an earlier one, and an empty element passes null, which the
			// setters ignore.
			NodeList modules = root.getElementsByTagName("dog");
			if (modules.getLength() > 0) {
				Element ele = (Element) modules.item(0);
				if (ele != null) {
					int len = ele.getChildNodes().getLength();
					for (int i = 0; i < len; i++) {
						if (ele.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) {
							Element e = (Element) ele.getChildNodes().item(i);
							if (e.getTagName().trim().equals("ip")) {
								setDogIp((e.getFirstChild()!=null)?e.getFirstChild().getNodeValue():null);
							} else if (e.getTagName().trim().equals("port")) {
								setDogPort((e.getFirstChild()!=null)?e.getFirstChild().getNodeValue():null);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void parseLicence(String path) {
		Document document = null;
		try {

			// The path is turned into a file URL and back into its path component before being
			// opened.
			document = domBuilder.parse(new File(new URL("file:///" + path)
					.getPath()));

			Element root = document.getDocumentElement();

			// getAttribute yields an empty string for a missing attribute, so an absent version
			// fails the exact match in init.
			_version = root.getAttribute("version");
			_edition = root.getAttribute("edition");

			_hospital = parseElemText(root, "hospital");
			_expire = parseElemText(root, "expire");
			_workstation = parseElemText(root, "workstation");
			_workstation = _workstation == null ? "" : _workstation;

			String count = parseElemText(root, "onlineUserCount");
			if (count != null && !count.trim().equals("")) {
				// A non-numeric count throws into the catch below, so the module elements after it
				// are not parsed.
				setOnlineUserCount(Integer.parseInt(count.trim()));
			}

			NodeList modules = root.getElementsByTagName("module");
			if (modules.getLength() == 0)
				return;

			// Only the first module element's direct child elements become top-level items under
			// the root.
			NodeList menuList = modules.item(0).getChildNodes();

			for (int i = 0; i < menuList.getLength(); i++) {

				if (menuList.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				parseMenuItem(_rootItem, (Element) menuList.item(i));

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected String parseElemText(Element root, String tagName) {

		// Searches all descendants, not just direct children; returns null when absent, empty
		// string when the element has no children, otherwise only the first child node's value, so
		// text split by a comment returns just its first part.
		NodeList list = root.getElementsByTagName(tagName);
		if (list.getLength() == 0)
			return null;
		Element elem = (Element) list.item(0);

		if (elem.getChildNodes().getLength() == 0)
			return "";

		return elem.getChildNodes().item(0).getNodeValue();

	}

	protected void parseMenuItem(MenuItem pItem, Element menuElem) {

		String code = menuElem.getAttribute("code");
		String name = menuElem.getAttribute("name");
		String max = menuElem.getAttribute("max");
		Integer maxc = null;
		try {
			// A missing or non-numeric max leaves maxc null, which LicenceMenuItem treats as no
			// session limit.
			maxc = new Integer(max);
		} catch (Exception e) {

		}

		if (code == null || name == null)
			return;

		LicenceMenuItem item = new LicenceMenuItem(code, name, maxc);

		pItem.addItem(item);

		NodeList mList = menuElem.getChildNodes();

		if (mList.getLength() == 0)
			return;

		for (int i = 0; i < mList.getLength(); i++) {

			if (mList.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			// Recurses so nested element children become nested menu items under the new item.
			parseMenuItem(item, (Element) mList.item(i));

		}

	}

	protected String parseMDFromUsb() throws Exception {

		// Reads 100 bytes from address 0 of the dongle; the version text comes from offset 71 and
		// the digest text from the first 32 bytes, both decoded as GBK.
		DOGRGDL sample = new DOGRGDL();

		sample.DogData = new byte[100];
		sample.DogAddr = 0;
		sample.DogBytes = 100;

		byte[] b = sample.CallReadDog();

		int length = 80;
		for (int i = 71; i < b.length - 1; i++) {

			if (i >= length) {
				break;
			}

			if (b[i] == 0 && b[i + 1] == 0) {
				length = i;
				break;
			}

		}

		_version = new String(b, 71, 2, "GBK");

		if (!"H-ERP330".equals(_version)) {

			throw new Exception("USB加密狗版本不正确!");
		}

		String md5 = new String(b, 0, 32, "GBK");

		return md5;
	}

	public static String parseMDFromFile(String path) {
		
		// Returns the cached digest when one is already set; a path that is not a regular file
		// returns an empty string and leaves the digests unset.
		if (getLicenseMd5()!=null && !getLicenseMd5().equals("")) {
			return getLicenseMd5();
		}
		
		String res = null;
		try {
			File file = new File(new URL("file:///" + path).getPath());

			if (!file.isFile()) {
				return "";
			}

			MessageDigest digest = null;
			FileInputStream in = null;
			byte buffer[] = new byte[1024];
			int len;
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			BigInteger bigInt = new BigInteger(1, digest.digest());
			// BigInteger drops leading zeros, so a digest whose first byte is below 0x10 gives
			// fewer than 32 hex digits; dongle content must hold the same form to match.
			res = bigInt.toString(16);
			setDevelopLicenseMd5(res);
			in.close();
			
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			BigInteger bigInt2 = new BigInteger(1, digest.digest());
			res = bigInt2.toString(16);
			setLicenseMd5(res);
			
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static void writeFile(String filePathAndName, String fileContent) {
		try {

			File f = new File(filePathAndName);
			if (!f.exists()) {
				f.createNewFile();
			}
			// Overwrites any existing content using GBK encoding; errors are printed, not thrown.
			OutputStreamWriter write = new OutputStreamWriter(
					new FileOutputStream(f), "GBK");
			BufferedWriter writer = new BufferedWriter(write);
			writer.write(fileContent);
			writer.close();

		} catch (Exception e) {
			System.out.println("写文件内容操作出错");
			e.printStackTrace();
		}
	}

	
	private void setPathMap(LicenceMenuItem item){
		
		Integer max=null;
		if (item.hasMax())
			max=item.getMax();
		// Keyed by path, so an item whose path repeats an earlier one replaces it in the map.
		_pathMap.put(item.getPath(), item);
		
		List items = item.getItems();
		
		for (int i=0;i<items.size();i++){
			setPathMap((LicenceMenuItem)items.get(i));
		}
	}

	/**
	 * 加密狗验证在线用户数量
	 * @param session 
	 * @return boolean
	 */
	public boolean checkOnlineUserCount(HttpSession session) {
		boolean res = true;
		// 判断已登录用户是否在最大并发用户数之内
		if (getOnlineUserCount() > -1) {
			// The limit counts entries of the servlet-context attribute onlineUserList: with a
			// limit of 50 and 50 entries a further login is refused; a missing list allows
			// everyone.
			Set<String> onLineUserList = (Set<String>) session.getServletContext().getAttribute("onlineUserList");
			if ((onLineUserList != null) && (onLineUserList.size() >= getOnlineUserCount())) {
				res = false;
			}
		}
		return res;
	}

	/**
	 * 检查Clinet加密狗与服务器端的加密狗
	 * @param session 
	 * @param md5 客户端加密狗信息
	 * @return boolean
	 */
	public boolean checkClientMd5(HttpSession session, String md5) {
		boolean res = false;
		// Only client mode 1 checks anything; every other mode accepts. The client digest is the
		// text before the first comma, so "abc,0;" yields "abc".
		if (getDogCheckModle() == 1) {
			if (md5 != null && !md5.trim().equals("") && session != null) {
				int idx = md5.indexOf(",");
				if (idx > -1 && getLicenseMd5().equals(
						md5.substring(0, idx))) {
					res = true;
					session.setAttribute(CHECKED_USB, res);
				} 
			}
		} else {
			res=true;
		}
		return res;
	}

}
