package com.welbera.androidiptv.main

/** The phone destination of the main screen: the same screen. */
class MainFragmentMobile : MainFragment()
