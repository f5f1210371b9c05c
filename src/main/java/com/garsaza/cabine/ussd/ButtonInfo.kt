/*
 * Pairs a view's id string with its text; either may be null.
 */
package com.garsaza.cabine.ussd

data class ButtonInfo(val viewId: String?, val text: String?)
