// Stand-in for the afinal library: FinalDb, keeping plain model objects as rows of SQLite tables (one table per class).
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.annotation.sqlite.Table;

public class FinalDb {
	private static final String DB_NAME = "afinal.db";
	private static final String ID = "id";

	private final SQLiteDatabase db;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private FinalDb(Context context) {
		db = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/**
	 * Every call opens a new FinalDb here, whereas afinal's create returns one cached instance per
	 * database name.
	 */
	public static FinalDb create(Context context) {
		return new FinalDb(context);
	}

	/** Inserts the object as a new row and sets the generated key on its id field. */
	public void save(Object entity) {
		Class<?> c = entity.getClass();
		List<Field> cols = columns(c);
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (Field f : cols) {
			if (names.length() > 0) {
				names.append(',');
				marks.append(',');
			}
			names.append(quote(f.getName()));
			marks.append('?');
		}
		SQLiteStatement st = db.compileStatement("INSERT INTO " + table(c) + " (" + names + ") VALUES (" + marks + ")");
		try {
			bind(st, 1, entity, cols);
			long id = st.executeInsert();
			if (id != -1)
				idField(c).setInt(entity, (int) id);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			st.close();
		}
	}

	/** Writes every column of the row whose id is the object's id. */
	public void update(Object entity) {
		Class<?> c = entity.getClass();
		List<Field> cols = columns(c);
		Field idf = idField(c);
		StringBuilder sets = new StringBuilder();
		for (Field f : cols) {
			if (sets.length() > 0)
				sets.append(',');
			sets.append(quote(f.getName())).append("=?");
		}
		SQLiteStatement st = db.compileStatement("UPDATE " + table(c) + " SET " + sets + " WHERE " + ID + "=?");
		try {
			bind(st, 1, entity, cols);
			st.bindLong(cols.size() + 1, idf.getInt(entity));
			st.executeUpdateDelete();
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			st.close();
		}
	}

	/** Deletes the row whose id is the object's id. */
	public void delete(Object entity) {
		Class<?> c = entity.getClass();
		try {
			db.execSQL("DELETE FROM " + table(c) + " WHERE " + ID + "=?", new Object[] { idField(c).getInt(entity) });
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null);
	}

	/** where: an SQL condition appended as given after WHERE; null gives all rows. */
	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		String sql = "SELECT * FROM " + table(clazz);
		if (where != null)
			sql += " WHERE " + where;
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			List<Field> fields = columns(clazz);
			fields.add(idField(clazz));
			Constructor<T> ctor = clazz.getDeclaredConstructor();
			ctor.setAccessible(true);
			while (cursor.moveToNext()) {
				T o = ctor.newInstance();
				for (Field f : fields)
					read(cursor, o, f);
				list.add(o);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	/** The quoted table name of the class, creating the table on the class's first use. */
	private String table(Class<?> c) {
		String name = quote(c.getAnnotation(Table.class).name());
		synchronized (tables) {
			if (!tables.contains(c)) {
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (" + ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT");
				for (Field f : columns(c))
					sql.append(',').append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
				db.execSQL(sql.append(')').toString());
				tables.add(c);
			}
		}
		return name;
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	/** The model's private int id field. */
	private static Field idField(Class<?> c) {
		try {
			// Only a field named id is taken as the key here; afinal also accepts a field marked
			// @Id or named _id.
			Field f = c.getDeclaredField(ID);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	/** Every non-static field except id; the models hold only String and int fields. */
	private static List<Field> columns(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : c.getDeclaredFields()) {
			// Every other non-static field becomes a column, with no @Transient exclusion as
			// afinal has. Only int and String fields are mapped, while afinal also maps types such
			// as long, boolean and Date.
			if (Modifier.isStatic(f.getModifiers()) || f.getName().equals(ID))
				continue;
			f.setAccessible(true);
			list.add(f);
		}
		return list;
	}

	private static String sqlType(Class<?> t) {
		return t == int.class ? "INTEGER" : "TEXT";
	}

	private static void bind(SQLiteStatement st, int index, Object entity, List<Field> cols)
			throws IllegalAccessException {
		for (Field f : cols) {
			Object v = f.get(entity);
			if (v == null)
				st.bindNull(index);
			else if (v instanceof Integer)
				st.bindLong(index, (Integer) v);
			else
				st.bindString(index, (String) v);
			index++;
		}
	}

	private static void read(Cursor cursor, Object o, Field f) throws IllegalAccessException {
		int i = cursor.getColumnIndex(f.getName());
		if (i < 0 || cursor.isNull(i))
			return;
		if (f.getType() == int.class)
			f.setInt(o, cursor.getInt(i));
		else
			f.set(o, cursor.getString(i));
	}
}
