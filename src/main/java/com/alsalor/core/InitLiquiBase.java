/*
 * Runs a Liquibase update of the given changelog, read through the caller's class loader, against
 * the data source at java:app/jdbc/alsalor. It is synchronized, so two callers in this class
 * loader never migrate at the same time.
 */
package com.alsalor.core;

import java.sql.Connection;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

/**
 * Applies a Liquibase changelog to the application's data source. Change sets already applied
 * are skipped, so running it again is a no-op.
 */
public class InitLiquiBase {

    private static final String DATASOURCE = "java:app/jdbc/alsalor";

    public static synchronized void update(ClassLoader classLoader, String changelog) throws Exception {
        System.setProperty("liquibase.analytics.enabled", "false");
        DataSource ds = (DataSource) new InitialContext().lookup(DATASOURCE);
        // The connection is closed whether the update ends or fails. Empty Contexts and
        // LabelExpression apply every change set without filtering.
        try (Connection conn = ds.getConnection()) {
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
            Liquibase liquibase = new Liquibase(changelog, new ClassLoaderResourceAccessor(classLoader), database);
            liquibase.update(new Contexts(), new LabelExpression());
        }
    }
}
