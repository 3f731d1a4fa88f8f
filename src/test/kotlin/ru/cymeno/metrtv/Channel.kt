package ru.cymeno.metrtv

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import server.ChannelServer

/** The replacement of the channel's servers (stubs/server), started once on a data folder of the tests. */
object Channel {
    val data: Path = Files.createTempDirectory("channel")
    private val server = ChannelServer.start(data, 443, Paths.get("target/stub-server/server.jks"))

    fun put(name: String, text: String) {
        val f = data.resolve(name)
        Files.createDirectories(f.parent)
        Files.writeString(f, text)
    }

    fun remove(name: String) = Files.deleteIfExists(data.resolve(name))

    fun rss(vararg items: Pair<String, String>) = put("rss.xml", "<rss><channel>" +
        items.joinToString("") { (link, title) -> "<item><title><![CDATA[$title]]></title><link>$link</link></item>" } +
        "</channel></rss>")
}
