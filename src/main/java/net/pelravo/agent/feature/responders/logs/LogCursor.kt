/*
 * Turns a log file name and byte offset into an opaque token: encode writes JSON and then Base64,
 * and decode reverses both steps.
 */
package net.pelravo.agent.feature.responders.logs

import java.util.Base64
import net.pelravo.util.gson

data class LogCursor(
    val file: String,
    val byteOffset: Long,
) {

    fun encode() = Base64.getEncoder().encodeToString(gson.toJson(this).toByteArray())

    companion object {

        fun decode(cursor: String): LogCursor = gson.fromJson(String(Base64.getDecoder().decode(cursor)), LogCursor::class.java)
    }

}
