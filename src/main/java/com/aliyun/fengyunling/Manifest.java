/*
 * Exposes one custom Android permission name as a compile-time string constant.
 */
package com.aliyun.fengyunling;

public final class Manifest {
	public static final class permission {
		public static final String privateUse = "android.permission.fengyunling.privateUse";
	}
}
