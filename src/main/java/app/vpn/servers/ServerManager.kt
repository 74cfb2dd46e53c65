/*
 * Keeps the VPN server lists and the current server choice. It fetches a config and two server
 * files over HttpClient, stores the raw JSON in SharedPreferences, and turns each base64 entry
 * into readable text through OpenCore, grouped by category. The constructor reloads the stored ad
 * config, the lists and the selection, then picks a version config. prepare must run next to build
 * the parsed lists, because selection, pinging and URI building read them. The selected and
 * preSelected configs and four blacklists are shared state: selectRandomAsync uses the blacklists
 * to avoid configs already tried and clears them once a category runs out. Ping threads write ping
 * and ip back into the shared StrConfig objects and report progress on the UI thread.
 */
package app.vpn.servers

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.appfree.sevenvpn.mainApp.ServersActivity
import com.appfree.sevenvpn.mainApp.SplashActivity
import com.appfree.sevenvpn.mainApp.api.Data.Ad
import com.appfree.sevenvpn.mainApp.api.Data.ParsedCategory
import com.appfree.sevenvpn.mainApp.api.Data.ParsedServerConfig
import com.appfree.sevenvpn.mainApp.api.Data.ServerConfig
import com.appfree.sevenvpn.mainApp.api.Data.StrConfig
import com.appfree.sevenvpn.mainApp.api.Data.Update
import com.appfree.sevenvpn.mainApp.api.Data.VersionConfig
import com.google.gson.Gson
import com.google.gson.JsonParser
import de.blinkt.openvpn.core.OpenCore
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import util.PingUtil
import util.SimUtil

class ServerManager(private val context: Context) {
    private val client = HttpClient(context)
    private val prefs: SharedPreferences =context.getSharedPreferences("VpnApp-Shared",
        Context.MODE_PRIVATE)
    /**
     * Raw lists read by loadServers from the "servers" and "pre" keys; the decoded forms live in
     * parsedServers and parsedPreServers.
     */
    private var servers: ServerConfig? = null
    private var preServers: ServerConfig? = null
    private var versionConfig: VersionConfig? = null
    private var ad:Ad? =null
    /**
     * selected is also saved under "selected" and survives restarts, while preSelected lives only
     * in memory.
     */
    private var selected:StrConfig? = null
    private var preSelected:StrConfig? = null
    private var serversListener: ServersActivity.ProgressListener? = null
    /**
     * Starts as an empty shell with a mutable category list that the build steps append to;
     * prepare treats a non-null default here as "already built" and skips rebuilding.
     */
    private var parsedServers: ParsedServerConfig? = null
    private var parsedPreServers: ParsedServerConfig? = null

    /**
     * Decoded text of every config tried so far; checkBlacklist adds the current selection on each
     * call, and selectRandomAsync clears it when no untried config is left.
     */
    private var blackConfigs = mutableListOf<String>()
    /**
     * Counts tries of non-CONF configs; its size modulo parsed.o decides when checkBlacklist
     * switches to CONF.
     */
    private var blackOuter = mutableListOf<String>()
    /**
     * Counts tries of CONF configs; its size modulo parsed.s decides when checkBlacklist switches
     * away from CONF.
     */
    private var blackServer = mutableListOf<String>()
    /**
     * Category names already handed out by pickCategory's rotation; cleared once every category
     * has been used.
     */
    private var blackCategory = mutableListOf<String>()
    private val payload = "bacada6deaec3acd_fceda6dea`d5cfb2eafgcgbhf`dgfdd4cfdadfd4c`fdchdgfbegb7c6efb_fec_bcd5cbdbd_fed`cbc7c5c4cfc3egf"
    private var launchCount = 0
    /**
     * loadAd must run before selectVersionConfig, which reads ad to choose versionConfig.
     */
    init {
        parsedServers = ParsedServerConfig(
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            mutableListOf(),
            null
        )
        parsedPreServers = ParsedServerConfig(
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            mutableListOf(),
            null
        )
        Log.i("mtest", "init called")
        loadAd()
        loadServers()
        loadSelected()
        selectVersionConfig()
        launchCount+=1
    }



