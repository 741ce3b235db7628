/*
 * Keeps one instance per database file path, opening a new one when the cached database is closed,
 * and runs table creation and row access inside methods synchronized on that instance. Unlike
 * afinal, whose create logs the SQL it runs when isDebug is true, this stub ignores isDebug, and
 * it reads every non-String field back with getInt.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Stand-in for the afinal library's FinalDb (not served by any registry), written from the calls in
 * util/DbUtil. One SQLite table per entity class, created on first use, one column per field under
 * the field's name. A String id is the primary key the caller sets; an int id is assigned by the
 * database. Rows are read back into new entities through their setters.
 */
public class FinalDb {
	private static final HashMap<String, FinalDb> dbs = new HashMap<String, FinalDb>();
	private final SQLiteDatabase db;
	private final HashSet<Class<?>> tables = new HashSet<Class<?>>();

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static synchronized FinalDb create(Context context, String dbName, boolean isDebug) {
		String path = context.getDatabasePath(dbName).getPath();
		FinalDb fd = dbs.get(path);
		if (fd == null || !fd.db.isOpen()) {
			fd = new FinalDb(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			dbs.put(path, fd);
		}
		return fd;
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null, null);
	}

	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		return findAllByWhere(clazz, null, orderBy);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		return findAllByWhere(clazz, where, null);
	}

	public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy) {
		List<T> list = new ArrayList<T>();
		Cursor c = db.query(table(clazz), null, where, null, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				T entity = clazz.newInstance();
				for (Field f : fields(clazz)) {
					int i = c.getColumnIndex(f.getName());
					Object value = f.getType() == String.class ? c.getString(i) : c.getInt(i);
					Method setter = clazz.getMethod("set" + Character.toUpperCase(f.getName().charAt(0))
							+ f.getName().substring(1), f.getType());
					setter.invoke(entity, value);
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized void save(Object entity) {
		long id = db.insertOrThrow(table(entity.getClass()), null, values(entity));
		try {
			Field f = entity.getClass().getDeclaredField("id");
			if (f.getType() == int.class) {
				f.setAccessible(true);
				f.setInt(entity, (int) id);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized void update(Object entity, String where) {
		db.update(table(entity.getClass()), values(entity), where, null);
	}

	public synchronized void deleteByWhere(Class<?> clazz, String where) {
		db.delete(table(clazz), where, null);
	}

	private String table(Class<?> clazz) {
		String name = clazz.getName().replace('.', '_');
		if (tables.add(clazz)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
			for (Field f : fields(clazz)) {
				boolean number = f.getType() != String.class;
				sql.append('"').append(f.getName()).append("\" ").append(number ? "INTEGER" : "TEXT");
				if (f.getName().equals("id")) {
					sql.append(number ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				}
				sql.append(',');
			}
			sql.setCharAt(sql.length() - 1, ')');
			db.execSQL(sql.toString());
		}
		return name;
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	// An int id is left to the database on save and kept as it is on update.
	private static ContentValues values(Object entity) {
		ContentValues cv = new ContentValues();
		try {
			for (Field f : fields(entity.getClass())) {
				Object value = f.get(entity);
				if (f.getType() == String.class) {
					cv.put(f.getName(), (String) value);
				} else if (!f.getName().equals("id")) {
					cv.put(f.getName(), ((Number) value).intValue());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return cv;
	}
}
