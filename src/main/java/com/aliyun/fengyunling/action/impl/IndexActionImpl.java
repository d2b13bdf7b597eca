/*
 * Implements IndexAction with an init method that performs no work.
 */
package com.aliyun.fengyunling.action.impl;

import com.aliyun.fengyunling.action.IndexAction;

public class IndexActionImpl implements IndexAction {
	
	@Override
	public void init() {
	}
}
