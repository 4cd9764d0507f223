/*
 * Shared Gson instance and the logger named net.pelravo.agent.
 */
package net.pelravo.util

import com.google.gson.Gson
import io.github.oshai.kotlinlogging.KotlinLogging

val gson = Gson()

val logger = KotlinLogging.logger("net.pelravo.agent")
