/*
 * Script function calc_eas_pwd returns the Base64 of the MD5 digest of the text's UTF-8 bytes,
 * unlike encode's MD5, which returns hex. A missing argument, or one for which D.s gives null,
 * returns null. It reuses EncodeFunction.digest.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 calc_eas_pwd(明文密码)：EAS 用户密码的存储形式（明文 UTF-8 字节的 MD5 摘要，Base64 编码），
 * 用于比对或写入 EAS 的用户表；空密码返回 null
 */
public class CalcEasPwd implements NativeFunction {
	@Override
	public String name() {
		return "calc_eas_pwd";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String password = args.length > 0 ? D.s(args[0]) : null;
		if (password == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(EncodeFunction.digest("MD5", password.getBytes(StandardCharsets.UTF_8)));
	}
}
