package com.dalsalin.sortchinese.ccimep_lite;

	/** Automatically generated file. DO NOT MODIFY */
	public final class BuildConfig {
	    public final static boolean DEBUG = false;
	}
