package net.pelravo.agent.feature.responders.logs

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.zip.GZIPInputStream

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.pelravo.util.logger

class LogReader @Inject constructor() {

    companion object {
        private const val MAX_BATCH_BYTES = 1_048_576L // 1 MB
        private const val READ_CHUNK_SIZE = 8192

        private const val LOG_DIR = "logs"
        private const val ACTIVE_LOG = "agent.log"

        /**
         * Groups: 1 is the timestamp, 2 the thread inside brackets, 3 the level, 4 the logger, and
         * 5 the message after " - ".
         */
        private val LOG_LINE_PATTERN = Regex(
            """^(\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2},\d{3})\s+\[([^]]+)]\s+(\S+)\s+(\S+)\s+-\s+(.*)$"""
        )
        private val LOG_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")

        /** Matches rolled/gzipped log filenames: agent.{yyyy-MM-dd}.log.gz */
        internal val ROLLED_FILE_PATTERN = Regex("""^agent\.(\d{4}-\d{2}-\d{2})\.log\.gz$""")

        /** Maps log level names to numeric ordinals for ordering comparison. */
        private val LEVEL_ORDER = mapOf("TRACE" to 0, "DEBUG" to 1, "INFO" to 2, "WARN" to 3, "ERROR" to 4)
    }

    suspend fun readLogs(request: LogsRequest): LogsResponse = withContext(Dispatchers.IO) {
        // With no log directory, the response is empty with no cursor.
        val logDir = resolveLogDir() ?: return@withContext LogsResponse(emptyList(), false, null)
        val files = discoverLogFiles(logDir, request)
        val cursor = request.cursor?.let { LogCursor.decode(it) }
        val levelFilter = request.level?.uppercase()

        val entries = mutableListOf<LogEntry>()
        var totalBytes = 0L
        var batchFull = false
        var nextCursor: LogCursor? = null
        var startFileIndex = 0
        var startByteOffset: Long? = null

        if (cursor != null) {
            // A cursor naming a file that is no longer listed is ignored, and reading starts again
            // from the newest file.
            val cursorFileIndex = files.indexOfFirst { it.name == cursor.file }
            if (cursorFileIndex >= 0) {
                startFileIndex = cursorFileIndex
                startByteOffset = cursor.byteOffset
            }
        }

        // Files arrive newest first and each file is read backwards, so entries across the whole
        // batch run newest to oldest.
        for (i in startFileIndex until files.size) {
            if (batchFull) break

            val file = files[i]
            val offsetInFile = if (i == startFileIndex) startByteOffset else null

            // The file reader gets what this batch has used so far, so it stops where the batch is
            // full and its stoppedAtOffset is where the next batch goes on.
            val result = readFileReverse(file, offsetInFile, request, levelFilter, totalBytes)
            entries.addAll(result.entries)
            totalBytes += result.entries.sumOf { estimateEntrySize(it) }

            // The file reader stopped on the batch budget, so the cursor points back into this same
            // file and no later file is opened in this batch.
            if (result.hasMoreInFile) {
                nextCursor = LogCursor(file.name, result.stoppedAtOffset)
                batchFull = true
            }
        }

        LogsResponse(
            entries = entries,
            hasMore = nextCursor != null,
            cursor = nextCursor?.encode(),
        )
    }

    private fun resolveLogDir(): File? {
        val candidates = listOf(
            File(LOG_DIR),
            File("agent", LOG_DIR),
        )
        // Both paths are relative to the working directory, and "logs" is tried before
        // "agent/logs".
        return candidates.firstOrNull { it.exists() && it.isDirectory }
    }

