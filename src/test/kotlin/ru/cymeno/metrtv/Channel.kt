package ru.cymeno.metrtv

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import server.ChannelServer

/** The replacement of the channel's servers (stubs/server), started once on a data folder of the tests. */
object Channel {
    val data: Path = Files.createTempDirectory("channel")
    private val server = ChannelServer.start(data, 443, Paths.get("target/stub-server/server.jks"))

    fun put(name: String, text: String) = put(name, text.toByteArray())

    private fun put(name: String, bytes: ByteArray) {
        val f = data.resolve(name)
        Files.createDirectories(f.parent)
        Files.write(f, bytes)
    }

    /** A WAV stream of [sec] seconds of silence, 8 kHz mono, that ExoPlayer can really play. */
    fun wav(name: String, sec: Int = 30) {
        val n = 8000 * 2 * sec
        val b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n)
        put(name, b.array())
    }

    fun remove(name: String) = Files.deleteIfExists(data.resolve(name))

    fun rss(vararg items: Pair<String, String>) = put("rss.xml", "<rss><channel>" +
        items.joinToString("") { (link, title) -> "<item><title><![CDATA[$title]]></title><link>$link</link></item>" } +
        "</channel></rss>")
}
