/*
 * Exercises the administrator's monitoring screens under /eip/admin in a browser and checks what
 * each action stored in the database. Every test logs in as the seeded administrator, opens a
 * screen by its zul name and finds ZK components by id through comp(). Rows are edited in place:
 * add or modify selects an editable row, the helpers fill its inputs, and save writes it. type,
 * choose, check, pick and button each end in settle(), which waits for ZK's requests, so each step
 * sees the server's answer. shown() reads a component's text including input values and is used
 * for both assertions and row selection, and assertExports checks the PDF and Excel downloads.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Select;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;

/**
 * The monitoring screens as the seeded administrator: hosts and their managers, database
 * connections and pools, monitor items, monitor parameters and warning contacts, host and database
 * monitoring history, alarms and data preservation. The history and alarm rows are the monitoring
 * collector's stand-in rows at the end of db/schema-hbm.sql (host ap01, account erp_ap), dated
 * yesterday and earlier.
 */
class MonitoringScreenTest extends BrowserTestBase {
	/**
	 * Compared with the create and update user columns the screens write, and used to read the
	 * name the desktop shows after log-in.
	 */
	private static final String ADMIN_ID = "USER-1112-0002-TW";
	/**
	 * A fixed folder under the JVM temp directory; assertExports deletes the expected file before
	 * each download, so an old file cannot pass the check.
	 */
	private static final File DOWNLOADS = new File(System.getProperty("java.io.tmpdir"), "eip-monitoring-downloads");

	private static DAO dao;

	@BeforeAll
	static void openDatabase() throws Exception {
		dao = new DAO("db_eip");
	}

	@BeforeEach
	void logInAsAdministrator() throws Exception {
		// The name is read from the database so logIn can wait for the text the desktop actually
		// shows.
		MapBean admin = row("select * from fwcore.eip_user where user_id=:p", ADMIN_ID);
		logIn("admin", "Admin1234", (String) admin.get("NAME"));
	}

	// ------------------------------------------------------------------

	@Test
	void hostWithManagerIsAddedAndFoundAgain() throws Exception {
		screen("hostInfo");
		WebElement master = comp("masterEbox");
		button(master, label("base.btn.add"));
		// Add makes the new row the selected one, so its inputs are searched within selectedRow.
		type(selectedRow(master).findElement(By.cssSelector("input.hostNameTbox")), "web01");
		type(selectedRow(master).findElement(By.cssSelector("input.hostIpTbox")), "192.0.2.31");
		check(selectedRow(master), "apHostChk");
		button(master, label("base.btn.save"));

		MapBean host = row("select * from fwcore.mt_hostinfo where host_name=:p", "web01");
		assertNotNull(host, zkMessages());
		// The key must look like HOST-1234-5678-TW: two groups of four digits between HOST- and
		// -TW.
		assertTrue(((String) host.get("HOSTINFO_NO")).matches("HOST-\\d{4}-\\d{4}-TW"), "id from IDENCODE");
		assertEquals(Boolean.TRUE, host.get("IS_AP_HOST"));
		assertEquals(ADMIN_ID, host.get("CREATE_USER_ID"));

		// Filters by part of the name, then selects the new host by its IP so the detail list
		// shows its managers.
		type(comp("nameTboxQ"), "web");
		query();
		clickRow(master, "192.0.2.31");
		WebElement detail = comp("detailEbox");
		button(detail, label("base.btn.add"));
		pick(selectedRow(detail).findElement(By.cssSelector(".userSbox input")), "admin");
		button(detail, label("base.btn.save"));

		// The user id is joined into the SQL as a literal because row() binds only the one
		// parameter p.
		assertNotNull(row("select * from fwcore.mt_host_manager where hostinfo_no=:p and user_id='" + ADMIN_ID + "'",
				host.get("HOSTINFO_NO")), zkMessages());
		assertTrue(shown(detail).contains("admin"), "the manager's login id is shown");
	}

