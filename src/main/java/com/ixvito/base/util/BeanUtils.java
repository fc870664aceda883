package com.ixvito.base.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 存取 bean 屬性: Map (如 MapBean) 以 key 存取, 其他物件以 JavaBean 的 getter/setter 存取.
 */
public class BeanUtils {

	private BeanUtils() {
	}

	public static Object getProperty(Object bean, String property) {
		if (bean instanceof Map) {
			return ((Map<?, ?>) bean).get(property);
		}
		Method getter = getDescriptor(bean, property).getReadMethod();
		if (getter == null) {
			throw new IllegalArgumentException("No getter for property '" + property + "' of " + bean.getClass().getName());
		}
		return invoke(bean, getter);
	}

	@SuppressWarnings("unchecked")
	public static void setProperty(Object bean, String property, Object value) {
		if (bean instanceof Map) {
			((Map<String, Object>) bean).put(property, value);
			return;
		}
		Method setter = getDescriptor(bean, property).getWriteMethod();
		if (setter == null) {
			throw new IllegalArgumentException("No setter for property '" + property + "' of " + bean.getClass().getName());
		}
		invoke(bean, setter, value);
	}

	/**
	 * 將 src 的指定屬性複製到 dest.
	 */
	public static void copyProperties(Object src, Object dest, String[] properties) {
		for (String property : properties) {
			setProperty(dest, property, getProperty(src, property));
		}
	}

	private static PropertyDescriptor getDescriptor(Object bean, String property) {
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
				if (pd.getName().equals(property)) {
					return pd;
				}
			}
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException("No property '" + property + "' in " + bean.getClass().getName());
	}

	private static Object invoke(Object bean, Method method, Object... args) {
		try {
			return method.invoke(bean, args);
		} catch (Exception e) {
			throw new RuntimeException("Cannot invoke " + method, e);
		}
	}
}
