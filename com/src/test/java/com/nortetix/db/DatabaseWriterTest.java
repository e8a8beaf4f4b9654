/*
 * Exercises DatabaseWriter against a live database reached through JDBC. Each test starts from a
 * freshly recreated person table. It builds an insert, replace, update or delete writer, sets
 * column values and WHERE criteria by column name, executes the writer on the connection and
 * checks the table through rows(). The tests also check the SQL text the writer generated, how it
 * combines a raw filter with repeated criteria, that a value it cannot bind stops the update, and
 * how batching interacts with a final execute.
 */
package com.nortetix.db;

import com.nortetix.database.BlobAndMetaData2;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Runs against the MariaDB server that .ci/setup-test-services starts. */
class DatabaseWriterTest {
    private Connection conn;

    @BeforeEach
    void connect() throws Exception {
        // The test.jdbc.url system property can override the URL; by default it points at a local
        // server and database.
        conn = DriverManager.getConnection(System.getProperty("test.jdbc.url", "jdbc:mariadb://localhost:3306/nortetix_test"), "nortetix", "nortetix");
        try (Statement st = conn.createStatement()) {
            // Dropping and recreating the table before every test keeps each test independent of
            // rows left behind by another.
            st.execute("DROP TABLE IF EXISTS person");
            st.execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(50), kids INT, photo BLOB)");
        }
    }

    @AfterEach
    void close() throws Exception {
        conn.close();
    }

    /**
     * Renders each row, ordered by id, as id:name:kids, adding :photo only when the photo column
     * is not NULL. Rows without a blob therefore compare as three fields, and a NULL kids value
     * reads as 0 through getInt.
     */
    private List<String> rows() throws Exception {
        List<String> result = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT id, name, kids, photo FROM person ORDER BY id")) {
            while (rs.next()) {
                byte[] photo = rs.getBytes(4);
                result.add(rs.getInt(1) + ":" + rs.getString(2) + ":" + rs.getInt(3) + (photo == null ? "" : ":" + new String(photo, StandardCharsets.UTF_8)));
            }
        }
        return result;
    }

    @Test
    void insertsReplacesUpdatesAndDeletesRows() throws Exception {
        try (DatabaseWriter insert = DatabaseWriter.createInsertWriterFromMetadata(conn.getMetaData(), "person")) {
            insert.setInt("id", 1).setString("name", "Jane").setInt("kids", 2)
                    .setObject("photo", new BlobAndMetaData2("jpeg".getBytes(StandardCharsets.UTF_8), "p.jpg"), false, Types.BLOB);
            insert.execute(conn);
            // An insert writer built from metadata lists every column of the table in order, each
            // quoted with backticks and given one placeholder.
            assertEquals("Insert INTO `person` (`id`, `name`, `kids`, `photo`) VALUES (?, ?, ?, ?)", insert.getLastSqlString());
        }
        try (DatabaseWriter replace = DatabaseWriter.createReplaceWriterFromMetadata(conn.getMetaData(), "person")) {
            // Replacing the existing id 1 writes the whole row, so the photo that is not set here
            // ends up NULL and the next check sees three fields.
            replace.setInt("id", 1).setString("name", "Janet").setInt("kids", 3).execute(conn);
        }
        assertEquals(List.of("1:Janet:3"), rows());

        try (DatabaseWriter update = DatabaseWriter.createUpdateWriterFromMetadata(conn.getMetaData(), "person")) {
            // An update sets only the named columns and limits the rows through its where
            // criterion. The update count reports the single row changed.
            update.setString("name", "Jo").where("id", 1, Types.INTEGER).execute(conn);
            assertEquals(1, update.getUpdateCount());
        }
        assertEquals(List.of("1:Jo:3"), rows());

        // This delete writer is built by constructor, with a backtick as its first argument,
        // rather than from metadata. Deleting by id empties the table.
        try (DatabaseWriter delete = new DatabaseWriter("`", DatabaseWriter.OperationType.Delete, null, "person", null)) {
            delete.where("id", 1, Types.INTEGER).execute(conn);
        }
        assertEquals(List.of(), rows());
    }

    @Test
    void groupedCriterionAfterAnotherAndWhereFilterMakeValidSql() throws Exception {
        try (Statement st = conn.createStatement()) {
            // Four rows, two of them named a, give a case where only the criteria decide which row
            // changes.
            st.execute("INSERT INTO person (id, name, kids) VALUES (1, 'a', 0), (2, 'b', 0), (3, 'c', 0), (4, 'a', 0)");
        }
        try (DatabaseWriter update = DatabaseWriter.createUpdateWriterFromMetadata(conn.getMetaData(), "person")) {
            // The raw filter text comes first, and the writer's criteria are appended to it with
            // AND.
            update.setFilter("where kids = 0");
            update.setInt("kids", 9).where("id", 1, Types.INTEGER).where("name", "a", Types.VARCHAR).where("name", "b", Types.VARCHAR).execute(conn);
            // Criteria on different columns are joined with AND. Repeated criteria on the same
            // column are grouped in parentheses and joined with OR.
            assertEquals("UPDATE `person` SET `kids`=? where kids = 0 AND `id`=? AND (`name`=? OR `name`=?)", update.getLastSqlString());
        }
        // Only row 1 meets kids = 0, id 1 and name a or b, so only it gets kids 9. Rows 2 and 4
        // match a name but fail the id test.
        assertEquals(List.of("1:a:9", "2:b:0", "3:c:0", "4:a:0"), rows());
    }

    @Test
    void valueThatCannotBeBoundStopsTheUpdate() throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute("INSERT INTO person (id, name, kids) VALUES (1, 'a', 2)");
        }
        try (DatabaseWriter update = DatabaseWriter.createUpdateWriterFromMetadata(conn.getMetaData(), "person")) {
            // A plain Object cannot be bound as an INTEGER, so execute throws SQLException and the
            // row keeps kids 2.
            update.setObject("kids", new Object(), false, Types.INTEGER).where("id", 1, Types.INTEGER);
            assertThrows(java.sql.SQLException.class, () -> update.execute(conn));
        }
        assertEquals(List.of("1:a:2"), rows());
    }

    @Test
    void batchRunsOnceAndTheWriterThenRunsSingleUpdates() throws Exception {
        try (DatabaseWriter insert = DatabaseWriter.createInsertWriterFromMetadata(conn.getMetaData(), "person")) {
            // Two rows are queued with addBatch. The execute after them runs the batch together
            // with its own row, so the update count covers all three and the batch count drops
            // back to zero.
            insert.setInt("id", 1).setString("name", "a").setInt("kids", 0).addBatch(conn);
            insert.setInt("id", 2).setString("name", "b").setInt("kids", 0).addBatch(conn);
            insert.setInt("id", 3).setString("name", "c").setInt("kids", 0).execute(conn);
            assertEquals(3, insert.getUpdateCount());
            assertEquals(0, insert.getBatchCount());

            // Once the batch has been flushed, a further execute runs as a single statement and
            // reports one row.
            insert.setInt("id", 4).setString("name", "d").setInt("kids", 0).execute(conn);
            assertEquals(1, insert.getUpdateCount());
        }
        assertEquals(4, rows().size());
    }
}