	@Test
	void hostWithoutTypeOrWithDuplicateNameIsRefused() throws Exception {
		screen("hostInfo");
		WebElement master = comp("masterEbox");
		button(master, label("base.btn.add"));
		// ap01 is a host name that already exists. The first save, with neither type ticked, must
		// stop at the type rule; only after DB host is ticked does the duplicate-name rule answer.
		type(selectedRow(master).findElement(By.cssSelector("input.hostNameTbox")), "ap01");
		type(selectedRow(master).findElement(By.cssSelector("input.hostIpTbox")), "192.0.2.41");
		button(master, label("base.btn.save"));
		assertMessage(label("eip.admin.msg.mustSelectAPOrDB"));

		check(selectedRow(master), "dbHostChk");
		button(master, label("base.btn.save"));
		assertMessage(label("base.msg.dataExisted", "ap01"));
		// Looked up by IP, since a lookup by the name would find the existing host.
		assertNull(row("select * from fwcore.mt_hostinfo where host_ip=:p", "192.0.2.41"), "nothing saved");
	}

	// ------------------------------------------------------------------

	@Test
	void dbConnectionWithPoolIsAddedAndExported() throws Exception {
		screen("dbConnInfo");
		WebElement master = comp("masterEbox");
		button(master, label("base.btn.add"));
		// Picking the AP host fills in its IP, which the next line checks before anything is
		// saved.
		pick(selectedRow(master).findElement(By.cssSelector(".apNameSbox input")), "ap01");
		assertTrue(shown(master).contains("192.0.2.11"), "the AP host's IP is shown");
		choose(selectedRow(master).findElement(By.cssSelector("select.dbTypeSel")), "MySQL");
		type(selectedRow(master).findElement(By.cssSelector("input.dbIpTbox")), "192.0.2.51");
		type(selectedRow(master).findElement(By.cssSelector(".dbPortLbox")), "3306");
		type(selectedRow(master).findElement(By.cssSelector("input.dbNameTbox")), "shop");
		button(master, label("base.btn.save"));

		MapBean conn = row("select * from fwcore.mt_dbconn where db_ip=:p", "192.0.2.51");
		assertNotNull(conn, zkMessages());
		// The existing ap01 host's key; the option shown as MySQL is stored as MYSQL.
		assertEquals("HOST-1112-0001-TW", conn.get("HOSTINFO_NO"));
		assertEquals("MYSQL", conn.get("DB_TYPE"));
		// Read through Number so the check holds whatever numeric type the DAO returns for the
		// column.
		assertEquals(3306, ((Number) conn.get("DB_PORT")).intValue());

		clickRow(master, "192.0.2.51");
		WebElement detail = comp("detailEbox");
		button(detail, label("base.btn.add"));
		type(selectedRow(detail).findElement(By.cssSelector("input.dbAccountTbox")), "shop_ap");
		type(selectedRow(detail).findElement(By.cssSelector("input.maxPoolTbox")), "15");
		button(detail, label("base.btn.save"));
		// The pool is found by the key of the connection saved above, so it must belong to it.
		MapBean pool = row("select * from fwcore.mt_dbconnpool where dbconn_no=:p", conn.get("DBCONN_NO"));
		assertNotNull(pool, zkMessages());
		assertEquals("shop_ap", pool.get("DB_ACCOUNT"));
		assertEquals(15, ((Number) pool.get("MAX_POOL_COUNT")).intValue());

		assertExports("dbConnInfoWin");
	}

	@Test
	void dbConnectionNeedsPortAboveZero() throws Exception {
		screen("dbConnInfo");
		WebElement master = comp("masterEbox");
		button(master, label("base.btn.add"));
		pick(selectedRow(master).findElement(By.cssSelector(".apNameSbox input")), "ap01");
		type(selectedRow(master).findElement(By.cssSelector("input.dbIpTbox")), "192.0.2.52");
		// A port of 0 must be refused on the field itself: the message is base.msg.required
		// wrapped around the port rule, found in the page source rather than in a message box.
		type(selectedRow(master).findElement(By.cssSelector(".dbPortLbox")), "0");
		type(selectedRow(master).findElement(By.cssSelector("input.dbNameTbox")), "zero");
		button(master, label("base.btn.save"));

		assertTrue(driver.getPageSource().contains(label("base.msg.required", label("eip.admin.msg.portMustGreaterThanZero"))),
				"the port field shows why");
		assertNull(row("select * from fwcore.mt_dbconn where db_ip=:p", "192.0.2.52"), "nothing saved");
	}

