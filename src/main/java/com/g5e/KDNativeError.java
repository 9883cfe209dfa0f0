/*
 * Carries a single integer error code as an unchecked Error, so the store and download classes can
 * throw it without throws clauses. Equality and hashing depend only on the exact class and the
 * code.
 */
package com.g5e;

public class KDNativeError extends Error
{
	final public static int KD_EACCES = 1;
	final public static int KD_EADDRINUSE = 2;
	final public static int KD_EADDRNOTAVAIL = 3;
	final public static int KD_EAFNOSUPPORT = 4;
	final public static int KD_EAGAIN = 5;
	final public static int KD_EALREADY = 6;
	final public static int KD_EBADF = 7;
	final public static int KD_EBUSY = 8;
	final public static int KD_ECONNREFUSED = 9;
	final public static int KD_ECONNRESET = 10;
	final public static int KD_EDEADLK = 11;
	final public static int KD_EDESTADDRREQ = 12;
	final public static int KD_EEXIST = 13;
	final public static int KD_EFBIG = 14;
	final public static int KD_EHOSTUNREACH = 15;
	final public static int KD_EHOST_NOT_FOUND = 16;
	final public static int KD_EINVAL = 17;
	final public static int KD_EIO = 18;
	final public static int KD_EILSEQ = 19;
	final public static int KD_EISCONN = 20;
	final public static int KD_EISDIR = 21;
	final public static int KD_EMFILE = 22;
	final public static int KD_ENAMETOOLONG = 23;
	final public static int KD_ENOENT = 24;
	final public static int KD_ENOMEM = 25;
	final public static int KD_ENOSPC = 26;
	final public static int KD_ENOSYS = 27;
	final public static int KD_ENOTCONN = 28;
	final public static int KD_ENO_DATA = 29;
	final public static int KD_ENO_RECOVERY = 30;
	final public static int KD_EOPNOTSUPP = 31;
	final public static int KD_EOVERFLOW = 32;
	final public static int KD_EPERM = 33;
	/**
	 * The numbering skips 34 and goes straight from KD_EPERM (33) to KD_ERANGE (35).
	 */
	final public static int KD_ERANGE = 35;
	final public static int KD_ETIMEDOUT = 36;
	final public static int KD_ETRY_AGAIN = 37;
	
	private static final long serialVersionUID = -9051448844415525341L;
	public final int code;
	
	public KDNativeError(int code)
	{
		this.code = code;
	}

	@Override
	public String toString() {
		return "KDNativeError [code=" + code + "]";
	}

	@Override
	public int hashCode() {
		// The result is 31 + code; for KD_ENOENT (24) that gives 55.
		final int prime = 31;
		int result = 1;
		result = prime * result + code;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is compared rather than instanceof, so a subclass instance never equals a plain
		// KDNativeError with the same code.
		if (getClass() != obj.getClass())
			return false;
		KDNativeError other = (KDNativeError) obj;
		if (code != other.code)
			return false;
		return true;
	}
}
