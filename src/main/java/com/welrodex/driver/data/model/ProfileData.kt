/*
 * Gson-mapped profile with nullable driver, company and vehicle, like LoginData without its token.
 */
package com.welrodex.driver.data.model

data class ProfileData(val driver: Driver?, val company: Company?, val vehicle: Vehicle?)