    /**
     * Discover log files in reverse-chronological order.
     * Returns agent.log first, then rolled .gz files newest-first by the timestamp in the filename.
     * Filters by file timestamp when the request has from/to bounds, as a coarse skip
     * before per-line filtering.
     */
    private fun discoverLogFiles(logDir: File, request: LogsRequest): List<File> {
        val activeLog = File(logDir, ACTIVE_LOG)

        val rolledFiles = logDir.listFiles { f -> f.name.matches(ROLLED_FILE_PATTERN) }
            ?.sortedByDescending { it.name.substringAfter("agent.").substringBefore(".log.gz") }
            ?: emptyList()

        val allFiles = buildList {
            // agent.log holds the newest entries, so it goes ahead of every rolled file.
            if (activeLog.exists()) add(activeLog)
            addAll(rolledFiles)
        }

        // If no time range filter, return all files
        if (request.from == null && request.to == null) return allFiles

        // Filter to files that could contain entries in the requested time range
        return allFiles.filter { fileCouldContainTimeRange(it, request.from, request.to) }
    }

    /**
     * Determine if a file could possibly contain log entries within the requested time range.
     * For the active agent.log, always includes it. For rolled files, uses the filename date
     * as a coarse bound.
     */
    private fun fileCouldContainTimeRange(file: File, from: Long?, to: Long?): Boolean {
        // Active file always needs to be scanned
        if (file.name == ACTIVE_LOG) return true

        // Names that don't match the pattern are kept rather than skipped.
        val result = ROLLED_FILE_PATTERN.find(file.name) ?: return true
        val dateStr = result.groupValues[1] // e.g. "2026-04-10"

        val fileDate = try {
            LocalDate.parse(dateStr)
        } catch (_: DateTimeParseException) {
            return true // can't parse, include it to be safe
        }

        // The day runs in the system default zone, the zone that entries are parsed in
        val fileDayStartEpoch = fileDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // This is the last millisecond of the day, just before the next day starts.
        val fileDayEndEpoch = fileDate.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1

        // File day must overlap with the requested range
        if (from != null && fileDayEndEpoch < from) return false
        if (to != null && fileDayStartEpoch > to) return false

        return true
    }

    /**
     * Read a file, parse entries, return the ones matching filters.
     * For active (uncompressed) files: read backwards in chunks.
     * For .gz files: read fully, process in reverse.
     */
    private fun readFileReverse(
        file: File,
        startOffset: Long?,
        request: LogsRequest,
        levelFilter: String?,
        usedBytes: Long,
    ): FileReadResult {
        return if (file.name.endsWith(".gz")) {
            readGzippedFileReverse(file, startOffset, request, levelFilter, usedBytes)
        } else {
            readActiveFileReverse(file, startOffset, request, levelFilter, usedBytes)
        }
    }

