/*
 * Seven fixed stage values; their declared order sets each ordinal.
 */
package com.valsarel.app.data

enum class Stage { LOGIN, BASICS, NAME, VERIFY, CHOOSE_PROFILE, INVITE_PARTNER, MAIN }
