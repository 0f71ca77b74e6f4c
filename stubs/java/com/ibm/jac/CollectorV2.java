package com.ibm.jac;

import java.util.Vector;

/**
 * Stand-in for the compliance agent host's collector base class: the host's API is not served
 * anywhere, so this holds only what the collectors here call.
 */
public abstract class CollectorV2 {

	/**
	 * @return the operating systems the collector runs on
	 */
	public abstract String[] getCompatibleOS();

	/**
	 * @return the release number of the collector
	 */
	public abstract int getReleaseNumber();

	/**
	 * @return the description of the collector
	 */
	public abstract String getDescription();

	/**
	 * @return the parameters the collector takes
	 */
	public abstract Vector getParameters();

	/**
	 * @return the tables the collector fills
	 */
	public abstract CollectorTable[] getTables();

	/**
	 * Runs the collector.
	 * @return one message a table
	 */
	public abstract Message[] executeV2();

	/**
	 * @return the name of the collector's first table
	 */
	public String getTableName() {
		return getTables()[0].getName();
	}

	/**
	 * @return the columns of the collector's first table
	 */
	public Vector getTableStructure() {
		return getTables()[0].getColumns();
	}

	/**
	 * A table that a collector fills: a name and its columns in order.
	 */
	public static class CollectorTable {
		private String name;
		private Vector columns = new Vector();

		/**
		 * @param name the table's name
		 */
		public CollectorTable(String name) {
			this.name = name;
		}

		/**
		 * @return the table's name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Appends a column to the table.
		 * @param column the column
		 */
		public void addColumn(Column column) {
			columns.addElement(column);
		}

		/**
		 * @return the columns, in the order they were added
		 */
		public Vector getColumns() {
			return columns;
		}

		/**
		 * A column of a table.
		 */
		public static class Column {
			private String name;

			/**
			 * @param name the column's name
			 * @param type the column's java.sql.Types code
			 * @param length the column's length
			 */
			public Column(String name, int type, int length) {
				this.name = name;
			}

			/**
			 * @return the column's name
			 */
			public String getName() {
				return name;
			}
		}
	}
}
