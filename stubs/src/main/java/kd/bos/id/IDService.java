// Stand-in for the host platform's id service (kd.bos): increasing long ids, unique across runs
// (the clock in milliseconds times 1024, plus one per id taken in the same millisecond).
package kd.bos.id;

public class IDService {
	private static final IDService INSTANCE = new IDService();
	private long last;

	public static IDService get() {
		return INSTANCE;
	}

	public synchronized long genLongId() {
		last = Math.max(last + 1, System.currentTimeMillis() << 10);
		return last;
	}
}
