package nl.allemex.pt.d;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.dialect.unique.DefaultUniqueDelegate;
import org.hibernate.dialect.unique.UniqueDelegate;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.UniqueKey;
import org.sqlite.hibernate.dialect.SQLiteDialect;

/**
 * The Hibernate dialect that Application names for the SQLite database.
 */
public class a extends SQLiteDialect {

	/**
	 * SQLite cannot add a constraint to a table that exists, so the unique keys go into CREATE TABLE.
	 */
	private final UniqueDelegate uniqueDelegate = new DefaultUniqueDelegate(this) {
		@Override
		public String getTableCreationUniqueConstraintsFragment(Table table, SqlStringGenerationContext context) {
			StringBuilder fragment = new StringBuilder();
			table.getUniqueKeyIterator().forEachRemaining(uniqueKey -> fragment.append(",").append(uniqueConstraintSql(uniqueKey)));
			return fragment.toString();
		}

		@Override
		public String getAlterTableToAddUniqueKeyCommand(UniqueKey uniqueKey, Metadata metadata, SqlStringGenerationContext context) {
			return "";
		}

		@Override
		public String getAlterTableToDropUniqueKeyCommand(UniqueKey uniqueKey, Metadata metadata, SqlStringGenerationContext context) {
			return "";
		}
	};

	@Override
	public UniqueDelegate getUniqueDelegate() {
		return uniqueDelegate;
	}
}
