package com.melretor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * IDConnection - A JDBC connection to one of the application's databases.
 */
public class IDConnection {
    private String iUrl;
    private String iUser;
    private String iPassword;
    private Connection iConn;

    public IDConnection(String url, String user, String password) {
        iUrl = url;
        iUser = user;
        iPassword = password;
    }

    public void Open() throws SQLException {
        iConn = DriverManager.getConnection(iUrl, iUser, iPassword);
    }

    public boolean IsOpen() {
        try {
            return iConn != null && !iConn.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Runs a query; the caller closes the result set and its statement.
     */
    public ResultSet OpenRSJ(String sql) throws SQLException {
        return iConn.createStatement().executeQuery(sql);
    }
}
