/*
 * Static helpers for an Android app: reading a stream into text, AES-encrypting text to Base64,
 * building and parsing URL query strings, making data URIs, copying a stream into a file through a
 * temporary file, and mapping file extensions to MIME types. The encryption path shares one lazily
 * created Cipher. encryptAesBase64 gets it from getCipher and reinitialises it for each call. The
 * stream helpers release their resources through closeQuietly, which ignores failures on close.
 */
package net.jaldelia.android.melt_base;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.security.Key;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DataUtils {
	// Placeholder: supply the 16-byte AES key here.
	private static final byte[] keyBytes = new byte[16];
	private static final Key secretKey = new SecretKeySpec(keyBytes, "AES");
	private static Object cipherLock = null;
	private static Cipher cipher = null;
	
	/**
	 * Reads the whole stream as text, using the given buffer or a new one if it is null.
	 */
	public static String readStream(InputStream inputStream, char[] buff) {
		BufferedReader r = null;
		InputStreamReader ir = null;
		StringBuilder sb = new StringBuilder();
		int read;
		
		if(buff == null) {
			// A 4000-char buffer is used when the caller passes none; a caller's buffer can be
			// reused across calls.
			buff = new char[4000];
		}
		
		try {
			ir = new InputStreamReader(inputStream);
			r = new BufferedReader(ir);
			
			// read returns -1 at end of stream, and a read may fill only part of the buffer, so
			// only the first read chars are appended.
			read = r.read(buff);
			while(read >= 0) {
				sb.append(buff, 0, read);
				read = r.read(buff);
			}
			
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			closeQuietly(r);
			closeQuietly(ir);
		}
		
		return sb.toString();
	}


	public static String encryptAesBase64(String data) {
		try {
			Cipher c = getCipher();
			byte[] encVal;
			// The cipher is one shared stateful object, so init and doFinal run together under its
			// monitor to keep another thread from reinitialising it between them.
			synchronized (c) {
				c.init(Cipher.ENCRYPT_MODE, secretKey);
				encVal = c.doFinal(data.getBytes());
			}
			// NO_WRAP keeps the Base64 text on one line with no newline characters.
			return Base64.encodeToString(encVal, Base64.NO_WRAP);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public static String buildQuery(HashMap<String, String> parameters) {
		StringBuilder sb = new StringBuilder();
		
		if(parameters.size() > 0) {
			for(String key: parameters.keySet()) {
				sb.append(key).append("=").append(URLEncoder.encode(parameters.get(key))).append("&");
			}
			// Drops the trailing '&' after the last pair, e.g. {a="1 2"} gives "a=1+2&" and then
			// "a=1+2". Keys are not encoded, and pair order follows HashMap iteration.
			sb.deleteCharAt(sb.length() - 1);
		}
		
		return sb.toString();
	}

	public static String toDataUri(byte[] bytes, String mime) {
		return "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * Synchronized on the class, so the cipher is created once, and every later call returns that
	 * same instance.
	 */
	public static synchronized Cipher getCipher() {
		if(cipher == null) {
			Object lock = new Object();
			
			if(cipherLock == null) {
				cipherLock = lock;
			}
			
			synchronized (cipherLock) {
				if(cipher == null) {
					try {
						cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				}
				cipherLock = null;
			}
		}
		
		return cipher;
	}
	
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception ioe) {
			// swallow
		}
	}

	public static boolean copyStreamToFile(File file, InputStream input, long length) {
		FileOutputStream os = null;
		ReadableByteChannel inChannel =  null;
		FileChannel outChannel = null;
		File target, tmp;
		String tmpName;
		File dir;

		dir = file.getParentFile();
		
		// An existing target is deleted first so the rename can take its place. For a new target,
		// the parent directories are created.
		if(file.exists() == false) {
			dir.mkdirs();
		} else {
			file.delete();
		}
		
		try {
			// The name comes from the current thread's hash code, so threads writing into the same
			// directory usually use different temporary files.
			tmpName = "tmp_" + Integer.toHexString(Thread.currentThread().hashCode());
			inChannel = Channels.newChannel(input);
			target = file;
			tmp = new File(dir.getPath() + "/" + tmpName);
			
			if(tmp.exists() == false) {
				tmp.createNewFile();
			}
			
			os = new FileOutputStream(tmp, false);
			outChannel = os.getChannel();
			
			// Copies at most length bytes into the file from position 0, and fewer if the input
			// ends sooner.
			outChannel.transferFrom(inChannel, 0, length);
			os.flush();
			
			// Closed before the rename so all written data is flushed and the file is no longer
			// held open.
			DataUtils.closeQuietly(outChannel);
			DataUtils.closeQuietly(os);
			DataUtils.closeQuietly(inChannel);
			
			if(tmp.renameTo(target) == false) {
				tmp.delete();
				return false;
			}

			return true;
		} catch (java.io.IOException ex) {
			return false;
		} finally {
			DataUtils.closeQuietly(outChannel);
			DataUtils.closeQuietly(os);
			DataUtils.closeQuietly(inChannel);
		}
	}
	
	public static HashMap<String, String> parseQuery(String queryString) {
		String[] pairs = queryString.split("&");
		HashMap<String, String> params = new HashMap<>();
		String[] keyValue;
		
		for(String pair: pairs) {
			// A limit of 2 keeps later '=' in the value: "a=b=c" maps a to "b=c". Pairs without
			// '=' are skipped, values are not decoded, and a repeated key keeps its last value.
			keyValue = pair.split("=", 2);
			
			if(2 <= keyValue.length) {
				params.put(keyValue[0], keyValue[1]);
			}
		}
		
		return params;
	}

	/**
	 * The match is case-sensitive, and any other extension gives null.
	 */
	public static String getMimeType(String path) {
		String mime = null;

		if (path.endsWith(".png")) {
			mime = "image/png";
		} else if (path.endsWith(".js")) {
			mime = "text/javascript";
		} else if(path.endsWith(".html") || path.endsWith(".php")) {
			mime = "text/html";
		}

		return mime;
	}
	
	public static boolean isNullOrEmpty(String string) {
		return (string == null) || string.isEmpty();
	}
}
