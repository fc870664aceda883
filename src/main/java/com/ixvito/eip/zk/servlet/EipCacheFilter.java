/*
 * Works out a last-modified date for stylesheet and image requests under the filter's URL pattern,
 * for the inherited AbstractCacheFilter to use. The date is built once, when the class loads, from
 * the date fields after the last "@EIP V" marker in the BaseConf version string. If the marker is
 * missing, the version is "Undetected", or parsing fails, the class-load time is used instead.
 * getLastModified returns that one shared date for every matching suffix and null for anything
 * else.
 */
package com.ixvito.eip.zk.servlet;

import com.ixvito.base.conf.BaseConf;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.servlet.AbstractCacheFilter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

/**
 * <pre>
 * <strong>檔案／類別／方法名稱：</strong>EipCacheFilter.java
 * <strong>檔案說明：</strong>瀏覽器快取控制 Filter
 * </pre>
 */
@WebFilter(filterName = "EipCacheFilter", urlPatterns = { "/zkau/web/*" })
public class EipCacheFilter extends AbstractCacheFilter {
    private static final Logger log = LoggerFactory.getLogger(EipCacheFilter.class);
    /** EIP V 的版本日期. */
    private static Date EIP_VERSION_DATE; 
    /** 要設定快取的檔案格式. */
    private static String[] files = {".css", ".gif", ".jpg", ".png"};
    /** EIP_VERSION_DATE 靜態初始化. */
    static {
        // Only the last marker counts, because the search uses lastIndexOf.
        String ver = BaseConf.getVersion();
        int pos = ver.lastIndexOf("@EIP V");
        if ("Undetected".equals(ver) || pos < 0) {
            EIP_VERSION_DATE = new Date();
        } else {
            // Adding 6 skips the six characters of "@EIP V", so only the dot-separated fields
            // after the marker are left.
            ver = ver.substring(pos + 6);
            String[] patterns = new String[] {"yyyy", "MM", "dd", "HH", "mm"};
            StringBuilder format = new StringBuilder();
            // The limit of -1 keeps trailing empty fields. Any such field after the year is paired
            // with a pattern letter like any other field.
            String[] strs = ver.split("\\.", -1);            
            StringBuilder date_str = new StringBuilder();
            for (int i = 0, p = 0; i < strs.length && p < patterns.length; i++) {
                String str = strs[i];
                // Fields are skipped until one is exactly four characters long, which is taken as
                // the year. From then on each field is taken in turn, up to five in all. For
                // example, a tail of fields with 2, 4, 2, 2 characters skips the first field and
                // builds the pattern yyyyMMdd.
                if (p > 0 || str.length() == 4) {
                    date_str.append(str);
                    format.append(patterns[p++]);                    
                }
            }
            // If the collected text does not match the built pattern, parse throws ParseException,
            // and the date falls back to the current time.
            try {
                EIP_VERSION_DATE = new SimpleDateFormat(format.toString()).parse(date_str.toString());
            } catch (ParseException e) {
                log.error(e);
                EIP_VERSION_DATE = new Date();
            }
        }
    }

    // The check is a case-sensitive endsWith on the four suffixes. A path ending ".png" gets the
    // version date, while ".PNG" or ".js" gets null.
    @Override
    protected Date getLastModified(String contentPath, HttpServletRequest request) {        
        for (String file : files) {
            if (contentPath.endsWith(file)) {
                return EIP_VERSION_DATE;
            }
        }
        return null;
    }

    // Nothing is set up or torn down here. The only state is the static date fixed at class load.
    @Override
    public void init(FilterConfig arg0) throws ServletException {}

    @Override
    public void destroy() {}
}
