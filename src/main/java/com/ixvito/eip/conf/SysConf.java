package com.ixvito.eip.conf;

import com.ixvito.base.conf.BaseSysConf;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.ResourceUtils;
import com.ixvito.base.util.StringUtils;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;

public class SysConf extends BaseSysConf {

    private static final Logger log = LoggerFactory.getLogger(SysConf.class);

    /**
     * Created during class initialization, so the constructor has finished before any static
     * getter can return a value.
     */
    public static final SysConf I = new SysConf();

    /*** EIP body區操作功能ID定義 ***/
    public static final String SYS_ID_OF_EIP = "SYS-1112-001-TW";
    public static final String MENU_ID_OF_FACT = "SYSMENU-1112-005-TW";  //廠別
    public static final String MENU_ID_OF_DEPT = "SYSMENU-1112-007-TW";  //部門
    public static final String MENU_ID_OF_USER = "SYSMENU-1112-001-TW";  //使用者
    public static final String MENU_ID_OF_GROUP = "SYSMENU-1112-002-TW"; //權限群組
    public static final String MENU_ID_OF_MENU = "SYSMENU-1112-010-TW"; //功能
    public static final String MENU_ID_OF_SYS = "SYSMENU-1112-013-TW";  //系統

    /**ID編碼版本**/
    private final String idEncodeVer;
    /**密碼變數**/
    private final String pwdDefaultValue;
    /**
     * At least 1 (checked in the constructor) and embedded in pwdPattern.
     */
    private final int pwdMinLength;
    /**
     * Regex built from pwdMinLength: at least one digit, at least one letter, and only ASCII
     * letters and digits.
     */
    private final String pwdPattern;
    /**密碼有效期限 . 單位:day**/
    private final int pwdMaxEffectiveDays;
    /**密碼更動間隔. 單位:day**/
    private final int pwdMinEffectiveDays;
    /**密碼鎖定:每天錯誤次數**/
    private final int pwdMaxWrongTimes;
    /**密碼鎖定:歷史錯誤次數(如果為0代表不啟用此功能)**/
    private final int pwdMaxTotalWrongTimes;
    /**密碼不得重複幾次設定**/
    private final int pwdUnrepeatableCount;
    /**密碼不得重複幾天之前設定**/
    private final int pwdUnrepeatableDays;
    /**郵件伺服器的位置**/
    private final String mailServer;
    /**郵件寄件者姓名**/
    private final String mailFromName;
    /**郵件寄件者郵件地址**/
    private final String mailFromAddr;

    //自訂的組態 - START
    private final String customConfFilePath = "eip_conf.properties";
    /**
     * Assigned first in the constructor; every getCustom helper reads from it, so none may run
     * before that assignment.
     */
    private Configuration customConf;
	/**
	 * Falls back to en and zh_TW when multilang.locales is absent or empty.
	 */
	private final String[] multilangLocales;
    /**系統選單多語系列表**/
    private final String[] localeSelectOptions;
    /**多國語言標籤列表**/
    private final Map<String, String> langLabels;
    private final boolean isSchedulingEnable;
    /**
     * F for formal, T for test, and D for any other value, including the develop default.
     */
    private final char serverType;
    private final String dsName = "db_eip";
    private final boolean ssoAuth;
    private final String ssoUrl;
    private final String ssoLoginUri;
    private final String ssoLogoutUri;
    private final String modifyPwdUri;
    private boolean localeByCountry;
    private boolean emailModifiable;
    private boolean useSsoSystemKey;
    private String eipSystemKey;      // eip system key

    //自訂的組態 - END


    private int serverCount;

    /**
     * Filled from eipLocaleToSsoLocale entries of the form eipLocale=ssoLocale; a later entry with
     * the same key replaces the earlier one.
     */
    private Map<String, String> eipLocaleToSsoLocaleMap = new HashMap<>();
    /**
     * Filled from ssoLocaleToEipLocale entries, read in the SSO-to-EIP direction.
     */
    private Map<String, String> ssoLocaleToEipLocaleMap = new HashMap<>();

