// Stand-in for xUtils3's DbManager (obfuscated org.a.a_2) with its DaoConfig (a_3), upgrade
// listener (b_2) and Selector (c_2): a thin adapter handing every call on to org.xutils 3.8.5.
package org.a;

import org.xutils.DbManager;
import org.xutils.db.Selector;
import org.xutils.ex.DbException;

import java.util.List;

public class a_2 {

    private final DbManager db;

    a_2(DbManager db) {
        this.db = db;
    }

    // execNonQuery
    public void a(String sql) throws org.a.e.b_2 {
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            throw new org.a.e.b_2(e);
        }
    }

    // save
    public void b(Object entity) throws org.a.e.b_2 {
        try {
            db.save(entity);
        } catch (DbException e) {
            throw new org.a.e.b_2(e);
        }
    }

    // saveOrUpdate
    public void a(Object entity) throws org.a.e.b_2 {
        try {
            db.saveOrUpdate(entity);
        } catch (DbException e) {
            throw new org.a.e.b_2(e);
        }
    }

    // update (no column names: all columns)
    public void a(Object entity, String... columns) throws org.a.e.b_2 {
        try {
            db.update(entity, columns);
        } catch (DbException e) {
            throw new org.a.e.b_2(e);
        }
    }

    // delete
    public void d(Object entity) throws org.a.e.b_2 {
        try {
            db.delete(entity);
        } catch (DbException e) {
            throw new org.a.e.b_2(e);
        }
    }

    // selector
    public <T> c_2<T> c(Class<T> entityType) throws org.a.e.b_2 {
        try {
            return new c_2<T>(db.selector(entityType));
        } catch (DbException e) {
            throw new org.a.e.b_2(e);
        }
    }

    // DaoConfig
    public static class a_3 {

        final DbManager.DaoConfig config = new DbManager.DaoConfig();

        public a_3 a(String dbName) {
            config.setDbName(dbName);
            return this;
        }

        public a_3 a(int dbVersion) {
            config.setDbVersion(dbVersion);
            return this;
        }

        public a_3 a(final b_2 listener) {
            config.setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    listener.a(new a_2(db), oldVersion, newVersion);
                }
            });
            return this;
        }

        public a_3 a(boolean allowTransaction) {
            config.setAllowTransaction(allowTransaction);
            return this;
        }
    }

    // DbUpgradeListener
    public interface b_2 {
        void a(a_2 db, int oldVersion, int newVersion);
    }

    // Selector
    public static class c_2<T> {

        private final Selector<T> selector;

        c_2(Selector<T> selector) {
            this.selector = selector;
        }

        // where
        public c_2<T> a(String column, String op, Object value) {
            selector.where(column, op, value);
            return this;
        }

        // and
        public c_2<T> b(String column, String op, Object value) {
            selector.and(column, op, value);
            return this;
        }

        // orderBy (true: descending)
        public c_2<T> a(String column, boolean desc) {
            selector.orderBy(column, desc);
            return this;
        }

        // findFirst
        public T f() throws org.a.e.b_2 {
            try {
                return selector.findFirst();
            } catch (DbException e) {
                throw new org.a.e.b_2(e);
            }
        }

        // findAll
        public List<T> g() throws org.a.e.b_2 {
            try {
                return selector.findAll();
            } catch (DbException e) {
                throw new org.a.e.b_2(e);
            }
        }
    }
}