     interface ConfigCallback {
         fun onSuccess(result: String)
         fun onError()
     }
    /**
     * A missing key yields the given default rather than null.
     */
    private fun getPref(key:String):String?{
        return prefs.getString(key,"")
    }

    /**
     * Operator saved by storeOperator at the last persisted selection; null if that never happened
     * on a mobile network.
     */
    private fun getOperator():String?{
        return prefs.getString("operator", null)
    }

    /**
     * Null whenever the device is not on a mobile network.
     */
    private fun getSimOperator():String?{
        return if(SimUtil.networkType(context) == "mobile"){
            SimUtil.operator(context)
        } else null
    }

    /**
     * On mobile, a per-operator entry in defaults wins, and a null map value falls back to the
     * global default. For example, defaults {A: "Fast"} gives "Fast" for operator A and the global
     * default for operator B. The !! calls throw if the config or its default is missing.
     */
    private fun getDefaultName(isPre: Boolean): String{
        val serversConfig = if(isPre) parsedPreServers else parsedServers
        if(SimUtil.networkType(context)  == "mobile"){
            val operator  = SimUtil.operator(context)
            Log.d("vtest", "active sim: $operator")
            if (serversConfig != null && serversConfig.defaults != null && serversConfig.defaults!!.containsKey(operator)){
                return serversConfig.defaults!![operator!!] ?: serversConfig.default!!
            }
        }
        return serversConfig?.default!!
    }

    /**
     * Both lists are parsed in one try, so if the servers JSON fails, preServers keeps its earlier
     * value.
     */
    private fun loadServers() {
        val sJson = getPref("servers")
        val preJson = getPref("pre")
        Log.i("mtest", "servers from shared $sJson")
        try {
            servers = Gson().fromJson(sJson, ServerConfig::class.java)
            preServers = Gson().fromJson(preJson, ServerConfig::class.java)
        } catch (e: Exception) {
            Log.e("mtest","error: $e")
        }

    }

    /**
     * Parse failures are swallowed and the earlier selection stays.
     */
    private fun loadSelected(){
        val sel = getPref("selected")
        try {
            selected = Gson().fromJson(sel, StrConfig::class.java)
        }catch (e:Exception){

        }
    }

    private fun loadAd(){
        val json = getPref("config")
        try {
            ad = Gson().fromJson(json, Ad::class.java)
        }catch (e:Exception){
        }
    }

    /**
     * If the operator is unchanged (two nulls also count as equal), the selected category is kept
     * while the retry count allows it. Otherwise the categories are rotated. If the operator
     * changed, the default category for the current operator is used. first throws
     * NoSuchElementException when no category has the wanted name.
     */
    private fun pickCategory(isPre: Boolean):ParsedCategory?{
        val parsed = if(isPre)parsedPreServers else parsedServers
        if (getOperator() == getSimOperator()){
            val selCategory = parsed?.categories?.first { it.name == (if(isPre) preSelected else selected)?.name }
            val retry = parsed?.retry
            // With retry 3, blackConfigs sizes 1 and 2 keep the category, as long as it still has
            // more configs than have been tried; at size 3 the rotation below runs.
            if (retry != null && blackConfigs.size % retry != 0) {
                if (selCategory?.configs?.size!! > blackConfigs.size) {
                    return selCategory
                }
            }
            // Rotation returns the first category not yet in blackCategory and records it; once
            // all have been used it clears the record and starts again at the first.
            if(parsed?.categories?.size!! > 1){
                for (category in parsed?.categories!!) {
                    if (!blackCategory.contains(category.name)) {
                        blackCategory.add(category.name!!)
                        return category
                    }
                }
                blackCategory.clear()
                return parsed?.categories?.get(0)
            }
            return selCategory
        }else{
            val defaultName = getDefaultName(isPre)
            return parsed?.categories?.first { it.name == defaultName }
        }
    }


