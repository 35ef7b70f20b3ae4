package com.solrodex.sgp.common;

import com.solrodex.sgp.SgpAppBean;

public class SgpApplication extends SgpAppBean {

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
