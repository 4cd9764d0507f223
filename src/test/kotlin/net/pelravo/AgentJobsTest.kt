/*
 * Drives running agents end to end over HTTP: through the stub server's endpoints, which forward
 * an event to a logged-in agent and wait for its reply, and through the UI server's REST API.
 * start runs once to set up H2 tables, clear saved state, start the stub server and register the
 * acme agent, and every test then shares that agent, its approvals and the rows. Each test uses
 * its own SQL text, so an approval given in one does not let another's query run, in any order.
 * Login, reconnection and notification polling happen on other threads, so checks on them go
 * through waitFor.
 */
package net.pelravo

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.math.BigInteger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey
import java.sql.DriverManager
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import net.pelravo.agent.AGENT_VERSION
import net.pelravo.agent.ui.startUiServer
import net.pelravo.agent.web.AgentManager
import net.pelravo.approval.ApprovalDatabaseModule
import net.pelravo.approval.ApprovalManager
import net.pelravo.model.ApprovalStatus
import net.pelravo.model.TurquoiseAgentConfig
import net.pelravo.util.gson
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import stubs.TurquoiseStandIn

/**
 * Runs the program as main joins it: an AgentManager with a legacy agent and the UI server, its
 * agents logged in to the stand-in server, over an H2 database.
 */
class AgentJobsTest {
    companion object {
        private const val STUB = "http://localhost:19000"
        private const val UI = "http://localhost:18977"
        /**
         * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive when its last connection closes,
         * so the tables made in start are still there for the agent and for later checks.
         */
        private const val DB = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1;MODE=MySQL"
        private val http = HttpClient.newHttpClient()
        /**
         * GitHub tokens the stub server resolves to addresses; every config lists only alice's
         * address as an approver, so bob's token is known but doesn't approve.
         */
        private val tokens = mapOf("tok-alice" to "alice@example.com", "tok-bob" to "bob@example.com")
        /**
         * A var because the restart test replaces the stub server with a new one on the same port.
         */
        private var stub = TurquoiseStandIn(19000, tokens)
        private lateinit var manager: AgentManager

        /**
         * Built through Gson so unset members keep their defaults. A null table interpolates as
         * the text null, so config("acme") has "notification": null, while config("notifier",
         * "BILDIRIM") polls that table every 2 seconds.
         */
        fun config(username: String, notificationTable: String? = null) = gson.fromJson(
            """{"environment": {"address": "ws://localhost:19000/agent"}, "license": {"username": "$username", "password": "pw"},
                "database": {"url": "$DB", "user": "sa", "password": ""}, "githubApproverList": ["alice@example.com"],
                "githubApiAddress": "$STUB/github", "notification": ${notificationTable?.let { """{"table": "$it", "period": 2}""" }}}""",
            TurquoiseAgentConfig::class.java,
        )

        @BeforeAll
        @JvmStatic
        fun start() {
            // Removes saved agents and approvals left in the working directory by an earlier run.
            listOf(File("agents.json"), File("approvals")).forEach { it.deleteRecursively() }
            // BILDIRIM rows 1 and 2 are due now with KACKEZ 2 and 1; row 3 is dated a day ahead,
            // so it isn't due during the run.
            DriverManager.getConnection(DB, "sa", "").use {
                it.createStatement().execute(
                    """CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(50));
                    INSERT INTO items VALUES (1, 'pen'), (2, 'book'), (3, 'bag');
                    CREATE TABLE BILDIRIM (ID INT PRIMARY KEY, BASLIK VARCHAR(50), MESAJ VARCHAR(50), KIME VARCHAR(50),
                        PROGRAM VARCHAR(50), KACKEZ INT, BILDIRIMZAMANI DATETIME);
                    INSERT INTO BILDIRIM VALUES (1, 'Stock', 'Pens low', 'ops', 'shop', 2, NOW()),
                        (2, 'Sales', 'Report ready', 'boss', 'shop', 1, NOW()),
                        (3, 'Later', 'Tomorrow', 'ops', 'shop', 1, DATEADD('DAY', 1, NOW()));"""
                )
            }
            // Started before the manager so the first login of acme has a server to reach.
            stub.server.start()
            manager = AgentManager()
            manager.addLegacyConfig(config("acme"))
            // runBlocking holds this thread as long as startUiServer runs; as a daemon the thread
            // doesn't keep the JVM up after the tests.
            thread(isDaemon = true) { runBlocking { manager.startUiServer(18977) } }
        }

        @AfterAll
        @JvmStatic
        fun stop() = stub.server.stop(0, 0)

        /**
         * HttpClient does not throw on error statuses, so callers get the status with the body and
         * can assert a 404. A null body sends no body.
         */
        fun call(method: String, url: String, body: String? = null): Pair<Int, String> {
            val request = HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/json")
                .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).let { it.statusCode() to it.body() }
        }

