/*
 * Runs one SQL statement per call against the config's JDBC database and turns the outcome into a
 * QueryResult. Every failure, a missing database included, becomes success false with no rows
 * rather than an exception.
 */
package net.pelravo.agent.device

import java.sql.DriverManager
import net.pelravo.model.TurquoiseAgentConfig
import net.pelravo.util.logger

/**
 * Runs SQL on the customer's database over JDBC, a new connection for each statement, with the
 * parameters bound to its "?" marks in order.
 */
class DatabaseEngine(private val database: TurquoiseAgentConfig.Database?) {

    /**
     * Parameters are bound as strings to positions 1, 2, … in list order, so ["a","b"] fills the
     * first two "?" marks.
     */
    fun execute(sql: String, parameters: List<String> = emptyList()): QueryResult = try {
        val database = checkNotNull(database) { "No database in the config" }
        DriverManager.getConnection(database.url, database.user, database.password).use { connection ->
            connection.prepareStatement(sql).use { statement ->
                parameters.forEachIndexed { index, value -> statement.setString(index + 1, value) }
                // execute returns false when the statement gives an update count, so such
                // statements report success with no rows.
                if (!statement.execute()) {
                    QueryResult(true, emptyList())
                } else {
                    statement.resultSet.use { resultSet ->
                        val columns = (1..resultSet.metaData.columnCount).map { resultSet.metaData.getColumnLabel(it) }
                        val rows = mutableListOf<Map<String, Any?>>()
                        while (resultSet.next()) {
                            // Rows are keyed by column label, so two columns with the same label
                            // collapse into a single entry.
                            rows.add(columns.associateWith { resultSet.getObject(it) })
                        }
                        QueryResult(true, rows)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Only the exception's message is logged, not its stack trace.
        logger.error { "Statement failed: ${e.message}" }
        QueryResult(false, emptyList())
    }
}
