/*
 * Script function decode that reverses encode's BASE64, URL and HEX methods. The charset comes
 * from the optional third argument through charset(), which EncodeFunction also uses. Invalid text
 * is rethrown as IscBizException naming the method and the text.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 decode(文本, 方式[, 字符集])：encode 的逆运算，方式为 BASE64、URL、HEX；字符集默认 UTF-8
 */
public class DecodeFunction implements NativeFunction {
	@Override
	public String name() {
		return "decode";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args.length < 2) {
			throw new IscBizException(ResManager.loadKDString("请指定要解码的文本和解码方式。", "DecodeFunction_0", "isc-iscb-platform-formplugin"));
		}
		// Null text returns null, but only after the argument count has been checked.
		if (args[0] == null) {
			return null;
		}
		String text = String.valueOf(args[0]);
		String type = D.s(args[1]).toUpperCase();
		Charset charset = charset(args);
		try {
			switch (type) {
			case "BASE64":
				// Whitespace around Base64 text is trimmed before decoding.
				return new String(Base64.getDecoder().decode(text.trim()), charset);
			case "URL":
				return URLDecoder.decode(text, charset.name());
			case "HEX":
				// Odd-length text is rejected, e.g. "4a6" fails while "4a" gives one byte. Bad hex
				// digits raise NumberFormatException, a subclass of IllegalArgumentException, so
				// both cases reach the catch below.
				if (text.length() % 2 != 0) {
					throw new IllegalArgumentException(text);
				}
				byte[] bytes = new byte[text.length() / 2];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
				}
				return new String(bytes, charset);
			default:
				throw new IscBizException(String.format(ResManager.loadKDString("不支持的解码方式：%s", "DecodeFunction_1", "isc-iscb-platform-formplugin"), type));
			}
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("不是有效的 %1$s 文本：%2$s", "DecodeFunction_2", "isc-iscb-platform-formplugin"), type, text), e);
		}
	}

	static Charset charset(Object[] args) {
		String name = args.length > 2 ? D.s(args[2]) : null;
		// A missing or null third argument means UTF-8.
		return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
	}
}
