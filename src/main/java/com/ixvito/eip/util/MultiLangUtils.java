/*
 * Picks which locale-specific name property of a bean to read for the current locale, limited to
 * the locales configured in SysConf. The static block resolves each configured locale to a
 * position in multiLangs, whose entries line up one-to-one with propertyNames.
 * getCurrLocalePropertyName finds the current locale among the configured ones, and
 * getCurrLocaleValue reads that property, falling back to nameEn.
 */
package com.ixvito.eip.util;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.ArrayUtils;
import com.ixvito.base.util.BeanUtils;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.eip.conf.SysConf;

import java.util.Locale;

public class MultiLangUtils {

	private static final Logger log = LoggerFactory.getLogger(MultiLangUtils.class);

	private static int[] localesIndex = null;

	/**
	 * 本系统多国语言的取值字段的后缀
	 */
	private static String[] multiLangs = {
			"zh_TW", //使用本语系資訊
			"zh_CN", //使用本语系資訊
			"en", //使用本语系資訊
			"vi_VN", //使用本语系資訊
			"in_ID", //使用本语系資訊
			"ja_JP", //使用本语系資訊
			"ko_KR" //使用本语系資訊
	};

	/**
	 * Same order as multiLangs: entry i is the property for locale suffix i.
	 */
	private static String[] propertyNames = {
			"nameZhTw",
			"nameZhCn",
			"nameEn",
			"nameViVn",
			"nameInId",
			"nameJaJp",
			"nameKoKr"
	};

	static
	{
		// Runs once at class load; the order of configured locales matters because the first one
		// is the default.
		String localesBuf[] = SysConf.getMultiLangLocales();
		localesIndex = new int[localesBuf.length];
		for (int i = 0; i < localesBuf.length; i++)
		{
			String locale = LocaleUtils.getClosestLocale(localesBuf[i]);
			localesIndex[i] = ArrayUtils.indexOf(multiLangs, locale);
		}
	}

	public static boolean isCurrentZh()
	{
		Locale locale = LocaleUtils.getCurrentClosestLocale();
		return "zh".equals(locale.getLanguage());
	}

	public static String getCurrLocalePropertyName()
	{
		String closestLocale = LocaleUtils.getCurrentClosestLocale().toString();

		int currAvailableLocaleIndex = -1;
		for (int i = 0; i < localesIndex.length; i++)
		{
			if (closestLocale.equals(multiLangs[localesIndex[i]]))
			{
				currAvailableLocaleIndex = localesIndex[i];
				break;
			}
		}

		// No configured locale matched, so the first configured one is used.
		if (currAvailableLocaleIndex < 0)
			currAvailableLocaleIndex = localesIndex[0];

		return propertyNames[currAvailableLocaleIndex];
	}

	public static String getCurrLocaleValue(Object bean)
	{
		if (bean == null)
		{
			throw new RuntimeException("bena is null ,please first setBean() method");
		}
		String currLocalePropertyName = getCurrLocalePropertyName();
		String localValue = null;
		try
		{
			//查询不到当前语系所对应的值时以nameEn的值取代
			Object obj = BeanUtils.getProperty(bean, currLocalePropertyName);
			// localValue is still null here, so only a null property value falls back to nameEn.
			if ((obj != null && !"".equals(localValue)) == false)
			{
				localValue = BeanUtils.getProperty(bean, "nameEn").toString();
			}
			else
				localValue = obj.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return localValue;
	}

}
