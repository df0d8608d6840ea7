package com.branorel.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Random;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class ASEtc {
	
	private ASEtc() {}
	
	/**
	 * Captured once at class load so runInMainThread can post to the UI thread from any thread.
	 */
	private static final Looper mainLooper = Looper.getMainLooper();

	/**
	 * This method simply get the content of an {@link InputStream} into a byte array.
	 * 
	 * @param stream
	 *		An InputStream to read.
	 * @return
	 *		A byte array containing the bytes of the provided input stream.
	 * @throws IOException
	 *		If an I/O error occurs while reading the input stream or if the stream was closed.
	 */
	public static byte[] streamToByteArray(InputStream stream) throws IOException {
		// Reads one byte at a time until end of stream; the stream is not closed here, so the
		// caller owns it.
		ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
		int nextValue = stream.read();

		while(nextValue != -1) {
			byteArrayStream.write(nextValue);
			nextValue = stream.read();
		}

		return byteArrayStream.toByteArray();
	}

	/**
	 * This method generates a random 20-character String.
	 * 
	 * @return
	 *		Random generated {@link String} consisting of Latin letters and digits.
	 */
	public static String generateString() {
		Random rng = new Random();
		String characters = "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm1234567890";
		return generateString(rng, characters, 20);
	}
	
	/**
	 * The length must be non-negative and characters non-empty, or nextInt and the array
	 * allocation throw; characters repeat, so the result is not unique.
	 */
	public static String generateString(Random rng, String characters, int length) {
		char[] text = new char[length];
		for (int i = 0; i < length; i++)
		{
			text[i] = characters.charAt(rng.nextInt(characters.length()));
		}
		return new String(text);
	}
	
    /**
	 * Вспомогательный метод делегирования вызова метода объекта в главный поток.
	 * 
	 * @param invoker
	 *			Объект, метод которого вызывается.
	 * @param isDeclareMethod
	 *			Является ли вызываемый метод методом, определенным непосредственно в данном объекте, или
	 *			же являющийся методом, определенным в родительских классах (является или нет public).
	 * @param methodName
	 *			Строка, содержащая имя вызываемого метода. 
	 * @param parameters
	 *			Набор аргументов, передаваемых в метод.
	 */
	public static void runInMainThread(final Object invoker, final boolean isDeclareMethod, 
									   final String methodName, final Object... parameters) {
		
		// The call runs later on the main thread, so the caller gets no result or exception;
		// failures are only printed.
		Message.obtain(new Handler(mainLooper), new Runnable() {

			@Override
			public void run() {
				try {
					Class<?>[] classes = new Class<?>[parameters.length];
					
					for (int i = 0; i < parameters.length; i++) {
						// Parameter types come from runtime classes, so a primitive parameter
						// (boxed to Integer) or a supertype parameter will not match, and a null
						// argument throws inside the try.
						classes[i] = parameters[i].getClass();
					}
					
					Method method;
					if (isDeclareMethod) {
						method = invoker.getClass().getDeclaredMethod(methodName, classes);
					} else {
						method = invoker.getClass().getMethod(methodName, classes);
					}
					
					// Lets private methods found via getDeclaredMethod be invoked.
					method.setAccessible(true);
					method.invoke(invoker, parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}).sendToTarget();
	}

}