    private SysConf() {

        //初始化自訂組態
        URL confFileURL = ResourceUtils.getResource(customConfFilePath);
        // Without the file nothing else can be read, so construction stops here after logging.
        if (confFileURL == null) {
            String msg = StringUtils.format("Config file not found: {}", customConfFilePath);
            log.error(msg);
            throw new RuntimeException(msg);
        } else {
            try {
                customConf = new PropertiesConfiguration(confFileURL);
            } catch (Exception ex) {
                String msg = StringUtils.format("new PropertiesConfiguration(confFileURL) occurs error. confFilePath: {}", customConfFilePath);
                log.error(ex, msg);
                throw new RuntimeException(msg, ex);
            }
        }

        //取組態資料 - START
        idEncodeVer = getString("idencode.idVer");

        // LinkedHashMap keeps insertion order: multilang locales first, then locale select
        // options; a locale in both lists keeps its position from the first loop.
        this.langLabels = new LinkedHashMap<>();
        String[] defaultLangs = {"en", "zh_TW"};
        this.multilangLocales = getCustomStringArray("multilang.locales", defaultLangs);

        String[] configuredLocales = multilangLocales;
        for (String localeName : configuredLocales) {
            // Label key is lang.label plus the locale name, for example lang.label.zh_TW.
            langLabels.put(localeName, getString("lang.label." + localeName));
        }

        String[] localeSelectOptionsBuf = getCustomStringArray("eip.localeSelect.locales", defaultLangs);
        this.localeSelectOptions = new String[localeSelectOptionsBuf.length];

        for (int i = 0; i < localeSelectOptionsBuf.length; i++) {
            // The result of getClosestLocale, not the raw configured name, becomes both the option
            // and the label key.
            this.localeSelectOptions[i] = LocaleUtils.getClosestLocale(localeSelectOptionsBuf[i]);

            langLabels.put(localeSelectOptions[i], getString("lang.label." + localeSelectOptions[i]));
        }

        this.pwdDefaultValue = getCustomString("eip.password.default", "0000");
        this.pwdMinLength = getCustomInt("eip.password.length.min", 8);
        // Checked before the pattern is built, so the pattern never gets a length under 1.
        if(pwdMinLength < 1) {
            throw new RuntimeException("eip.password.length.min cannot less than 1.");
        }
        // MessageFormat treats '{' as a literal brace, so with the default 8 the pattern becomes
        // (?=.*\d)(?=.*[a-zA-Z])[0-9a-zA-Z]{8,}.
        this.pwdPattern = MessageFormat.format("(?=.*\\d)(?=.*[a-zA-Z])[0-9a-zA-Z]'{'{0},}", pwdMinLength);
        this.pwdMaxEffectiveDays = getCustomInt("eip.password.effectiveDays.max", 90);
        this.pwdMinEffectiveDays = getCustomInt("eip.password.effectiveDays.min", 1);
        this.pwdMaxWrongTimes = getCustomInt("eip.password.maxWrongTimes", 5);
        this.pwdMaxTotalWrongTimes = getCustomInt("eip.password.maxTotalWrongTimes", 0);
        // Only values above 99 are rejected here.
        if(pwdMaxTotalWrongTimes > 99) {
            throw new RuntimeException("eip.password.maxTotalWrongTimes cannot greater than 99.");
        }
        this.pwdUnrepeatableCount = getCustomInt("eip.password.unrepeatable.count", 3);
        this.pwdUnrepeatableDays = getCustomInt("eip.password.unrepeatable.days", 0);
        this.mailServer = getCustomString("eip.mail.serverhost", "mail.example");
        this.mailFromName = getCustomString("eip.mail.fromName", "PccFramework");
        this.mailFromAddr = getCustomString("eip.mail.fromAddr", "xxx@mail.example");
        this.isSchedulingEnable = getCustomBoolean("eip.scheduling.enable", false);
        // This local string shadows the char field, which is therefore set through this.
        String serverType = getCustomString("eip.server.type", "develop");
        // Matching is case-sensitive, so Formal or TEST also yield D.
        if("formal".equals(serverType)) {
            this.serverType = 'F';
        } else if("test".equals(serverType)) {
            this.serverType = 'T';
        } else {
            this.serverType = 'D';
        }
        ssoAuth = getCustomBoolean("ssoAuth", true);
        emailModifiable = getCustomBoolean("emailModifiable", true);
        useSsoSystemKey = getCustomBoolean("useSsoSystemKey", false);
        ssoUrl = getCustomString("ssoUrl", null);
        ssoLoginUri = getCustomString("ssoLoginUri", null);
        ssoLogoutUri = getCustomString("ssoLogoutUri", null);
        modifyPwdUri = getCustomString("modifyPwdUri", null);
        serverCount = getCustomInt("serverCount", 1);

        // eipLocale=ssoLocale
        String[] eipLocaleToSsoLocale = getStringArray("eipLocaleToSsoLocale");
        String localeString;
        String[] locales;
        for(String eipLocale : eipLocaleToSsoLocale) {
            localeString = eipLocale;
            // Each entry needs an equals sign: zh_TW=zh-TW maps zh_TW to zh-TW; without one,
            // locales[1] throws ArrayIndexOutOfBoundsException, and text after a second equals
            // sign is dropped.
            locales = localeString.split("=");
            eipLocaleToSsoLocaleMap.put(locales[0], locales[1]);
        }

        // ssoLocale=eipLocale
        String[] ssoLocaleToSsoLocale = getStringArray("ssoLocaleToEipLocale");
        for(String eipLocale : ssoLocaleToSsoLocale) {
            localeString = eipLocale;
            locales = localeString.split("=");
            // Same entry format as above, with the SSO locale as the key.
            ssoLocaleToEipLocaleMap.put(locales[0], locales[1]);
        }

        eipSystemKey = getString("eipSystemKey");
    }


