// Stand-in for the host platform's data centre accounts (kd.bos.dc): this environment has the one
// data centre of the request context.
package kd.bos.dc.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public class AccountUtils {
	public static List<Account> getAllAccountsOfCurrentEnv() {
		RequestContext ctx = RequestContext.get();
		return Collections.singletonList(new Account(ctx.getAccountId(), ctx.getAccountId(), ctx.getTenantId()));
	}
}
