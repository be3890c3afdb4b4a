package com.melretor.ai;

import com.melretor.IDBObject;
import com.melretor.IDConnection;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.LinkedList;

/**
 * AISQL - Manages direct SQL execution for AI Agent.
 *
 * Permits AI agent to directly query registered databases.
 *
 */
public class AISQL implements Serializable {
    /** Reference to parent AI instance */
    protected AI iAI;

    /** Allowed databases for SQL execution (comma-separated names, empty if not set) */
    private String iAllowedDatabases;

    /** Maximum rows returned from SQL queries (0 = not set) */
    private int iMaxQueryRows;

    /** Whether masking is enabled */
    private boolean iMaskingEnabled;

    /**
     * Creates a new AISQL instance.
     *
     * @param ai
     *            The parent AI instance
     */
    public AISQL(AI ai) {
        this.iAllowedDatabases = "";
        this.iMaxQueryRows = 0;
        this.iMaskingEnabled = false;
        this.iAI = ai;
    }

    /**
     * Sets the allowed databases for SQL query execution (comma-separated names).
     *
     * @param databases
     *            Comma-separated database names, or empty/null
     * @return true if successful
     */
    public boolean setAllowedDatabases(String databases) {
        this.iAllowedDatabases = (databases != null) ? databases.trim() : "";

        if (iAI.Started()) {
            StringBuilder pars = new StringBuilder();
            pars.append("{\"databases\":\"");
            pars.append(AIUtils.escapeJson(this.iAllowedDatabases));
            pars.append("\"}");

            String result = iAI.SendCommand("sql_set_allowed_databases", pars.toString());
            return result != null && result.contains("\"success\":true");
        }
        return true;
    }

    /**
     * Sets the maximum number of rows returned from SQL queries.
     * Negative values are stored as 0.
     *
     * @param maxRows
     *            Maximum rows to return, or 0
     * @return true if successful
     */
    public boolean setMaxQueryRows(int maxRows) {
        this.iMaxQueryRows = (maxRows >= 0) ? maxRows : 0;

        if (iAI.Started()) {
            StringBuilder pars = new StringBuilder();
            pars.append("{\"maxRows\":");
            pars.append(this.iMaxQueryRows);
            pars.append("}");

            String result = iAI.SendCommand("sql_set_max_query_rows", pars.toString());
            return result != null && result.contains("\"success\":true");
        }
        return true;
    }

    /**
     * Sets whether masking is enabled for SQL query results.
     *
     * @param enabled
     *            true to enable masking
     * @return true if successful
     */
    public boolean setMaskingEnabled(boolean enabled) {
        this.iMaskingEnabled = enabled;

        if (iAI.Started()) {
            StringBuilder pars = new StringBuilder();
            pars.append("{\"enabled\":");
            pars.append(this.iMaskingEnabled);
            pars.append("}");

            String result = iAI.SendCommand("sql_set_masking_enabled", pars.toString());
            return result != null && result.contains("\"success\":true");
        }
        return true;
    }

    /**
     * HTTP handler for SQL requests.
     * Routes to the appropriate handler based on action type.
     *
     * @param action
     *            The action type (e.g., "ai_sql")
     * @param jsonBody
     *            The JSON request body
     * @return JSON response string, or null if action is not handled
     */
    public String HandleHttpRequest(String action, String jsonBody) {
        switch (action) {
            case "ai_sql":
                return handleAiSQL(jsonBody);
            default:
                return null;
        }
    }

