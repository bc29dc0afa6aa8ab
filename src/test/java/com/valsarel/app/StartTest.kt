package com.valsarel.app

import com.valsarel.stubs.touchscreen.TouchScreen

/** The README's start: the default steps (welcome tour, email code login, a profile) reach the Home tab. */
class StartTest : TouchScreen()