    /**
     * Read the active uncompressed log file in reverse.
     * Uses RandomAccessFile to read chunks from the end, parsing backwards.
     */
    private fun readActiveFileReverse(
        file: File,
        startOffset: Long?,
        request: LogsRequest,
        levelFilter: String?,
        usedBytes: Long,
    ): FileReadResult {
        val entries = mutableListOf<LogEntry>()
        var totalBytes = usedBytes

        RandomAccessFile(file, "r").use { raf ->
            // A cursor past the end of a file that rolled over since reads the whole new file
            var pos = startOffset?.coerceAtMost(raf.length()) ?: raf.length()
            // Lines collected until the header line they belong to is found
            val partialLines = mutableListOf<String>()
            // Bytes of the line that the last chunk read began inside of, joined to this chunk
            var carry = ByteArray(0)
            // Byte offset where the entry being gathered ends: where the newer entry read before it starts
            var entryEnd = pos

            while (pos > 0) {
                val chunkSize = minOf(READ_CHUNK_SIZE.toLong(), pos)
                val readFrom = pos - chunkSize
                raf.seek(readFrom)
                val chunk = ByteArray(chunkSize.toInt())
                raf.readFully(chunk)
                val bytes = chunk + carry
                val chunkStr = String(bytes, Charsets.UTF_8)

                val chunkLines = chunkStr.split("\n")

                // Byte offset where the line below starts, stepping back over each line and its "\n"
                var lineStart = readFrom + bytes.size + 1

                // Process lines in reverse order
                for (i in chunkLines.indices.reversed()) {
                    val line = chunkLines[i]
                    lineStart -= line.toByteArray(Charsets.UTF_8).size + 1

                    // The first piece of a chunk that doesn't start the file may be a partial line:
                    // it is carried into the next chunk read, which holds the rest of that line
                    if (i == 0 && readFrom > 0) {
                        carry = bytes.copyOf(bytes.indexOf('\n'.code.toByte()).takeIf { it >= 0 } ?: bytes.size)
                        continue
                    }
                    if (line.isBlank()) continue

                    val match = LOG_LINE_PATTERN.find(line)
                    if (match == null) {
                        // Non-matching line — it's a continuation; add to partials
                        partialLines.add(0, line)
                        continue
                    }

                    // This line starts a new entry; combine it with any partials
                    val entryEndOffset = entryEnd
                    entryEnd = lineStart
                    val messageLines: String
                    if (partialLines.isNotEmpty()) {
                        // Partials are always inserted at index 0, so they stay in file order.
                        // Here they follow the header's message text, which rebuilds the entry as
                        // it was written.
                        messageLines = match.groupValues[5] + "\n" + partialLines.joinToString("\n")
                        partialLines.clear()
                    } else {
                        messageLines = match.groupValues[5]
                    }

                    // A header whose timestamp fails to parse is skipped. Its partials were
                    // already cleared above, so they are dropped with it.
                    val entry = parseLogEntry(match, messageLines) ?: continue

                    // Apply filters
                    if (!matchesFilters(entry, request, levelFilter)) continue

                    val entrySize = estimateEntrySize(entry)
                    // totalBytes > 0 lets the first entry of a batch through even when it alone
                    // exceeds MAX_BATCH_BYTES, so a batch is never empty just because one entry is large.
                    if (totalBytes + entrySize > MAX_BATCH_BYTES && totalBytes > 0) {
                        // Byte offset of the end of this entry's last line, so resuming reads it whole again
                        return FileReadResult(entries, hasMoreInFile = true, stoppedAtOffset = entryEndOffset)
                    }

                    entries.add(entry)
                    totalBytes += entrySize
                }

                pos = readFrom
            }
        }

        // hasMoreInFile is false, so the caller never uses this zero offset as a cursor.
        return FileReadResult(entries, hasMoreInFile = false, stoppedAtOffset = 0)
    }

    /**
     * Read a gzipped file fully, then process entries in reverse order.
     * Since gzip doesn't support seeking, we accept reading the entire file into memory.
     */
    private fun readGzippedFileReverse(
        file: File,
        startOffset: Long?,
        request: LogsRequest,
        levelFilter: String?,
        usedBytes: Long,
    ): FileReadResult {
        val entries = mutableListOf<LogEntry>()
        var totalBytes = usedBytes

        val content = FileInputStream(file).use { fis ->
            GZIPInputStream(fis).use { gis ->
                gis.readBytes().toString(Charsets.UTF_8)
            }
        }

        val lines = content.split("\n")
        val contentBytes = content.toByteArray(Charsets.UTF_8)

        // Resume from a cursor by keeping only the content before its byte offset
        val effectiveLines = if (startOffset != null && startOffset < contentBytes.size) {
            // The cursor offset counts bytes of the decompressed text, not of the .gz file. Only
            // the text before it is kept, so already returned newer entries are not repeated.
            String(contentBytes, 0, startOffset.toInt(), Charsets.UTF_8).split("\n")
        } else {
            lines
        }

        // Parse all entries forward, then walk them newest-first
        val parsed = parseLines(effectiveLines)
        for ((index, entryAt) in parsed.withIndex().reversed()) {
            val entry = entryAt.second
            if (!matchesFilters(entry, request, levelFilter)) continue

            val entrySize = estimateEntrySize(entry)
            if (totalBytes + entrySize > MAX_BATCH_BYTES && totalBytes > 0) {
                // The cursor keeps the text up to the start of the entry after this one, so this
                // entry, which did not fit, is the first of the next batch
                val stoppedAtOffset = parsed.getOrNull(index + 1)?.first ?: startOffset ?: contentBytes.size.toLong()
                return FileReadResult(entries, hasMoreInFile = true, stoppedAtOffset = stoppedAtOffset)
            }

            entries.add(entry)
            totalBytes += entrySize
        }

        return FileReadResult(entries, hasMoreInFile = false, stoppedAtOffset = 0)
    }