    /**
     * The three requests run in sequence. The config response sets versionConfig, which names the
     * pre and server files to fetch. Pre and servers are saved only after both arrive, so a
     * failure leaves the stored lists as they were. Each failure reports onError once; a config
     * that sets no versionConfig is a failure too.
     */
    fun loadServersFromNetwork(listener: SplashActivity.StartListener) {
        client.get(client.urlFor("config"), object : ConfigCallback {
            override fun onSuccess(result: String) {
                savePref(result, "config")
                loadAd()
                selectVersionConfig()
                if (versionConfig == null) {
                    listener.onError()
                    return
                }
                // The pre file is fetched first, then the servers file; the network callbacks are
                // nested so each request starts only after the previous one succeeds.
                client.get(client.fileUrl(versionConfig!!.pre!!), object : ConfigCallback {
                    override fun onSuccess(preJson: String) {
                        client.get(client.fileUrl(versionConfig!!.serverFile!!), object : ConfigCallback {
                            override fun onSuccess(serversJson: String) {
                                savePref(preJson, "pre")
                                savePref(serversJson, "servers")
                                // Only the raw lists are refreshed here; the parsed lists are
                                // built later by prepare.
                                loadServers()
                                listener.onReady()
                            }

                            override fun onError() {
                                listener.onError()
                            }
                        })
                    }
                    override fun onError() {
                        listener.onError()
                    }
                })
            }

            override fun onError() {
                listener.onError()
            }
        })
    }


    /**
     * Reports the "query" field of the response as the address, or "----" if the request fails; a
     * malformed body throws out of onSuccess.
     */
    fun fetchIp(ipFetchListener: IpListener){
        client.get("http://www.ip-api.com/json", object : ConfigCallback {
            override fun onSuccess(result: String) {
                val obj = JsonParser.parseString(result).asJsonObject
                val ip = obj["query"].asString
                ipFetchListener.onIp(ip)
            }
            override fun onError() {
                ipFetchListener.onIp("----")
            }
        })
    }

    /**
     * Only the category named name is pinged, and never the default category. Each match gets its
     * own thread, and the shared counter drives progress updates.
     */
    fun pingCategoryByName(name: String, position: Int) {
        val count = AtomicInteger()
        parsedServers?.categories!!.forEach {
            if (it.name != parsedServers?.default && it.name == name) {
                Thread {
                    pingCategory(it, count, position)
                }.start()
            }
        }
    }

    /**
     * Copies the scalar settings, then decodes every entry of each visible category and appends
     * the result to the existing category list. Calling it again adds the categories a second
     * time.
     */
    fun buildPreServers(){
        val core = OpenCore.a()
        parsedPreServers?.default = preServers?.default
        parsedPreServers?.p1 = ""
        parsedPreServers?.type = preServers?.type
        parsedPreServers?.o = preServers?.o
        parsedPreServers?.s = preServers?.s
        parsedPreServers?.retry = preServers?.retry
        parsedPreServers?.defaults = preServers?.defaults
        parsedPreServers?.switch = preServers?.switch
        preServers?.categories!!.forEach {
            if (it.visible == true) {
                val configs = mutableListOf<StrConfig>()
                it.configs!!.forEach { conf ->
                    val decoded = core.c(Base64.getDecoder().decode(conf), System.currentTimeMillis(), 1, context)
                    val decodedStr = decoded.toString(Charsets.UTF_8)
                    // The display name is the URL-decoded text after the last '#', so
                    // "...#Tokyo%201" gives "Tokyo 1".
                    val name = Uri.decode(decodedStr.substringAfterLast("#"))
                    val strConfig = StrConfig(conf, decodedStr, null, null, it.img, it.name, name)
                    configs.add(strConfig)
                }
                parsedPreServers?.categories?.add(ParsedCategory(it.visible, it.name, it.img, configs))
            }
        }
        // Reversed so the category listed last in the raw config comes first.
        parsedPreServers?.categories?.reverse()
        Log.d("vtest", parsedPreServers.toString())
    }