    //取自訂組態 - START
    private final String getCustomString(String key, final String defaultValue) {
        String value = customConf.getString(key);
        // Commons Configuration returns null for an absent key, which selects defaultValue; a null
        // default leaves the field null.
        return value == null ? defaultValue : value;
    }

    private final int getCustomInt(String key, final int defaultValue) {
        // Passing null as the fallback distinguishes an absent key; a value that cannot be
        // converted to an integer makes Commons Configuration throw.
        Integer value = customConf.getInteger(key, null);
        return value == null ? defaultValue : value;
    }

    private final String[] getCustomStringArray(String key, final String[] defaultValue) {
        // Commons Configuration splits a comma-separated value into separate entries by default,
        // so en,zh_TW yields two locales.
        String[] value = customConf.getStringArray(key);
        // 未設定時回傳空陣列，此時採用預設值
        return value == null || value.length == 0 ? defaultValue : value;
    }

    public final boolean getCustomBoolean(String key, final boolean defaultValue) {
        // Absent key gives defaultValue; unlike the other helpers this one is public.
        Boolean value = customConf.getBoolean(key, null);
        return value == null ? defaultValue : value;
    }
    //取自訂組態 - END


    //取default組態 - START
    private void checkValue(String key, Object value) {
        if (value == null) {
            String msg = StringUtils.format("Key({}) not found in {}", key, customConfFilePath);
            throw new RuntimeException(msg);
        }
    }
    //取default組態 - END

    public static String getIdEncodeVer() {
        return I.idEncodeVer;
    }
    public static String[] getLocaleSelectOptions(){
        return I.localeSelectOptions;
    }
    /**
     * Returns the shared label map itself, covering both locale lists; changes by a caller affect
     * every later reader.
     */
    public static Map<String, String> getLocaleSelectOptions2(){
        return I.langLabels;
    }
    public static boolean isSchedulingEnable() {
        return I.isSchedulingEnable;
    }
    public static char getServerType() {
        return I.serverType;
    }
    public static String getDsName() {
        return I.dsName;
    }
    public static boolean isEmailModifiable() {
        return I.emailModifiable;
    }
    public static boolean isSSOAuth(){
        return I.ssoAuth;
    }
    public static boolean isUseSsoSystemKey(){
        return I.useSsoSystemKey;
    }
    public static String getSSOUrl(){
        return I.ssoUrl;
    }
    public static String getSSOLoginUrl(){
        // Concatenates ssoUrl and ssoLoginUri with no separator added, so one of them must carry
        // any slash needed.
        return I.ssoUrl + I.ssoLoginUri;
    }
    public static String getSSOLogoutUrl(){
        return I.ssoUrl + I.ssoLogoutUri;
    }
    public static String getModifyPwdUrl(){
        return I.ssoUrl + I.modifyPwdUri;
    }
    public static int getServerCount(){
        return I.serverCount;
    }
    /**
     * Raw Map whose keys and values are the String halves of each configured entry.
     */
    public static Map getEipLocaleToSsoLocaleMap(){
        return I.eipLocaleToSsoLocaleMap;
    }
    public static Map getSsoLocaleToEipLocaleMap(){
        return I.ssoLocaleToEipLocaleMap;
    }
    /**密碼預設值**/
    public static String getPasswordDefaultvalue(){
        return I.pwdDefaultValue;
    }
    public static int getPasswordMinlength(){
        return I.pwdMinLength;
    }
    public static String getPasswordPattern(){
        return I.pwdPattern;
    }
    public static int getPwdMaxEffectiveDays(){
        return I.pwdMaxEffectiveDays;
    }
    public static int getPwdMinEffectiveDays(){
        return I.pwdMinEffectiveDays;
    }
    public static int getPwdMaxWrongTimes(){
        return I.pwdMaxWrongTimes;
    }
    public static int getPwdMaxTotalWrongTimes(){
        return I.pwdMaxTotalWrongTimes;
    }
    public static int getPwdUnrepeatableCount(){
        return I.pwdUnrepeatableCount;
    }
    public static int getPwdUnrepeatableDays(){
        return I.pwdUnrepeatableDays;
    }
    public static String getMailServer() {
        return I.mailServer;
    }
    public static String getMailFromName() {
        return I.mailFromName;
    }
    public static String getMailFromAddr() {
        return I.mailFromAddr;
    }

    /**
     * Returns the configured array itself, not a copy.
     */
    public static String[] getMultiLangLocales() {return I.multilangLocales;}

    public static String getEipSystemKey() {return I.eipSystemKey;}

}
