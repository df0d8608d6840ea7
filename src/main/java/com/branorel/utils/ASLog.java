package com.branorel.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * Класс, позволяющий выводить данные в лог. Можно выводить сообщения об
 * ошибках, предупреждениях, информацию и отладочную информацию, т.е.
 * варианты, в полной мере соответствующие соответствующим среднего
 * приоритета методам класса {@link Log}.
 *
 */
public final class ASLog {
	
	/**
	 * Static helpers only; the private constructor prevents instances.
	 */
	private ASLog() {}
	
	/**
	 * Declared for callers to check; none of the methods here consult it.
	 */
	public static final boolean IS_JOURNALING = true;
	
	public static final String LOG_TAG_DEFAULT = "defaultLoggingTag";
	public static final String LOG_TAG_2 = "secondLoggingTag";
	public static final String LOG_TAG_3 = "thirdLoggingTag";
	public static final String LOG_TAG_4 = "fourthLoggingTag";

	/**
	 * Nesting in logged collections is indented with one tab per level.
	 */
	private static final String TAB_SPACE = "\t";

	/**
	 * Функция логирования на уровне, позволяющем осведомить о
	 * невосстановимой ошибке, оказающий непосредственное воздействие на
	 * пользователя (ошибка не исключает возможность продолжения работы
	 * программы), тэг логирования задан по умолчанию.
	 *
	 * @param objectsToLog Объекты для логирования.
	 */
	public static void defaultAssert(Object... objectsToLog) {
		loggingAssert(LOG_TAG_DEFAULT, objectsToLog);
	}

	/**
	 * Функция логирования на уровне, позволяющем осведомить о
	 * восстановимой ошибке, оказающий непосредственное воздействие на
	 * пользователя (ошибка не исключает возможность работы пользователя с
	 * приложением), тэг логирования задан по умолчанию.
	 *
	 * @param objectsToLog Объекты для логирования.
	 */
	public static void defaultError(Object... objectsToLog) {
		loggingError(LOG_TAG_DEFAULT, objectsToLog);
	}

	/**
	 * Функция логирования на уровне, позволяющем осведомить но
	 * возникновении нежелательной или потенциально опасной ситуации, тэг
	 * логирования задан по умолчанию.
	 *
	 * @param objectsToLog Объекты для логирования.
	 */
	public static void defaultWarning(Object... objectsToLog) {
		loggingWarning(LOG_TAG_DEFAULT, objectsToLog);
	}

	/**
	 * Функция логирования на уровне, позволяющем осведомить о успешном
	 * завершении какого-либо этапа работы приложения, тэг логирования
	 * задан по умолчанию.
	 *
	 * @param objectsToLog Объекты для логирования.
	 */
	public static void defaultInformation(Object... objectsToLog) {
		loggingInformation(LOG_TAG_DEFAULT, objectsToLog);
	}

	/**
	 * Функция логирования на уровне, предназначенном для отладки
	 * приложения, не нагружает производительность в связи с малым
	 * количеством выводимой информации, тэг логирования задан по
	 * умолчанию.
	 *
	 * @param objectsToLog Объекты для логирования.
	 */
	public static void defaultDebug(Object... objectsToLog) {
		loggingDebug(LOG_TAG_DEFAULT, objectsToLog);
	}

	/**
	 * Функция логирования на уровне, чрезмерного, зачастую, для
	 * использования при отладке и профилировании, тэг логирования задан
	 * по умолчанию.
	 *
	 * @param objectsToLog Объекты для логирования.
	 */
	public static void defaultVerbose(Object... objectsToLog) {
		loggingVerbose(LOG_TAG_DEFAULT, objectsToLog);
	}

	/**
	 * Функция логирования на уровне, позволяющем осведомить о
	 * невосстановимой ошибке, оказающий непосредственное воздействие на
	 * пользователя (ошибка не исключает возможность продолжения работы
	 * программы).
	 *
	 * @param loggingTag   Тэг логирования.
	 * @param objectsToLog Объекты для логирования.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static void loggingAssert(String loggingTag, Object... objectsToLog) {
		// Each argument is logged as its own entry, each prefixed with the caller location.
		for (Object someObject : objectsToLog) {
			Log.wtf(loggingTag, getLocation() + getStringForObject(someObject, 0));
		}
	}

	/**
	 * Функция логирования на уровне, позволяющем осведомить о
	 * восстановимой ошибке, оказающий непосредственное воздействие на
	 * пользователя (ошибка не исключает возможность работы пользователя с
	 * приложением).
	 *
	 * @param loggingTag   Тэг логирования.
	 * @param objectsToLog Объекты для логирования.
	 */
	public static void loggingError(String loggingTag, Object... objectsToLog) {
		for (Object someObject : objectsToLog) {
			Log.e(loggingTag, getLocation() + getStringForObject(someObject, 0));
		}
	}

	/**
	 * Функция логирования на уровне, позволяющем осведомить но
	 * возникновении нежелательной или потенциально опасной ситуации.
	 *
	 * @param loggingTag   Тэг логирования.
	 * @param objectsToLog Объекты для логирования.
	 */
	public static void loggingWarning(String loggingTag, Object... objectsToLog) {
		for (Object someObject : objectsToLog) {
			Log.w(loggingTag, getLocation() + getStringForObject(someObject, 0));
		}
	}

	/**
	 * Функция логирования на уровне, позволяющем осведомить о успешном
	 * завершении какого-либо этапа работы приложения.
	 *
	 * @param loggingTag   Тэг логирования.
	 * @param objectsToLog Объекты для логирования.
	 */
	public static void loggingInformation(String loggingTag, Object... objectsToLog) {
		for (Object someObject : objectsToLog) {
			Log.i(loggingTag, getLocation() + getStringForObject(someObject, 0));
		}
	}