    /**
     * The pre lists are built and a pre server is chosen on the calling thread. If the main lists
     * already have a default, onReady fires at once; otherwise a background thread builds them,
     * chooses a server from the default category and then fires onReady.
     */
    fun prepare(listener: SplashActivity.StartListener) {
        val core = OpenCore.a()
        var go = false
        buildPreServers()
        selectPreServer()
        Log.d("vtest", "dec and ping 1")
        if(parsedServers?.default != null){
            continueAfter(listener)
        }else{
             Thread {
                Log.d("vtest", "dec and ping 2  $servers")
                servers?.let { serverConfig ->
                    parsedServers?.default = serverConfig.default
                    parsedServers?.p1 = ""
                    parsedServers?.type = serverConfig.type
                    parsedServers?.o = serverConfig.o
                    parsedServers?.s = serverConfig.s
                    parsedServers?.retry = serverConfig.retry
                    parsedServers?.defaults = serverConfig.defaults
                    serverConfig.categories!!.forEach {
                        if (it.visible == true) {
                            val configs = mutableListOf<StrConfig>()
                            it.configs!!.forEach {  conf ->
                                val decoded = core.c(Base64.getDecoder().decode(conf), System.currentTimeMillis(), 1, context)
                                val decodedStr = decoded.toString(Charsets.UTF_8)
                                val name = Uri.decode(decodedStr.substringAfterLast("#"))
                                val strConfig = StrConfig(conf, decodedStr, null, null, it.img, it.name, name)
                                configs.add(strConfig)
                            }
                            parsedServers?.categories?.add(ParsedCategory(it.visible, it.name, it.img, configs))
                        }
                    }
                    parsedServers?.categories?.reverse()
                    val defaultName = getDefaultName(false)
                    Log.d("vtest", "dec and ping 3  $defaultName")
                    parsedServers?.categories!!.forEach { category ->
                        if (category.name == defaultName) {
                            val confList = mutableListOf<StrConfig>()
                            category.configs!!.forEach {
                                // Collects the configs whose kind (from ctype) matches the
                                // configured type, so the choice below can prefer them.
                                if (parsedServers != null && ctype(it.decrypted, false) == parsedServers!!.type) {
                                    confList.add(it)
                                }
                            }
                            // One ping thread per config fills in ping and ip later; the choice
                            // below does not wait for them.
                            category.configs!!.forEach {
                                Thread {
                                    pingConfig(it.decrypted).let { result ->
                                        it.ping = result.ping
                                        it.ip = result.ip
                                        Log.d("vtest", "parsed server config type " + parsedServers?.type)
                                    }
                                }.start()
                            }
                            // A config of the configured type is preferred whenever the category
                            // has one. Otherwise any config in the category may be chosen.
                            val config = if(confList.isNotEmpty()){
                                Log.d("vtest", "selecting from 1")
                                confList.shuffled().take(1)
                            } else { category.configs!!.shuffled().take(1)}[0]
                            // The go flag lets only the first matching category trigger selection
                            // and onReady, even if several categories share the default name.
                            synchronized(ServerManager::class.java){
                                Log.d("vtest", "ready called")
                                if(!go){
                                    Log.d("vtest", "ready go ---")
                                    go = true
                                    loadSelected()
                                    // The call is not forced, so an existing selection is kept
                                    // while connected.
                                    selectServer(config, false)
                                    continueAfter(listener)
                                }
                            }
                        }
                    }
                }
            }.start()
        }
    }

    /**
     * The context must be an Activity; the cast throws otherwise.
     */
    private fun continueAfter(listener: SplashActivity.StartListener) {
        (context as Activity).runOnUiThread {
            listener.onReady()
        }
    }

    /**
     * apply writes in the background, so reads through prefs right after see the new value.
     */
    fun savePref(jsonString:String, key:String){
        prefs.edit().apply{
            putString(key,jsonString)
            apply()
        }
    }

