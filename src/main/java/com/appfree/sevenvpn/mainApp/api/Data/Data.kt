/*
 * Every property is nullable because any key may be missing from the backend's JSON. Ad pairs each
 * channel's version list with a VersionConfig that names the pre and server files and carries an
 * update offer. ServerConfig and Category hold the raw list, whose configs are Base64 strings.
 * ServerManager turns these into ParsedServerConfig, ParsedCategory and StrConfig.
 */
package com.appfree.sevenvpn.mainApp.api.Data

// The backend's JSON, read by Gson, and the lists that ServerManager builds from it.

data class Ad(
    val blackVersions: List<Int>?,
    val blackConfig: VersionConfig?,
    val playVersions: List<Int>?,
    val playConfig: VersionConfig?,
    val commonVersions: List<Int>?,
    val commonConfig: VersionConfig?
)

/**
 * In the tests, a build matched by commonVersions [301] fetches its pre and serverFile values as
 * files/p.json and files/s.json.
 */
data class VersionConfig(
    val pre: String?,
    val serverFile: String?,
    val update: Update?
)

/**
 * checkUpdate offers this only when switch is true and lastVersion is above the running version.
 * In the tests 302 is offered, while 301 counts as up to date.
 */
data class Update(
    val switch: Boolean?,
    val lastVersion: Int?
)

data class ServerConfig(
    val default: String?,
    val type: Int?,
    val o: Int?,
    val s: Int?,
    val retry: Int?,
    val defaults: Map<String, String?>?,
    val switch: Boolean?,
    val categories: List<Category>?
)

data class Category(
    val visible: Boolean?,
    val name: String?,
    val img: String?,
    val configs: List<String>?
)

/**
 * ping and ip are var because pinging fills them in place. A ping of -1 means no answer, and null
 * means not pinged yet.
 */
data class StrConfig(
    val config: String?,
    val decrypted: String?,
    var ping: Int?,
    var ip: String?,
    val img: String?,
    val name: String?,
    val configName: String?
)

data class ParsedCategory(
    val visible: Boolean?,
    val name: String?,
    val img: String?,
    val configs: MutableList<StrConfig>?
)

data class ParsedServerConfig(
    var default: String?,
    var p1: String?,
    var type: Int?,
    var o: Int?,
    var s: Int?,
    var retry: Int?,
    var defaults: Map<String, String?>?,
    var categories: MutableList<ParsedCategory>?,
    var switch: Boolean?
)
