package com.melretor;

/**
 * IDBObject - A database registered on the application, by name, with its connection and an
 * optional documentation URL for the AI.
 */
public class IDBObject {
    public String Name;
    public String DocumentationUrl;
    private IDConnection iDB;

    public IDBObject(String name, String documentationUrl, IDConnection db) {
        Name = name;
        DocumentationUrl = documentationUrl;
        iDB = db;
    }

    public IDConnection GetDB() {
        return iDB;
    }
}
