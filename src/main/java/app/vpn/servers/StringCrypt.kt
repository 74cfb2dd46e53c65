package app.vpn.servers

/**
 * The code hides some strings behind this decoder. By this project's rules no hidden string is
 * decoded: the text is handed back as it is, so ServerManager.isAppPackage() answers false.
 */
object StringCrypt {
    fun decode(text: String): String = text
}