    /**
     * Handles ai_sql action - executes SQL query and returns results as JSON.
     * Uses IDBObject/IDConnection for database access.
     *
     * Expected JSON body: {"database":"dbname","sql":"SELECT ..."}
     *
     * @param jsonBody
     *            The JSON request body
     * @return JSON response with results, or error
     */
    private String handleAiSQL(String jsonBody) {
        ResultSet rs = null;
        Statement stmt = null;
        try {
            // Extract parameters
            String databaseName = AIUtils.extractJsonString(jsonBody, "database");
            String sql = AIUtils.extractJsonString(jsonBody, "sql");

            if (databaseName == null || databaseName.isEmpty()) {
                return "{\"success\":false,\"error\":\"Missing database parameter\"}";
            }
            if (sql == null || sql.isEmpty()) {
                return "{\"success\":false,\"error\":\"Missing sql parameter\"}";
            }

            iAI.MainFrm.DTTObj.AddMsg(3, "", 0,
                    "AISQL.handleAiSQL", "Executing SQL on database: " + databaseName);

            // Get database object from alias
            IDBObject dbObj = iAI.MainFrm.GetDBObjByName(databaseName);
            if (dbObj == null) {
                return "{\"success\":false,\"error\":\"Database not found: " + AIUtils.escapeJson(databaseName) + "\"}";
            }

            // Get the underlying IDConnection
            IDConnection db = dbObj.GetDB();
            if (db == null) {
                return "{\"success\":false,\"error\":\"Cannot connect to database: " + AIUtils.escapeJson(databaseName) + "\"}";
            }

            // Ensure connection is open
            if (!db.IsOpen()) {
                iAI.MainFrm.OpenConnection(db);
            }

            // Execute the SQL query
            rs = db.OpenRSJ(sql);

            // Store statement reference for cleanup
            stmt = rs.getStatement();

            // Get metadata for field information
            ResultSetMetaData metaData = rs.getMetaData();
            int fieldCount = metaData.getColumnCount();

            // Build fields array
            StringBuilder fieldsJson = new StringBuilder("[");
            String[] fieldNames = new String[fieldCount];
            for (int i = 1; i <= fieldCount; i++) {
                if (i > 1) {
                    fieldsJson.append(",");
                }
                fieldNames[i - 1] = metaData.getColumnName(i);
                String fieldType = AIUtils.getJDBCTypeString(metaData.getColumnType(i));
                fieldsJson.append("{\"name\":\"").append(AIUtils.escapeJson(fieldNames[i - 1])).append("\"");
                fieldsJson.append(",\"type\":\"").append(fieldType).append("\"}");
            }
            fieldsJson.append("]");

            // Build rows array
            StringBuilder rowsJson = new StringBuilder("[");
            int rowCount = 0;
            while (rs.next()) {
                if (rowCount > 0) {
                    rowsJson.append(",");
                }
                rowsJson.append("{");
                for (int col = 1; col <= fieldCount; col++) {
                    if (col > 1) {
                        rowsJson.append(",");
                    }
                    Object objValue = rs.getObject(col);
                    IDVariant value = IDVariant.convertObject(objValue);
                    rowsJson.append("\"").append(AIUtils.escapeJson(fieldNames[col - 1])).append("\":");
                    rowsJson.append(AIUtils.formatJsonValue(value));
                }
                rowsJson.append("}");
                rowCount++;
            }
            rowsJson.append("]");

            // Build response
            StringBuilder response = new StringBuilder();
            response.append("{\"success\":true");
            response.append(",\"rowCount\":").append(rowCount);
            response.append(",\"fields\":").append(fieldsJson);
            response.append(",\"rows\":").append(rowsJson);
            response.append("}");

            // Close resources
            rs.close();
            stmt.close();

            return response.toString();

        } catch (Exception e) {
            iAI.MainFrm.DTTObj.AddException("", "AISQL.handleAiSQL", "Error executing SQL", e);
            // Clean up resources on error
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ignored) {
                // Ignore close errors
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ignored) {
                // Ignore close errors
            }
            return "{\"success\":false,\"error\":\"" + AIUtils.escapeJson(e.getMessage()) + "\"}";
        }
    }

    /**
     * Builds the databases JSON for sql config.
     * Contains the list of databases and the SQL settings.
     *
     * @return JSON string for databases array and SQL config, or null if no databases and no sql config
     */
    public String buildDatabasesConfigJson() {
        // Get list of databases from parent frame
        LinkedList<String[]> databases = iAI.MainFrm.GetDatabaseInfoList();
        boolean hasDatabases = (databases != null && !databases.isEmpty());
        boolean hasAllowedDbs = (iAllowedDatabases != null && !iAllowedDatabases.isEmpty());
        boolean hasSqlConfig = hasAllowedDbs || iMaxQueryRows > 0 || iMaskingEnabled;

        // If nothing to include, return null
        if (!hasDatabases && !hasSqlConfig) {
            return null;
        }

        StringBuilder json = new StringBuilder();

        // Add databases array if we have databases
        if (hasDatabases) {
            json.append("\"databases\":[");
            boolean first = true;
            for (String[] dbInfo : databases) {
                if (!first) {
                    json.append(",");
                }
                first = false;
                json.append("{");
                json.append("\"name\":\"").append(AIUtils.escapeJson(dbInfo[0])).append("\"");
                // Add documentationUrl if available
                if (dbInfo.length > 1 && dbInfo[1] != null && !dbInfo[1].isEmpty()) {
                    json.append(",\"documentationUrl\":\"").append(AIUtils.escapeJson(dbInfo[1])).append("\"");
                }
                json.append("}");
            }
            json.append("]");
        }

        // Add sqlConfig object if any properties are set
        if (hasSqlConfig) {
            if (json.length() > 0) {
                json.append(",");
            }
            json.append("\"sqlConfig\":{");
            boolean firstProp = true;

            if (hasAllowedDbs) {
                // Send allowedDatabases as array
                json.append("\"allowedDatabases\":[");
                String[] names = iAllowedDatabases.split(",");
                for (int i = 0; i < names.length; i++) {
                    if (i > 0) {
                        json.append(",");
                    }
                    json.append("\"").append(AIUtils.escapeJson(names[i].trim())).append("\"");
                }
                json.append("]");
                firstProp = false;
            }

            if (iMaxQueryRows > 0) {
                if (!firstProp) {
                    json.append(",");
                }
                json.append("\"maxQueryRows\":").append(iMaxQueryRows);
                firstProp = false;
            }

            if (iMaskingEnabled) {
                if (!firstProp) {
                    json.append(",");
                }
                json.append("\"maskingEnabled\":true");
            }

            json.append("}");
        }

        return json.toString();
    }
}