    private fun pingConfig(configString: String?): PingIP {
        val type = ctype(configString, false)
        if(type == CONF) {
            Log.d("vtest", "config str " + configString)
            if (configString!!.contains("vmess") || configString.contains("file://")) {
                val sleep = Random.nextInt(100, 300)
                TimeUnit.MILLISECONDS.sleep(sleep.toLong())
                return PingIP(sleep, "")
            } else {
                val regex = Regex("((@(.*)):(.\\d*))")
                val matches = regex.find(configString, 0)
                val groupValues = matches?.groupValues
                val ip = groupValues?.get(3)
                val port = groupValues?.getOrElse(4) { "80" }?.toInt()
                if (ip != null && port != null) {
                    Log.d("vtest", "ip: $ip, port: $port")
                    val pingInt = PingUtil.tcp(ip, port)
                    return PingIP(pingInt.toInt(), port.toString())
                } else {
                    val ipRes = configString.substringAfter("@").substringBefore(":")
                    val portRes = configString.replace("://", "").let {
                        if (it.contains(":")) Integer.parseInt(
                            it.substringAfter(":")
                                .substringBefore("#")
                        ) else 80
                    }
                    val pingInt = PingUtil.tcp(ipRes, portRes)
                    return PingIP(pingInt.toInt(), portRes.toString())
                }
            }
        }else{
            var remote = ""
            if (configString == null) {
                return PingIP(-1, "")
            }
            if(configString.contains("BEGIN")){
                Log.i("mtest", "getting ping - ip : $, port : $")
                // The host is the first word after "remote " on the first remote line; if there is
                // none, remote stays empty.
                for (line in configString.lines()) {
                    if(line.startsWith("remote ")){
                        remote = line.substringAfter(" ").substringBefore(" ")
                        break
                    }
                }
                return PingIP(PingUtil.icmp(remote).toInt(), configString)
            }else {
                // the first line must carry a numeric port after the host
                configString.substringBefore("\n").substringAfter(" ").toInt()
                val host = configString.substringBefore("\n").substringBefore(" ")
                val ping = PingUtil.icmp(host)
                configString.lines().forEach {
                    if (!it.contains("#")) {
                        remote += "remote $it\n"
                    }
                }
                return PingIP(ping.toInt(), remote)
            }
        }
    }


    /**
     * Configs are pinged one after another on the caller's thread. With 12 configs the listener is
     * told at counts 5, 10 and 12.
     */
    private fun pingCategory(category: ParsedCategory, count: AtomicInteger, position: Int) {
        category.configs!!.forEach { conf ->
            pingConfig(conf.decrypted).let {
                conf.ping = it.ping
                conf.ip = it.ip
            }
            val total = category.configs!!.size
            synchronized(ServerManager::class.java) {
                count.incrementAndGet()
                if (count.get() % 5 == 0 || count.get() == total) {
                    (context as Activity).runOnUiThread {
                        serversListener?.onProgress(position)
                    }
                }
            }
        }
    }

    /**
     * Runs on its own thread. checkBlacklist first records the current config and decides the
     * wanted kind (0 means any). The first untried config of that kind in a shuffled copy of the
     * chosen category is selected with force. If none fits by the last index, all blacklists are
     * cleared and a random config is taken. onReady runs on this background thread, and an empty
     * category never reaches it.
     */
    fun selectRandomAsync(listener: ReadyListener, preConf:Boolean = false) {
        Thread {
            Log.i("mtest", "catblack : $blackCategory")
            Log.i("mtest", "sblack : $blackServer")
            Log.i("mtest", "oblack : $blackOuter")
            val configType = checkBlacklist(preConf)
            val category = pickCategory(preConf)
            val conList = category!!.configs!!.toMutableList()
            conList.shuffle()
            for ((index, config) in conList.withIndex()) {
                if (!blackConfigs.contains(config.decrypted)
                    && (configType == ctype(config.decrypted, false) || configType == 0)) {
                    selectServer(config, true, preConf)
                } else {
                    if (index != conList.size - 1) {
                        continue
                    }
                    blackServer.clear()
                    blackOuter.clear()
                    blackConfigs.clear()
                    blackCategory.clear()
                    selectServer(conList.random(), true, preConf)
                }
                saveParsedServers()
                listener.onReady()
                break
            }
        }.start()
    }

