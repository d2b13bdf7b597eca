/*
 * Declares a single no-argument init operation for implementations to supply.
 */
package com.aliyun.fengyunling.action;

public interface IndexAction {
	public void init();
}
