/*
 * One recorded screen, with its path, text and input flag.
 */
package com.garsaza.cabine.ussd

data class UssdMapScreen(val path: String, val text: String, val awaitsInput: Boolean)