	/**
	 * Функция логирования на уровне, предназначенном для отладки
	 * приложения, не нагружает производительность в связи с малым
	 * количеством выводимой информации.
	 *
	 * @param loggingTag   Тэг логирования.
	 * @param objectsToLog Объекты для логирования.
	 */
	public static void loggingDebug(String loggingTag, Object... objectsToLog) {
		for (Object someObject : objectsToLog) {
			Log.d(loggingTag, getLocation() + getStringForObject(someObject, 0));
		}
	}

	/**
	 * Функция логирования на уровне, чрезмерного, зачастую, для
	 * использования при отладке и профилировании.
	 *
	 * @param loggingTag   Тэг логирования.
	 * @param objectsToLog Объекты для логирования.
	 */
	public static void loggingVerbose(String loggingTag, Object... objectsToLog) {
		for (Object someObject : objectsToLog) {
			Log.v(loggingTag, getLocation() + getStringForObject(someObject, 0));
		}
	}

	/*
	 * Методы предназначены для получения строк для заданного объекта,
	 * чтобы можно было выводить все содержимое элемента {@link Map},
	 * например.
	 */

	private static String getStringForObject(Object someObject, int baseTabulationNum) {
		// One tab per nesting level, e.g. level 2 gives two tabs before the value.
		final StringBuffer tabulationBuffer = new StringBuffer();
		for (int i = 0; i < baseTabulationNum; i++) {
			tabulationBuffer.append(TAB_SPACE);
		}
		final String tabulationString = tabulationBuffer.toString();
		
		// Only ArrayList and Map get expanded; other collections print through toString.
		if (someObject instanceof ArrayList) {
			return getArrayString((ArrayList<?>) someObject, baseTabulationNum);
		}
		if (someObject instanceof Map) {
			return getMapString((Map<?, ?>) someObject, baseTabulationNum);
		}
		// Null is printed as "null" instead of failing in toString.
		if (someObject == null) {
			return tabulationString + "null";
		}
		
		return tabulationString + someObject.toString();
	}

	private static String getArrayString(ArrayList<?> array, int baseTabulationNum) {
		String lineSeparator = System.getProperty("line.separator");

		final StringBuffer tabulationBuffer = new StringBuffer();
		for (int i = 0; i < baseTabulationNum; i++) {
			tabulationBuffer.append(TAB_SPACE);
		}
		final String tabulationString = tabulationBuffer.toString();

		final StringBuffer outputStringBuffer = new StringBuffer();
		// Lists print as "(" and ")" on separate lines with each element one level deeper.
		outputStringBuffer.append(tabulationString + "(" + lineSeparator);

		for (Object someObject : array) {
			outputStringBuffer.append(getStringForObject(someObject, baseTabulationNum + 1) + lineSeparator);
		}
		outputStringBuffer.append(tabulationString + ")" + lineSeparator);
		return outputStringBuffer.toString();
	}

	private static String getMapString(Map<?, ?> map, int defaultTabulationNum) {
		String lineSeparator = System.getProperty("line.separator");

		final StringBuffer tabulationBuffer = new StringBuffer();
		for (int i = 0; i < defaultTabulationNum; i++) {
			tabulationBuffer.append(TAB_SPACE);
		}
		final String tabulationString = tabulationBuffer.toString();

		final StringBuffer outputStringBuffer = new StringBuffer();
		outputStringBuffer.append(tabulationString + "{" + lineSeparator);

		// Each entry prints as key, " : ", then the value one level deeper and a line separator,
		// as list elements do.
		for (Map.Entry<?, ?> someEntry : map.entrySet()) {
			final Object key = someEntry.getKey();
			// A null key throws here.
			outputStringBuffer.append(tabulationString + key.toString() + " : ");
			final Object value = someEntry.getValue();
			outputStringBuffer.append(getStringForObject(value, defaultTabulationNum + 1) + lineSeparator);
		}

		outputStringBuffer.append(tabulationString + "}" + lineSeparator);
		return outputStringBuffer.toString();
	}

	/**
	 * Walks the stack past ASLog frames; the first frame after them is the caller, formatted as
	 * [Class:method:line].
	 */
	private static String getLocation() {
		final String className = ASLog.class.getName();
		final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
		boolean found = false;

		for (StackTraceElement trace : traces) {
			try {
				// startsWith also matches ASLog inner classes, so those frames are skipped too.
				if ((found) && (!trace.getClassName().startsWith(className))) {
					final Class<?> clazz = Class.forName(trace.getClassName());
					return "[" + getClassName(clazz) + ":" + trace.getMethodName() + ":" + trace.getLineNumber() + "]: ";
				} else if (trace.getClassName().startsWith(className)) {
					found = true;
				}
			} catch (ClassNotFoundException exc) {
				Log.e(LOG_TAG_DEFAULT, "ASLog exception", exc);
			}
		}
		
		// Fallback when no caller frame follows ASLog on the stack.
		return "[]: ";
	}

	/**
	 * Anonymous classes have an empty simple name, so the enclosing class name is used instead.
	 */
	private static String getClassName(Class<?> clazz) {
		if (clazz != null) {
			if (!TextUtils.isEmpty(clazz.getSimpleName())) {
				return clazz.getSimpleName();
			}
			return getClassName(clazz.getEnclosingClass());
		}
		
		return "";
	}

}