	// ------------------------------------------------------------------

	@Test
	void monitorItemIsAddedAndFoundAgain() throws Exception {
		screen("monItem");
		WebElement list = comp("mtMonItemEbox");
		// The list is filled when the screen opens, before any query.
		assertTrue(shown(list).contains("CPU utilization"), "the items are listed on opening");
		button(list, label("base.btn.add"));
		choose(selectedRow(list).findElement(By.cssSelector("select.monitorTypeSel")), "Database");
		type(selectedRow(list).findElement(By.cssSelector("input.monItemDescTbox")), "Sessions waiting");
		type(selectedRow(list).findElement(By.cssSelector("input.schemaPathTbox")), "/db/session/waiting");
		type(selectedRow(list).findElement(By.cssSelector("input.dcriticalValueTbox")), "10");
		button(list, label("base.btn.save"));

		MapBean item = row("select * from fwcore.mt_monitem where monitem_desc=:p", "Sessions waiting");
		assertNotNull(item, zkMessages());
		// Only the MONITEM- prefix is checked for this key.
		assertTrue(((String) item.get("MONITEM_NO")).startsWith("MONITEM-"), "id from IDENCODE");
		// The option shown as Database is stored as DB.
		assertEquals("DB", item.get("MONITOR_TYPE"));

		choose(comp("monitorTypeSelQ"), "Database");
		type(comp("monItemDescTboxQ"), "waiting");
		query();
		// Type and description filters together must keep the new item and drop the CPU one; the
		// shown text is the failure message.
		assertTrue(shown(list).contains("Sessions waiting") && !shown(list).contains("CPU utilization"),
				shown(list));
	}

	// ------------------------------------------------------------------

	@Test
	void parameterIsChangedAndWarningContactTicked() throws Exception {
		screen("monParm");
		pick(comp("hostSboxQ").findElement(By.tagName("input")), "ap01");
		type(comp("monItemDescTboxQ"), "free memory");
		query();
		WebElement master = comp("masterEbox");
		// With host ap01 and the description filter, the row shown as Free memory is the parameter
		// read back below by its key.
		clickRow(master, "Free memory");
		button(master, label("base.btn.modify"));
		type(selectedRow(master).findElement(By.cssSelector("input.criticalValueTbox")), "256");
		button(master, label("base.btn.save"));
		MapBean parm = row("select * from fwcore.mt_monparm where monparm_no=:p", "MONPARM-1112-0002-TW");
		// The critical value is stored as the string 256.
		assertEquals("256", parm.get("CRITICAL_VALUE"), zkMessages());
		assertEquals(ADMIN_ID, parm.get("UPDATE_USER_ID"));

		clickRow(master, "Free memory");
		WebElement tick = comp("detailEbox").findElement(By.cssSelector("input[type=checkbox]"));
		// The detail list's first checkbox is taken as the administrator's contact; ticking
		// inserts it and unticking deletes it at once, with no save, so the database is read right
		// after each settle().
		tick.click();
		settle();
		assertNotNull(row("select * from fwcore.mt_contact where monparm_no=:p and contact_user_id='" + ADMIN_ID + "'",
				"MONPARM-1112-0002-TW"), zkMessages());
		tick.click();
		settle();
		assertNull(row("select * from fwcore.mt_contact where monparm_no=:p and contact_user_id='" + ADMIN_ID + "'",
				"MONPARM-1112-0002-TW"), "untick removes the contact");

		assertExports("monParmWin");
	}

	// ------------------------------------------------------------------