    /**
     * Parse lines in file order into entries, attaching non-matching lines
     * to the preceding entry's message. Each entry comes with the byte offset of its first line.
     */
    private fun parseLines(lines: List<String>): List<Pair<Long, LogEntry>> {
        val allEntries = mutableListOf<Pair<Long, LogEntry>>()
        var currentMatch: MatchResult? = null
        val currentMessage = StringBuilder()
        var offset = 0L
        var currentOffset = 0L

        for (line in lines) {
            val lineOffset = offset
            offset += line.toByteArray(Charsets.UTF_8).size + 1
            // Blank lines are dropped, including blank lines inside a multi-line message.
            if (line.isBlank()) continue
            val match = LOG_LINE_PATTERN.find(line)
            if (match != null) {
                if (currentMatch != null) {
                    val entry = parseLogEntry(currentMatch, currentMessage.toString())
                    if (entry != null) allEntries.add(currentOffset to entry)
                }
                currentMatch = match
                currentOffset = lineOffset
                currentMessage.clear()
                currentMessage.append(match.groupValues[5])
            } else if (currentMatch != null) {
                currentMessage.append("\n").append(line)
            }
        }
        // Don't forget the last entry
        if (currentMatch != null) {
            val entry = parseLogEntry(currentMatch, currentMessage.toString())
            if (entry != null) allEntries.add(currentOffset to entry)
        }
        return allEntries
    }

    private fun parseLogEntry(match: MatchResult, message: String): LogEntry? {
        val timestampStr = match.groupValues[1]
        val thread = match.groupValues[2]
        val level = match.groupValues[3]
        val loggerName = match.groupValues[4]

        // Line timestamps carry no zone, so they are read in the system default zone.
        val epochMillis = try {
            val ldt = LocalDateTime.parse(timestampStr, LOG_TIMESTAMP_FORMAT)
            ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (_: DateTimeParseException) {
            logger.warn { "Failed to parse log timestamp: $timestampStr" }
            return null
        }

        return LogEntry(
            timestamp = timestampStr,
            timestampEpoch = epochMillis,
            level = level,
            thread = thread,
            logger = loggerName,
            message = message,
        )
    }

    private fun matchesFilters(
        entry: LogEntry,
        request: LogsRequest,
        levelFilter: String?,
    ): Boolean {
        // Level filter: show this level and above
        if (levelFilter != null) {
            // When a level filter is set, entries with a level outside LEVEL_ORDER never match. An
            // unknown filter level matches nothing.
            val entryOrder = LEVEL_ORDER[entry.level.uppercase()] ?: return false
            val filterOrder = LEVEL_ORDER[levelFilter] ?: return false
            if (entryOrder < filterOrder) return false
        }

        // Time range filter
        if (request.from != null && entry.timestampEpoch < request.from) return false
        if (request.to != null && entry.timestampEpoch > request.to) return false

        // Keyword filter: case-insensitive substring match on the message
        if (request.keyword != null) {
            if (!entry.message.contains(request.keyword, ignoreCase = true)) {
                return false
            }
        }

        return true
    }

    /**
     * Estimate the byte size of a log entry for batch budget enforcement.
     * Uses the string lengths plus a fixed overhead.
     */
    private fun estimateEntrySize(entry: LogEntry): Long {
        // The fixed 100 covers per-entry overhead. For example, a 23-char timestamp, "INFO" (4),
        // "main" (4), a 10-char logger and a 50-char message give 23+4+4+10+50+100 = 191.
        return (entry.timestamp.length + entry.level.length + entry.thread.length +
            entry.logger.length + entry.message.length + 20 + 80).toLong()
    }

    private data class FileReadResult(
        val entries: List<LogEntry>,
        val hasMoreInFile: Boolean,
        val stoppedAtOffset: Long,
    )
}
