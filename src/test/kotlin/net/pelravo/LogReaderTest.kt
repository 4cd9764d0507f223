/*
 * Tests LogReader on files written under logs: an active agent.log and gzipped files with a date
 * in the name, with lines sized so reads and pages break inside them. readAll follows the cursor
 * until hasMore is false, so each test compares the full sequence across every page break. Entries
 * come back newest first, the active file before dated ones and a later date before an earlier
 * one.
 */
package net.pelravo

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import net.pelravo.agent.feature.responders.logs.LogCursor
import net.pelravo.agent.feature.responders.logs.LogReader
import net.pelravo.agent.feature.responders.logs.LogsRequest

class LogReaderTest {
    private val logs = File("logs")

    @BeforeTest
    fun clean() {
        // Cleared before each test, so files from another test don't join the read.
        logs.deleteRecursively()
        logs.mkdirs()
    }

    /** Writes lines of about lineBytes each, oldest first, and returns their messages newest first. */
    private fun write(name: String, lines: Int, lineBytes: Int, suffix: String = ""): List<String> {
        // For i = 0 and lineBytes 148 the message is name-0, 88 x's and " ü"; the x's shrink by it
        // % 50, so line ends fall at varied offsets, and ü takes two UTF-8 bytes.
        val messages = (0 until lines).map { "$name-$it " + "x".repeat(lineBytes - 60 - it % 50) + " ü" + suffix }
        val levels = listOf("INFO", "WARN", "ERROR", "DEBUG")
        val text = messages.withIndex().joinToString("") { (i, message) ->
            "2026-12-10 10:%02d:%02d,%03d [main] %-5s test.Logger - %s\n".format(i / 60000 % 60, i / 1000 % 60, i % 1000, levels[i % 4], message)
        }
        val file = File(logs, name)
        if (name.endsWith(".gz")) GZIPOutputStream(file.outputStream()).use { it.write(text.toByteArray()) } else file.writeText(text)
        // Reversed to match the reader's newest-first order.
        return messages.reversed()
    }

    private fun readAll(request: LogsRequest = LogsRequest()): List<String> = runBlocking {
        val reader = LogReader()
        val messages = mutableListOf<String>()
        var cursor: String? = null
        do {
            // The first page goes without a cursor; each later one passes back the cursor of the
            // previous page.
            val response = reader.readLogs(request.copy(cursor = cursor))
            messages += response.entries.map { it.message }
            cursor = response.cursor
        } while (response.hasMore)
        messages
    }

    /** Compares without printing megabytes of messages on a failure. */
    private fun assertSame(expected: List<String>, actual: List<String>) {
        val firstDifference = expected.indices.firstOrNull { expected[it] != actual.getOrNull(it) }
        assertTrue(expected == actual, "${actual.size} of ${expected.size} entries; first difference at $firstDifference")
    }

    @Test
    fun `active log lines that cross a read chunk come back whole`() {
        assertSame(write("agent.log", 400, 148), readAll())
    }

    @Test
    fun `a batch that fills on an entry of several lines goes on with the whole entry`() {
        // The suffix puts an indented second line in each entry; both lines must come back as one
        // message.
        assertSame(write("agent.log", 6000, 234, "\n  at its second line"), readAll())
    }

    @Test
    fun `a cursor past the end of an active log that rolled over reads the new log`() {
        val messages = write("agent.log", 10, 100)
        // An offset of 1,000,000 is past the end of this file of ten short lines, so the reader
        // starts the file over.
        val response = runBlocking { LogReader().readLogs(LogsRequest(cursor = LogCursor("agent.log", 1_000_000).encode())) }
        assertEquals(messages, response.entries.map { it.message })
    }

    @Test
    fun `a time range finds rolled entries by the day of the local zone`() {
        val zone = TimeZone.getDefault()
        // In GMT+12, 10:00 on 2026-12-10 local time is 22:00 on 2026-12-09 UTC, so the file's date
        // must be read in the local zone to find the entries.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"))
        try {
            val messages = write("agent.2026-12-10.log.gz", 10, 100)
            val from = LocalDateTime.of(2026, 12, 10, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            assertEquals(messages, readAll(LogsRequest(from = from, to = from + 60_000)))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun `a batch that fills inside the second file goes on in that file`() {
        val expected = write("agent.log", 2000, 234) + write("agent.2026-12-11.log.gz", 3000, 234) + write("agent.2026-12-10.log.gz", 2000, 234)
        assertSame(expected, readAll())
    }

    @Test
    fun `each page break inside a gz file keeps the entry that did not fit`() {
        assertSame(write("agent.2026-12-11.log.gz", 8000, 175), readAll())
    }

    @Test
    fun `level and keyword filters hold`() {
        val all = write("agent.log", 40, 100).reversed()
        // Oldest first, index 1 and 2 of each four are WARN and ERROR, so DEBUG counts below warn.
        val warnAndUp = all.filterIndexed { i, _ -> i % 4 == 1 || i % 4 == 2 }.reversed()
        assertEquals(warnAndUp, readAll(LogsRequest(level = "warn")))
        // The keyword matches regardless of case: the message itself starts with agent.log-17.
        assertEquals(listOf(all[17]), readAll(LogsRequest(keyword = "LOG-17 ")))
    }
}
