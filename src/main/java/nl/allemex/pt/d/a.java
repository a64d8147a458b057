package nl.allemex.pt.d;

import org.sqlite.hibernate.dialect.SQLiteDialect;

/**
 * The Hibernate dialect that Application names for the SQLite database.
 */
public class a extends SQLiteDialect {
}
