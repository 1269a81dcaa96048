/*
 * Defines two file-private string keys named for bundle arguments.
 */
package my.com.welnerel.driverapp

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
