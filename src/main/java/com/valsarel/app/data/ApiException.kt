package com.valsarel.app.data

/**
 * A typed API failure. [code] is the HTTP status; [errorCode] is the optional
 * machine-readable code taken from the response so the UI can react precisely.
 */
class ApiException(message: String, val code: Int, val errorCode: String? = null) : Exception(message)