    /**
     * Chooses a random config from the default pre category and stores it, forced, as preSelected.
     * The shuffle reorders that category's own list.
     */
    fun selectPreServer(){
        val defaultName = getDefaultName(true)
        parsedPreServers?.categories!!.forEach {
            if (it.name == defaultName) {
                val confList = mutableListOf<StrConfig>()
                it.configs!!.forEach { conf ->
                    if (parsedPreServers != null && ctype(conf.decrypted, false) == parsedPreServers!!.type) {
                        confList.add(conf)
                    }
                }
                it.configs!!.shuffle()
                val config = it.configs!!.shuffled().take(1)[0]
                selectServer(config, true, true)
            }
        }
    }

    /**
     * Compares against the build number 301 that is also used in selectVersionConfig. A
     * lastVersion of 305 reports an update, 301 reports up to date, and a missing value counts as
     * 0.
     */
    fun checkUpdate(updateListener: UpdateListener){
        if(versionConfig?.update?.switch == true){
            val last = versionConfig?.update?.lastVersion ?: 0
            if(last > 301){
                Log.i("mtestupdate", "needs update")
                updateListener.onUpdateAvailable(versionConfig?.update!!)
            }else{
                updateListener.onUpToDate()
            }
        }else{
            updateListener.onUpToDate()
        }
    }

    /**
     * This flag makes selectServer ignore calls that are not forced.
     */
    fun setConnected(value:Boolean){
        prefs.edit().apply {
            putBoolean("connected",value)
            apply()
        }
    }

    fun setServersListener(listener: ServersActivity.ProgressListener?) {
        serversListener = listener
    }

    fun getOpenCount():Int{
        return prefs.getInt("open", 0)
    }
    fun incrementOpenCount(){
        val count = getOpenCount() +1
        prefs.edit().apply {
            putInt("open",count)
            apply()
        }
    }

    /**
     * True on the third open and on every twentieth (20, 40, ...); a count of 0 never matches.
     */
    fun shouldShowAd():Boolean{
        val openCount = getOpenCount()
        if(openCount == 3){
            return true
        }else{
            if(openCount != 0 && openCount % 20 == 0){
                return true
            }
        }
        return false
    }

    /**
     * When not forced and connected, nothing changes. A pre choice is only kept in memory. A main
     * choice is saved as JSON, and the current operator is recorded for pickCategory.
     */
    fun selectServer(server:StrConfig, force:Boolean, pre:Boolean = false){
            if(!force && isConnected()){
                return
            }
            if(pre) {
                preSelected = server
                return
            }
            selected = server
            Log.i("mtest", "new server selected : $selected")
            val json = Gson().toJson(selected)
            savePref(json,"selected")
            storeOperator()
    }

    /**
     * Records the operator only on a mobile network, so a Wi-Fi selection leaves the last stored
     * operator in place.
     */
    private fun storeOperator(){
        SimUtil.networkType(context).let {
            if (it == "mobile"){
                val operator  = SimUtil.operator(context)
                savePref(operator,"operator")
            }
        }
    }
    fun saveParsedServers(){
        if(parsedServers != null){
            val parsedJson = Gson().toJson(parsedServers)
        }
    }

    /**
     * The lists are checked in priority order black, play, common for build 301; if none contains
     * it, versionConfig keeps its previous value.
     */
    fun selectVersionConfig() {
        Log.i("mtestad","vresion code : " + 301)
        if(ad?.blackVersions?.contains(301) == true){
            versionConfig = ad?.blackConfig
            return
        } else {
            if(ad?.playVersions?.contains(301) == true){
                versionConfig = ad?.playConfig
                return
            }else{
                if(ad?.commonVersions?.contains(301) == true){
                    versionConfig = ad?.commonConfig
                    return
                }
            }
        }
    }


    data class PingIP(
        val ping:Int,
        val ip:String
    )
    /**
     * True only when StringCrypt.decode of the fixed literal equals the given package name.
     */
    fun isAppPackage(): Boolean {
       return (StringCrypt.decode("4@>]2AA7C66]D6G6?GA?")=="com.appfree.sevenvpn")
    }



