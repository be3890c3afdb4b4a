package com.melretor.is;

import com.melretor.IDBObject;
import com.melretor.IDConnection;

import java.sql.SQLException;
import java.util.LinkedList;

/**
 * WebEntryPoint - The application's session object. The host fills in the application folder,
 * the base URL at which it serves the application, the session number, the registered databases
 * and the active form.
 */
public class WebEntryPoint {
    /** The session's trace */
    public DTT DTTObj = new DTT();
    /** The application folder */
    public String RealPath;
    /** The URL at which the host serves the application folder */
    public String BaseURL;
    /** The session number */
    public int IntSesNumber;
    /** The registered databases */
    public LinkedList<IDBObject> DBObjects = new LinkedList<IDBObject>();
    /** The form the user is on, or null */
    public WebForm CurrentForm;

    public WebForm ActiveForm() {
        return CurrentForm;
    }

    public IDBObject GetDBObjByName(String name) {
        for (IDBObject db : DBObjects) {
            if (db.Name.equals(name))
                return db;
        }
        return null;
    }

    public void OpenConnection(IDConnection db) throws SQLException {
        db.Open();
    }

    /**
     * The registered databases as {name, documentationUrl}.
     */
    public LinkedList<String[]> GetDatabaseInfoList() {
        LinkedList<String[]> list = new LinkedList<String[]>();
        for (IDBObject db : DBObjects)
            list.add(new String[] { db.Name, db.DocumentationUrl });
        return list;
    }
}