	@Test
	void hostHistoryShowsCollectedAveragesAndSamples() throws Exception {
		screen("hostMon");
		query();
		WebElement master = comp("masterLbox");
		// yesterday() keeps 10:00:00 and 11:00:00 as literal text, giving yesterday's date at
		// those hours, the hourly rows.
		String hour10 = yesterday("yyyy/MM/dd 10:00:00"), hour11 = yesterday("yyyy/MM/dd 11:00:00");
		assertTrue(shown(master).contains(hour10) && shown(master).contains(hour11), shown(master));
		// The CPU average of the 11:00 hour.
		assertTrue(shown(master).contains("95.5"), "CPU average of 11:00");

		clickRow(master, hour11);
		WebElement detail = comp("detailLbox");
		assertTrue(shown(detail).contains(yesterday("yyyy/MM/dd 11:05:00"))
				&& shown(detail).contains(yesterday("yyyy/MM/dd 11:35:00")), shown(detail));
		// The component id is used as written.
		assertTrue(shown(comp("datailArea")).contains(yesterday("yyyy/MM/dd 11")), "the hour is in the title");

		WebElement start = comp("startDbox").findElement(By.tagName("input"));
		// The start date is kept so it can be put back after the empty query.
		String from = start.getAttribute("value");
		// A start of today excludes yesterday's rows, and the query must also clear the samples
		// still shown for 11:00.
		type(start, new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
		query();
		assertTrue(!shown(detail).contains(yesterday("yyyy/MM/dd 11:05:00")), "an empty result empties the samples: " + shown(detail));
		type(start, from);

		// Only the 11:00 hour, with its 95.5 CPU average, counts as abnormal.
		choose(comp("statusSel"), "Abnormal");
		query();
		assertTrue(!shown(master).contains(hour10) && shown(master).contains(hour11), shown(master));

		assertExports("hostMonWin");

		// Unaveraged data replaces the hourly rows and shows the last hour's sample, 22.0, in the
		// detail list.
		button(driver.findElement(By.tagName("body")), label("eip.admin.btn.queryUnaveragedData"));
		assertTrue(!shown(master).contains(hour11) && shown(detail).contains("22.0"), "the sample of the last hour: " + shown(detail));
	}

	@Test
	void dbHistoryShowsCollectedAveragesAndSamples() throws Exception {
		screen("dbMonHis");
		// The account filter erp matches the seeded account erp_ap.
		type(comp("dbAccountTboxQ"), "erp");
		query();
		WebElement master = comp("masterLbox");
		String hour10 = yesterday("yyyy/MM/dd 10:00:00");
		assertTrue(shown(master).contains(hour10) && shown(master).contains("erp_ap"), shown(master));

		clickRow(master, hour10);
		WebElement detail = comp("detailLbox");
		assertTrue(shown(detail).contains(yesterday("yyyy/MM/dd 10:05:00"))
				&& shown(detail).contains(yesterday("yyyy/MM/dd 10:35:00")), shown(detail));

		assertExports("dbMonHisWin");
	}

	// ------------------------------------------------------------------

	@Test
	void alarmsAreListedWithinTheDateRange() throws Exception {
		screen("alarm");
		query();
		WebElement list = comp("mtAlarmLbox");
		assertTrue(shown(list).contains("97.5") && shown(list).contains("Mail server not reachable"), shown(list));
		// The 40-day-old alarm with value 300 lies before the default start date.
		assertTrue(!shown(list).contains("300"), "the 40 days old alarm is outside the default range");

		WebElement start = comp("startDbox").findElement(By.tagName("input"));
		// 45L × 86,400,000 = 3,888,000,000 ms, more than an int holds, so the product is computed
		// in long.
		type(start, new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() - 45L * 86400000)));
		query();
		assertTrue(shown(list).contains("300") && !shown(list).contains("97.5"), shown(list));
	}

	// ------------------------------------------------------------------

	@Test
	void preservationDaysAreChanged() throws Exception {
		screen("dataPreserve");
		WebElement list = comp("ebox");
		// The MT_ALARM row holds the preservation days of the alarm table.
		clickRow(list, "MT_ALARM");
		button(list, label("base.btn.modify"));
		type(selectedRow(list).findElement(By.cssSelector("input.preserveDaysTbox")), "365");
		button(list, label("base.btn.save"));

		MapBean setting = row("select * from fwcore.mt_data_preserve where table_name=:p", "MT_ALARM");
		// Read through Number, as for the port above, and compared as an int.
		assertEquals(365, ((Number) setting.get("PRESERVE_DAYS")).intValue(), zkMessages());
		assertEquals(ADMIN_ID, setting.get("UPDATE_USER_ID"));
		assertTrue(shown(list).contains("365"));
	}

	// ------------------------------------------------------------------ helpers

	private static MapBean row(String sql, Object param) throws Exception {
		// Binds the one parameter p; queryUnique gives null when no row matches, which the
		// assertNull checks rely on.
		return dao.queryUnique(sql, MapUtils.newHashMap("p", param));
	}

	private static void screen(String page) {
		open("/eip/admin/" + page + ".zul");
		// Waits until the page's first requests have been answered before components are looked
		// up.
		settle();
	}

	/** The element of the component with that id. */
	private static WebElement comp(final String id) {
		// Retries for up to 30 seconds because the widget exists only once ZK has rendered the
		// page; the script returns null until zk.Widget.$ finds the '$' id selector, and waiting
		// continues on null.
		return waiting(30).until(new ExpectedCondition<WebElement>() {
			@Override
			public WebElement apply(org.openqa.selenium.WebDriver d) {
				return (WebElement) ((JavascriptExecutor) d).executeScript("var w = zk.Widget.$('$" + id + "'); return w ? w.$n() : null;");
			}
		});
	}

	private static void query() {
		// Searches the whole page, so the first displayed button labelled Query is used.
		button(driver.findElement(By.tagName("body")), "Query");
	}

	private static void button(WebElement scope, String text) {
		// Matches buttons by their whitespace-normalised text and clicks only the first displayed
		// one, skipping hidden copies; with none, it fails and shows the ZK messages for
		// diagnosis.
		List<WebElement> buttons = scope.findElements(By.xpath(".//*[contains(@class,'z-button') and normalize-space()='" + text + "']"));
		for (WebElement b : buttons) {
			if (b.isDisplayed()) {
				b.click();
				settle();
				return;
			}
		}
		throw new AssertionError("no button " + text + "\n" + zkMessages());
	}

	/** Types text over the value of input and leaves it (ZK sends onChange). */
	private static void type(WebElement input, String text) {
		// Ctrl+A selects the old value so the new text replaces it, and Tab leaves the field so ZK
		// sends the change.
		input.sendKeys(Keys.chord(Keys.CONTROL, "a"), text, Keys.TAB);
		settle();
	}

	/** Waits for the requests the last action caused (ZK sends them a moment later). */
	private static void settle() {
		try {
			// The fixed pause gives ZK time to start the request before waitForZk looks for it; an
			// interrupt is passed on by restoring the flag.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		waitForZk();
	}

	private static void choose(WebElement select, String option) {
		// Selects by visible text on a plain HTML select, then waits for ZK's request.
		new Select(select).selectByVisibleText(option);
		settle();
	}

	private static void check(WebElement scope, String sclass) {
		// Clicks the input inside the element with that style class, such as the host-type
		// checkboxes.
		scope.findElement(By.cssSelector("." + sclass + " input")).click();
		settle();
	}

	/** Types text into a search box, presses Enter and picks the first result. */
	private static void pick(WebElement input, String text) {
		// Enter starts the search; the popup's items appear later, so the condition returns null
		// and keeps waiting until a displayed item exists.
		input.sendKeys(Keys.chord(Keys.CONTROL, "a"), text, Keys.ENTER);
		settle();
		WebElement result = waiting(30).until(new ExpectedCondition<WebElement>() {
			@Override
			public WebElement apply(org.openqa.selenium.WebDriver d) {
				for (WebElement item : d.findElements(By.cssSelector(".z-bandbox-pp .z-listitem"))) {
					if (item.isDisplayed()) {
						return item;
					}
				}
				return null;
			}
		});
		result.click();
		settle();
	}

	/** The texts an element shows, its input values and chosen options included. */
	private static String shown(WebElement element) {
		return (String) ((JavascriptExecutor) driver).executeScript(SHOWN + "return shown(arguments[0]);", element);
	}

	/**
	 * Prepended to the scripts that need it; an input adds its value and a select its chosen
	 * option's text, or an empty string when nothing is chosen, each on a new line.
	 */
	private static final String SHOWN = "function shown(e) { var t = e.innerText;"
			+ " e.querySelectorAll('input,select').forEach(function (i) { t += '\\n' + (i.tagName == 'SELECT'"
			+ " ? (i.selectedIndex >= 0 ? i.options[i.selectedIndex].text : '') : i.value); }); return t; }";

	/** Selects the row of a list that shows text (clicking a cell without inputs where there is one). */
	private static void clickRow(WebElement list, String text) {
		// Finds the first row whose shown text contains text, then takes its last cell without an
		// input or select so the click selects the row without focusing an editor; the first cell
		// is used if every cell holds one, and null means no row matched.
		WebElement cell = (WebElement) ((JavascriptExecutor) driver).executeScript(SHOWN
				+ "var rows = arguments[0].querySelectorAll('tr.z-listitem');"
				+ "for (var i = 0; i < rows.length; i++) { if (shown(rows[i]).indexOf(arguments[1]) < 0) continue;"
				+ " var tds = rows[i].querySelectorAll('td');"
				+ " for (var j = tds.length - 1; j >= 0; j--) { if (!tds[j].querySelector('input,select')) return tds[j]; }"
				+ " return tds[0]; } return null;", list, text);
		assertNotNull(cell, "a row showing " + text);
		cell.click();
		settle();
	}

	/** The selected row of a list (the one being edited). */
	private static WebElement selectedRow(WebElement list) {
		// Throws if no row is selected, as before any add, modify or row click.
		return list.findElement(By.cssSelector("tr.z-listitem-seld"));
	}

	private static void assertMessage(String text) {
		WebElement box = waiting(30).until(new ExpectedCondition<WebElement>() {
			@Override
			public WebElement apply(org.openqa.selenium.WebDriver d) {
				List<WebElement> boxes = d.findElements(By.cssSelector(".z-messagebox-window"));
				// The last message box in the page is taken as the newest one.
				return boxes.isEmpty() ? null : boxes.get(boxes.size() - 1);
			}
		});
		assertTrue(box.getText().contains(text), box.getText());
		// The box is closed with OK so it does not cover the next step.
		button(box, "OK");
	}

	private static String yesterday(String pattern) {
		// 86,400,000 ms is one day, so the pattern is applied to the current time a day back.
		return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() - 86400000L));
	}

	/** The screen's PDF and Excel buttons download windowId.pdf and windowId.xls. */
	private static void assertExports(String windowId) throws Exception {
		DOWNLOADS.mkdirs();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("behavior", "allow");
		params.put("downloadPath", DOWNLOADS.getAbsolutePath());
		((ChromeDriver) driver).executeCdpCommand("Browser.setDownloadBehavior", params);
		for (String ext : new String[] { "pdf", "xls" }) {
			File file = new File(DOWNLOADS, windowId + "." + ext);
			file.delete();
			button(driver.findElement(By.tagName("body")), "pdf".equals(ext) ? "PDF" : "Excel");
			long end = System.currentTimeMillis() + 20000;
			// Polls every 200 ms for up to 20 seconds until the file exists and is not empty.
			while (!(file.isFile() && file.length() > 0) && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertTrue(file.isFile() && file.length() > 0, file + " downloaded " + zkMessages());
		}
	}
}
