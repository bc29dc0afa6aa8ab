package com.valsarel.app.ui

/**
 * Data for one welcome page; equality compares all four fields, including points.
 */
private data class WelcomePage(val emoji: String, val title: String, val text: String, val points: List<String>)