        fun json(method: String, url: String, body: String? = null): JsonElement = JsonParser.parseString(call(method, url, body).second)

        fun waitFor(what: String, check: () -> Boolean) {
            // Up to 100 tries 200 ms apart, about 20 seconds. A check that throws counts as false,
            // so lookups such as agent("bob") that fail with NoSuchElementException before the
            // agent exists just retry.
            repeat(100) { if (runCatching(check).getOrDefault(false)) return else Thread.sleep(200) }
            throw AssertionError("Timed out waiting for $what")
        }

        fun agents() = json("GET", "$UI/api/agents").asJsonArray.map { it.asJsonObject }

        fun agent(username: String) = agents().first { it["config"].asJsonObject["license"].asJsonObject["username"].asString == username }

        /** Sends a message to a logged-in agent through the stand-in and returns the body of its answer. */
        fun send(username: String, event: String, body: String = "{}"): JsonObject {
            // The stub server answers 404 for a name that hasn't logged in, so this waits for
            // login first.
            waitFor("$username to log in") { json("GET", "$STUB/agents").asJsonArray.any { it.asString == username } }
            val (status, reply) = call("POST", "$STUB/agents/$username/send", """{"event": "$event", "body": $body}""")
            assertEquals(200, status, reply)
            // The stub server returns the agent's whole message; only its body is kept.
            return JsonParser.parseString(reply).asJsonObject["body"].asJsonObject
        }

        /**
         * Every query sends the variable max as "2"; extra is spliced inside the body object, so
         * it must start with a comma.
         */
        fun query(sql: String, extra: String = "") =
            send("acme", "query", """{"query": "$sql", "variables": {"max": "2"}$extra}""")["result"].asJsonObject

