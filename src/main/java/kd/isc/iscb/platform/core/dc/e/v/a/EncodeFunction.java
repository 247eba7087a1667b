/*
 * Script function encode that converts text to bytes in the chosen charset. It then returns
 * Base64, URL form encoding, hex, or an MD5, SHA-1 or SHA-256 digest as lowercase hex. The method
 * name is matched case-insensitively. digest and hex are package helpers also used by
 * calc_eas_pwd.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 encode(文本, 方式[, 字符集])：方式为 BASE64、URL、HEX，或摘要 MD5、SHA1、SHA256（结果为小写十六进制）；字符集默认 UTF-8
 */
public class EncodeFunction implements NativeFunction {
	@Override
	public String name() {
		return "encode";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args.length < 2) {
			throw new IscBizException(ResManager.loadKDString("请指定要编码的文本和编码方式。", "EncodeFunction_0", "isc-iscb-platform-formplugin"));
		}
		if (args[0] == null) {
			return null;
		}
		String type = D.s(args[1]).toUpperCase();
		Charset charset = DecodeFunction.charset(args);
		// Non-string values are converted with String.valueOf, so 12 encodes as "12".
		byte[] bytes = String.valueOf(args[0]).getBytes(charset);
		switch (type) {
		case "BASE64":
			return Base64.getEncoder().encodeToString(bytes);
		case "URL":
			try {
				// URL encoding works on the string rather than the bytes, and URLEncoder's form
				// encoding turns spaces into "+".
				return URLEncoder.encode(String.valueOf(args[0]), charset.name());
			} catch (UnsupportedEncodingException e) {
				throw new IscBizException(e.getMessage(), e);
			}
		case "HEX":
			return hex(bytes);
		case "MD5":
			return hex(digest("MD5", bytes));
		case "SHA1":
			return hex(digest("SHA-1", bytes));
		case "SHA256":
			return hex(digest("SHA-256", bytes));
		default:
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的编码方式：%s", "EncodeFunction_1", "isc-iscb-platform-formplugin"), type));
		}
	}

	static byte[] digest(String algorithm, byte[] bytes) {
		try {
			return MessageDigest.getInstance(algorithm).digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Writes the high nibble, then the low one. The & 0xF masks the sign extension, so
			// byte -1 gives "ff". Character.forDigit yields lowercase letters.
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