    // check blacklists, return ctype int
    private fun checkBlacklist(forPre: Boolean): Int {
        // Each call adds the current config to blackConfigs. When s and o are set, a CONF
        // selection also goes into blackServer and the result stays CONF until that count reaches
        // a multiple of s (with s=3 the third try returns RAW). A non-CONF selection goes into
        // blackOuter, and the result becomes CONF at each multiple of o. Without s and o the
        // current kind is returned, or 0 when nothing is selected.
        val configType = ctype(null, forPre)
        val selCon = if(forPre)preSelected else selected
        selCon?.decrypted?.let { blackConfigs.add(it) }
        val parsed = if(forPre)parsedPreServers else parsedServers
        if (parsed != null && parsed.s != null && parsed.o != null){
            if(configType == CONF){
                selCon?.decrypted?.let { blackServer.add(it) }
                if (blackServer.size == 0 || blackServer.size % parsed.s!! != 0) {
                    return CONF
                }
            } else {
                selCon?.decrypted?.let { blackOuter.add(it) }
                if (blackOuter.size != 0 && blackOuter.size % parsed.o!! == 0) {
                    return CONF
                }
            }
            return RAW
        } else {
            return configType
        }
    }




    fun ctype(configString: String? = null, forPre:Boolean = false):Int {
        val config = configString ?: (if(forPre) preSelected else selected)?.decrypted
        config?.let{
            return if (it.contains("BEGIN")) {
                RAW
            } else {
                if (it.contains(":") || it.contains("://")) {
                    CONF
                } else RAW}
        }
        Log.i("mtest", "cant find core")
        return 0
    }

    /**
     * With decode set, returns the label "category・name". Otherwise: vmess URIs lose their '#'
     * part, other "://" URIs are returned unchanged, and a bare "host:port#name" becomes an ss URI
     * with p1 before '@' and the encoded label. Raw text without "BEGIN" becomes the ip field plus
     * p1, which needs a finished ping to fill ip. With no selection the result is an empty string.
     */
    fun getConfigUri(decode:Boolean = false, forPre: Boolean = false):String{
        val selectedConfig = if(forPre)preSelected else selected
        selectedConfig?.decrypted?.let{ config ->
                    val label = selectedConfig?.name + "・" +Uri.decode(config.substringAfterLast("#"))
                    return if(decode){
                        Uri.decode(label)
                    }else{
                        var result = config
                        if (ctype(config) == CONF) {
                            if(config.contains("://")){
                                if(config.contains("vmess")){
                                    return config.substringBefore("#")
                                }
                                Log.d("vtest","not dec : " + config)
                            } else{
                                    val address = config.substringBefore("#")
                                    result = "ss://${parsedServers?.p1}@$address#${Uri.encode(label)}"
                                }
                        } else if(!config.contains("BEGIN")) {
                            result = "${selectedConfig?.ip}${parsedServers?.p1}"
                        }
                        result
                    }
                }
        return ""
    }


    interface ReadyListener {
        fun onReady()
    }
    fun getParsedServers(): ParsedServerConfig? {
        return parsedServers
    }
    interface IpListener {
        fun onIp(ip: String)
    }

    fun getSelected(): StrConfig? {
        return selected
    }

    fun getServers(): ServerConfig? {
        return servers
    }
    fun getPreServers(): ServerConfig? {
        return preServers
    }

    fun getClient(): HttpClient {
        return client
    }

    fun getAd(): Ad? {
        return ad
    }

    fun isConnected(): Boolean {
        return prefs.getBoolean("connected",false)
    }

    fun getVersionConfig(): VersionConfig? {
        return versionConfig
    }


    interface UpdateListener {
        fun onUpdateAvailable(update: Update)
        fun onUpToDate()
    }

    /**
     * CONF and RAW are the two kinds from ctype, which uses 0 for an unknown kind.
     */
    companion object: SingletonHolder<ServerManager, Context>(::ServerManager) {
        // config kinds returned by ctype()
        private const val CONF = 1
        private const val RAW = 2
    }

}
