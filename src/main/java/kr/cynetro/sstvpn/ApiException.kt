/*
 * Error carrying a status code (0 for local failures) and an optional error code.
 */
package kr.cynetro.sstvpn

class ApiException(val statusCode: Int, val errorCode: String?, message: String) : Exception(message)
