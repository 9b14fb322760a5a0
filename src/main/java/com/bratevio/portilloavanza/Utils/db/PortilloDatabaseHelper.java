/*
 * Keeps the app's one SQLite database through ORMLite, holding the Parada and Alerta tables.
 * getInstance builds the single helper on the application context. onCreate makes both tables on
 * first open, and onUpgrade drops and remakes them. The two DAO getters each create their DAO on
 * first call and return that same object afterwards.
 */
package com.bratevio.portilloavanza.Utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bratevio.portilloavanza.Entities.Alerta;
import com.bratevio.portilloavanza.Entities.Parada;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Base de datos de la app: paradas favoritas y alertas de llegada. Una sola instancia, ligada al
 * contexto de la aplicación.
 */
public class PortilloDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "portilloavanza.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared by every caller and written only inside the synchronized getInstance.
     */
    private static PortilloDatabaseHelper instance;

    private Dao<Parada, Integer> paradasDao;
    private Dao<Alerta, Integer> alertasDao;

    private PortilloDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at once cannot build two helpers. The application
     * context is stored rather than the caller's, so an activity passed in is not held by the
     * static field.
     */
    public static synchronized PortilloDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PortilloDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Parada.class);
            TableUtils.createTable(connectionSource, Alerta.class);
        } catch (SQLException e) {
            // onCreate cannot declare SQLException, so a failure to create a table is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Borra las tablas y las vuelve a crear, sin conservar los datos.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, Parada.class, true);
            TableUtils.dropTable(connectionSource, Alerta.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<Parada, Integer> getParadasDao() throws SQLException {
        // The DAO is looked up on first use and reused after; this lazy set-up is not
        // synchronized.
        if (paradasDao == null) {
            paradasDao = getDao(Parada.class);
        }
        return paradasDao;
    }

    public Dao<Alerta, Integer> getAlertasDao() throws SQLException {
        if (alertasDao == null) {
            alertasDao = getDao(Alerta.class);
        }
        return alertasDao;
    }
}
