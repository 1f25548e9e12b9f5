// Stand-in for Confluence's ActiveObjects service: hands on to the ActiveObjects ORM's
// EntityManager over an embedded HSQLDB database, whose JDBC URL the host gives.
package com.atlassian.activeobjects.external;

import java.sql.SQLException;
import java.util.Map;

import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

public class ActiveObjects {
    private final EntityManager entityManager;

    public ActiveObjects(String jdbcUrl) {
        entityManager = new EntityManager(jdbcUrl, "SA", "");
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
        entityManager.setTableNameConverter(new UnderscoreTableNameConverter(true));
    }

    /** Creates the tables of the given entities, as the host does for an app's ao module. */
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            // SQL failures surface as IllegalStateException in this stub, whereas Atlassian's
            // ActiveObjects throws its own runtime ActiveObjectsException types.
            throw new IllegalStateException(e);
        }
    }

    /** Creates one row from column names and values; a null value is left out, not passed. */
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> values) {
        try {
            return entityManager.create(type, values);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
