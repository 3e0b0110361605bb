/*
 * Builds CREATE TABLE IF NOT EXISTS and CREATE INDEX IF NOT EXISTS statements from names gathered
 * by builder calls and runs them on the given SQLite database. Tables follow addNewTable, addField
 * calls, then createTable; indexes follow addNewIndex, addIndexField calls, optional
 * setIndexUnique, then createIndex. Both paths share tableName.
 */
package com.cybetro.lj.data;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TablesManager {

	/**
	 * A HashMap, so column order in the statement follows hash order rather than call order, and a
	 * repeated name keeps only its last type.
	 */
	private HashMap<String, String> tableFields = new HashMap<String, String>();
	private String tableName;
	private SQLiteDatabase db;
	private IndexData indexData;

	public TablesManager(SQLiteDatabase db) {
		this.db = db;
	}

	public TablesManager addField(String name, String value) {
		tableFields.put(name, value);
		return this;
	}
	
	public void addNewTable(String tableName) {
		this.tableName = tableName;
		this.tableFields.clear();
	}
	
	/**
	 * addNewTable("t") then addField("id", "INTEGER") runs "CREATE TABLE IF NOT EXISTS t ( id
	 * INTEGER ) ". With no fields, nothing runs.
	 */
	public void createTable() {
		
		if (tableName == null)
			return;
		
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS "
				+ tableName);
		
		sql.append(" ( ");

		Set<Map.Entry<String, String>> fieldsSets = tableFields.entrySet();
		
		Iterator<Map.Entry<String, String>> fieldsIterator = fieldsSets.iterator();
		while (fieldsIterator.hasNext()) {
			Map.Entry<String, String> entry = fieldsIterator.next();

			sql.append(entry.getKey() + " " + entry.getValue());

			if (fieldsIterator.hasNext()) {
				sql.append(" , ");
			}
		}
		
		sql.append(" ) ");
		
		if (fieldsSets.size() > 0)
			db.execSQL(sql.toString());

	}

	/**
	 * Also replaces tableName, so a later createTable would use this table while keeping the
	 * earlier fields.
	 */
	public void addNewIndex(String name, String tableName) {
		this.tableName = tableName;
		indexData = new IndexData();
		indexData.name = name;
	}

	/**
	 * Needs addNewIndex first, since indexData is null until then.
	 */
	public TablesManager addIndexField(String indexFieldName) {
		indexData.fields.add(indexFieldName);
		return this;
	}

	public void setIndexUnique(boolean value) {
		indexData.unique = value;
	}

	public void createIndex() {
		if (tableName == null || indexData == null
				|| indexData.fields.size() == 0)
			return;

		StringBuilder sql = new StringBuilder("CREATE "
				+ (indexData.unique ? " UNIQUE " : " ")
				+ "  INDEX IF NOT EXISTS ");

		sql.append(indexData.name);
		sql.append(" ON " + tableName);
		sql.append(" ( ");

		// Keeps call order and puts commas only between fields, so fields a and b give "( a, b )".
		for (int i=0; i< indexData.fields.size(); i++) {
			String value = indexData.fields.get(i);
			sql.append(value);
			if (i < indexData.fields.size() - 1) {
				sql.append(", ");
			}
		}

		sql.append(" ) ");

		db.execSQL(sql.toString());
	}

	private class IndexData {
		public String name;
		public ArrayList<String> fields = new ArrayList<String>();
		public boolean unique = false;
	}
}