        fun pending(username: String) = json("GET", "$UI/api/agents/${agent(username)["id"].asString}/approvals/pending").asJsonArray
    }

    @Test
    fun `an agent logs in and answers stats and update with the request's uuid`() {
        waitFor("acme to connect") { agent("acme")["status"].asString == "CONNECTED" }
        assertEquals("legacy", agent("acme")["source"].asString)
        // The stub server adds a uuid to each request body and matches the reply by the uuid in
        // its body, so the answer carries one.
        val stats = send("acme", "stats")
        assertNotNull(stats["uuid"])
        assertTrue(stats["totalMemory"].asLong > 0)
        assertEquals(AGENT_VERSION, send("acme", "update")["version"].asString)
        assertEquals(AGENT_VERSION, json("GET", "$UI/api/version").asJsonObject["version"].asString)
    }

    @Test
    fun `a query waits for approval and runs with its variables once a listed approver approves it`() {
        // {max} takes the variable "2", so once approved the query returns rows 1 and 2: pen and
        // book.
        val sql = "SELECT name FROM items WHERE id <= {max} ORDER BY id"
        assertFalse(query(sql)["success"].asBoolean)
        // Asking again leaves a single waiting entry, which single below checks.
        query(sql)
        val waiting = pending("acme").single { it.asJsonObject["query"].asString == sql }.asJsonObject["id"].asString

        // mallory isn't in githubApproverList, so the approval is refused and the query still
        // fails.
        val byMallory = send("acme", "approval", """{"id": "$waiting", "approve": true, "email": "mallory@example.com"}""")
        assertFalse(byMallory["done"].asBoolean)
        assertFalse(query(sql)["success"].asBoolean)
        assertTrue(send("acme", "approval", """{"id": "$waiting", "approve": true, "email": "alice@example.com"}""")["done"].asBoolean)

        assertEquals("""[{"NAME":"pen"},{"NAME":"book"}]""", query(sql)["results"].toString())
        // A fresh manager over a database built from the same config must read APPROVED, so the
        // approval outlives a restart.
        val reopened = ApprovalManager(ApprovalDatabaseModule().provideApprovalDatabase(config("acme")))
        assertEquals(ApprovalStatus.APPROVED, reopened.getApprovalStatus(sql))
    }

    @Test
    fun `a rejected query does not run`() {
        val sql = "SELECT id FROM items"
        query(sql)
        val waiting = pending("acme").single { it.asJsonObject["query"].asString == sql }.asJsonObject["id"].asString
        // Rejecting marks the approval disapproved: the query stays refused, no longer shows as
        // pending, and asking again doesn't reopen it.
        assertTrue(send("acme", "approval", """{"id": "$waiting", "approve": false, "email": "alice@example.com"}""")["done"].asBoolean)
        assertFalse(query(sql)["success"].asBoolean)
        assertTrue(pending("acme").none { it.asJsonObject["query"].asString == sql })
    }

    @Test
    fun `a github token of a listed approver runs a new query at once, others leave it pending`() {
        // alice's token resolves to a listed approver, so a new query runs at once and returns all
        // three rows.
        assertEquals(3, query("SELECT name FROM items", """, "githubToken": "tok-alice"""")["results"].asJsonArray.size())
        // bob's token resolves to an address not on the list, and an unknown token gets 401 from
        // the stub server; both queries fail and stay pending, giving the count of 2 below.
        assertFalse(query("SELECT id, name FROM items", """, "githubToken": "tok-bob"""")["success"].asBoolean)
        assertFalse(query("SELECT name, id FROM items", """, "githubToken": "unknown"""")["success"].asBoolean)
        assertEquals(2, pending("acme").count { it.asJsonObject["query"].asString.startsWith("SELECT id, name") || it.asJsonObject["query"].asString.startsWith("SELECT name, id") })
        // Even with an approver's token, SQL the database rejects comes back as success false.
        assertFalse(query("SELEC broken", """, "githubToken": "tok-alice"""")["success"].asBoolean)
    }

    @Test
    fun `variables are bound as values, quoted or not`() {
        // The name holds an apostrophe and sits inside quotes in the template; only the row with
        // id 1 comes back, so neither value was pasted into the SQL text as is.
        val body = """{"query": "SELECT id FROM items WHERE name = '{name}' OR id = {id}", "variables": {"name": "bob's bag", "id": "1"}, "githubToken": "tok-alice"}"""
        assertEquals("""[{"ID":1}]""", send("acme", "query", body)["result"].asJsonObject["results"].toString())
    }

    @Test
    fun `encrypted results decrypt with the private key, relayed ones reach the relay`() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val publicKey = keys.public as RSAPublicKey
        val sql = "SELECT name FROM items WHERE id = 1"
        // Approved at once through alice's token, so every later run of this SQL executes.
        query(sql, """, "githubToken": "tok-alice"""")

        // The seed is RSA-decrypted with the private key and hashed with SHA-256 into the AES key;
        // the first 16 bytes of result are the IV and the rest the ciphertext.
        fun decrypt(result: JsonObject, transformation: String): String {
            val seed = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
                .doFinal(Base64.getDecoder().decode(result["seed"].asString))
            val data = Base64.getDecoder().decode(result["result"].asString)
            val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES")
            return String(Cipher.getInstance(transformation).apply { init(Cipher.DECRYPT_MODE, key, IvParameterSpec(data.copyOf(16))) }
                .doFinal(data.copyOfRange(16, data.size)))
        }
        val expected = """{"success":true,"results":[{"NAME":"pen"}]}"""
        // The public key as Base64 of its X.509 encoding.
        val rsaKey = """, "rsaKey": "${Base64.getEncoder().encodeToString(publicKey.encoded)}""""
        assertEquals(expected, decrypt(query(sql, rsaKey), "AES/CBC/PKCS5Padding"))
        // Here the key goes as decimal exponent and modulus and the result uses AES/CBC without
        // padding; trimEnd drops trailing whitespace before comparing, as the plain text may not
        // end on a 16-byte block.
        val delphi = query(sql, """, "exponent": "${publicKey.publicExponent}", "modulus": "${publicKey.modulus}"""")
        assertEquals(expected, decrypt(delphi, "AES/CBC/NoPadding").trimEnd())

        // The stub server stores a body posted to /relay under its X-Relay-Key header and serves
        // it back at /relay/KEY.
        val relay = """, "relay_url": "$STUB/relay", "relay_key": "k1", "relay_signature": "s""""
        assertEquals("$STUB/relay/k1", query(sql, rsaKey + relay)["url"].asString)
        assertEquals(expected, decrypt(json("GET", "$STUB/relay/k1").asJsonObject, "AES/CBC/PKCS5Padding"))
        // Without rsaKey the relayed query fails and nothing is stored under k2.
        assertFalse(query(sql, relay.replace("k1", "k2"))["success"].asBoolean)
        assertEquals(404, call("GET", "$STUB/relay/k2").first)
    }

    @Test
    fun `due notification rows are sent and counted down until none are left`() {
        // Trace: the first pass sends Stock and Sales and counts them down to 1 and 0; the next
        // pass, 2 seconds later, sends Stock again, leaving 0, 0 and the future row's 1.
        manager.addLegacyConfig(config("notifier", "BILDIRIM"))
        waitFor("three notifications") { json("GET", "$STUB/notifications").asJsonArray.size() == 3 }
        // Longer than the 2-second period, so a fourth notification would show up here.
        Thread.sleep(2500)
        val sent = json("GET", "$STUB/notifications").asJsonArray
        assertEquals(listOf("Stock", "Sales", "Stock"), sent.map { it.asJsonObject["title"].asString })
        // Each row goes out with BASLIK, MESAJ, KIME and PROGRAM under title, body, to and app.
        assertEquals("""{"title":"Sales","body":"Report ready","to":"boss","app":"shop"}""", sent[1].toString())
        val left = DriverManager.getConnection(DB, "sa", "").use { connection ->
            connection.createStatement().executeQuery("SELECT KACKEZ FROM BILDIRIM ORDER BY ID").let { rows -> generateSequence { if (rows.next()) rows.getInt(1) else null }.toList() }
        }
        assertEquals(listOf(0, 0, 1), left)
    }

    @Test
    fun `the UI adds, updates, stops and deletes agents, and keeps duplicates stopped`() {
        assertEquals(200, call("POST", "$UI/api/agents", gson.toJson(config("bob"))).first)
        waitFor("bob to connect") { agent("bob")["status"].asString == "CONNECTED" }
        val bob = agent("bob")["id"].asString
        // Same license username with another password: the second agent is kept STOPPED and points
        // at the first through duplicateOf.
        call("POST", "$UI/api/agents", gson.toJson(config("bob").copy(license = TurquoiseAgentConfig.License("bob", "other"))))
        val twin = agents().single { it["config"].asJsonObject["license"].asJsonObject["password"].asString == "other" }
        assertEquals("STOPPED", twin["status"].asString)
        assertEquals(bob, twin["duplicateOf"].asString)

        // agents.json holds only the two agents added through the UI, both marked imported; the
        // legacy acme agent isn't among them.
        val saved = JsonParser.parseString(File("agents.json").readText()).asJsonArray.map { it.asJsonObject }
        assertEquals(setOf(bob, twin["id"].asString), saved.map { it["id"].asString }.toSet())
        assertTrue(saved.all { it["source"].asString == "imported" })

        // PUT replaces bob's config with carol's but keeps the id, which the wait below checks.
        call("PUT", "$UI/api/agents/$bob", gson.toJson(config("carol")))
        waitFor("carol to connect") { agent("carol")["status"].asString == "CONNECTED" && agent("carol")["id"].asString == bob }
        call("POST", "$UI/api/agents/$bob/stop")
        waitFor("carol to stop") { agent("carol")["status"].asString == "STOPPED" }
        // Stopping closes the WebSocket, and the stub server drops the name when its session ends.
        waitFor("carol to log out") { json("GET", "$STUB/agents").asJsonArray.none { it.asString == "carol" } }
        call("DELETE", "$UI/api/agents/$bob")
        call("DELETE", "$UI/api/agents/${twin["id"].asString}")
        assertTrue(agents().none { it["id"].asString == bob })
        // With both deleted, agents.json holds an empty array.
        assertEquals(JsonArray(), JsonParser.parseString(File("agents.json").readText()))
        assertEquals(404, call("GET", "$UI/api/unknown").first)
    }

    @Test
    fun `a pending query is approved from the UI and then runs`() {
        val sql = "SELECT name FROM items WHERE id = 3"
        query(sql)
        val id = agent("acme")["id"].asString
        val waiting = pending("acme").single { it.asJsonObject["query"].asString == sql }.asJsonObject["id"].asString
        // The approve endpoint answers with the text true.
        assertEquals("true", call("POST", "$UI/api/agents/$id/approvals/$waiting/approve").second)
        assertTrue(json("GET", "$UI/api/agents/$id/approvals/approved").asJsonArray.any { it.asJsonObject["id"].asString == waiting })
        assertTrue(query(sql)["success"].asBoolean)
    }

    @Test
    fun `logs come back through the UI and an agent's logs message`() {
        File("logs").mkdirs()
        // One INFO and one WARN line in the active log; the warn level keeps only the WARN entry.
        File("logs/agent.log").writeText("2026-12-12 10:00:00,000 [main] INFO  test - hello\n2026-12-12 10:00:01,000 [main] WARN  test - world\n")
        val viaUi = json("POST", "$UI/api/logs", """{"level": "warn"}""").asJsonObject["entries"].asJsonArray
        assertEquals(listOf("world"), viaUi.map { it.asJsonObject["message"].asString })
        // The agent's logs message must return the same entries as the UI.
        assertEquals(viaUi, send("acme", "logs", """{"level": "warn"}""")["entries"].asJsonArray)
    }

    @Test
    fun `an agent logs in again after the server restarts`() {
        waitFor("acme to connect") { agent("acme")["status"].asString == "CONNECTED" }
        // Stopping the stub server ends the agent's session; a new one on the same port must see
        // acme log in again and answer.
        stub.server.stop(0, 0)
        waitFor("acme to lose its connection") { agent("acme")["status"].asString != "CONNECTED" }
        // The new server replaces stub so stop in AfterAll shuts down this one.
        stub = TurquoiseStandIn(19000, tokens).also { it.server.start() }
        waitFor("acme to log in again") { agent("acme")["status"].asString == "CONNECTED" }
        assertEquals(AGENT_VERSION, send("acme", "update")["version"].asString)
    }
}
