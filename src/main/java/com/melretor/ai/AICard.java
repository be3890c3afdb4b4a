package com.melretor.ai;

import com.melretor.IDBObject;
import com.melretor.IDConnection;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * AICard - Server-side card rendering for SQL query results.
 * <p>
 * AICard handles the server-side phase of card template processing:
 * fetching templates, executing SQL, and rendering with data.
 * </p>
 */
public class AICard implements Serializable {
    protected AI iAI;
    
    public AICard(AI ai) {
        this.iAI = ai;
    }
    
    public String renderCard(String sqlTemplate) {
        return renderCard(sqlTemplate, null, null);
    }
    
    public String renderCard(String sqlTemplate, String parameters) {
        return renderCard(sqlTemplate, parameters, null);
    }
    
    public String renderCard(String sqlTemplate, String parameters, String cardTemplate) {
        try {
            // Step 1: Call card_get_template to get SQL commands
            String getTemplateParams = buildGetTemplateParams(sqlTemplate, cardTemplate);
            String templateInfo = iAI.SendCommand("card_get_template", getTemplateParams);
            
            if (templateInfo == null || !templateInfo.contains("\"success\":true")) {
                // Return the error if card_get_template failed
                return templateInfo;
            }
            
            // Step 2: Execute each SQL command and collect results
            String resultsJson = executeSqlCommands(templateInfo, parameters);
            if (resultsJson == null) {
                return "{\"success\":false,\"error\":\"SQL execution failed\"}";
            }
            
            // Step 3: Call card_render_with_data to format and store
            String renderParams = buildRenderWithDataParams(templateInfo, resultsJson, parameters);
            return iAI.SendCommand("card_render_with_data", renderParams);
            
        } catch (Exception e) {
            iAI.MainFrm.DTTObj.AddException("", "AICard.renderCard", "Error rendering card", e);
            return "{\"success\":false,\"error\":\"" + AIUtils.escapeJson(e.getMessage()) + "\"}";
        }
    }
    
    private String buildGetTemplateParams(String sqlTemplate, String cardTemplate) {
        StringBuilder pars = new StringBuilder();
        pars.append("{\"sqlTemplate\":\"");
        pars.append(AIUtils.escapeJson(sqlTemplate));
        pars.append("\"");
        if (cardTemplate != null && !cardTemplate.isEmpty()) {
            pars.append(",\"cardTemplate\":\"");
            pars.append(AIUtils.escapeJson(cardTemplate));
            pars.append("\"");
        }
        pars.append("}");
        return pars.toString();
    }
    
    /**
     * Executes all SQL commands from the template and returns results keyed by command name.
     */
    private String executeSqlCommands(String templateInfo, String parametersJson) {
        
        StringBuilder results = new StringBuilder();
        results.append("{");
        
        // Parse commands array from template info
        // Format: {"success":true,"templateId":"...","commands":[{"name":"...","sql":"...","database":"..."},...]}
        ArrayList commands = extractJsonArray(templateInfo, "commands");
        
        if (commands == null || commands.isEmpty()) {
            return null;
        }
        
        boolean first = true;
        for (int i = 0; i < commands.size(); i++) {
            String cmdJson = (String)commands.get(i);
            String cmdName = AIUtils.extractJsonString(cmdJson, "name");
            String sql = AIUtils.extractJsonString(cmdJson, "sql");
            String database = AIUtils.extractJsonString(cmdJson, "database");
            
            if (cmdName == null || sql == null || database == null) {
                continue;
            }
            
            // Substitute parameters in SQL
            sql = substituteParameters(sql, parametersJson);
            
            // Execute SQL
            String cmdResult = executeSingleSql(sql, database);
            
            if (!first) {
                results.append(",");
            }
            first = false;
            
            // Add to results object: "commandName":{data, fields, rowCount, type}
            results.append("\"").append(AIUtils.escapeJson(cmdName)).append("\":");
            results.append(cmdResult);
        }
        
        results.append("}");
        return results.toString();
    }
    
    /**
     * Executes a single SQL query and returns results as JSON.
     * 
     * Response format:
     * {"data":[...],"fields":[...],"rowCount":N,"type":"select"}
     * 
     * Response format for error:
     * {"data":[],"fields":[],"rowCount":0,"type":"select","error":"message"}
     * 
     * @param sql The SQL query to execute
     * @param databaseName The name of the database to run the query against
     * @return JSON string with query results
     */
    private String executeSingleSql(String sql, String databaseName) {
        ResultSet rs = null;
        Statement stmt = null;
        try {
            iAI.MainFrm.DTTObj.AddMsg(3, "", 0, "AICard.executeSingleSql", "Executing SQL on database: " + databaseName);
            
            IDBObject dbObj = iAI.MainFrm.GetDBObjByName(databaseName);
            if (dbObj == null) {
                return "{\"data\":[],\"fields\":[],\"rowCount\":0,\"type\":\"select\",\"error\":\"Database not found: " + AIUtils.escapeJson(databaseName) + "\"}";
            }
            
            IDConnection db = dbObj.GetDB();
            if (db == null) {
                return "{\"data\":[],\"fields\":[],\"rowCount\":0,\"type\":\"select\",\"error\":\"Cannot connect to database: " + AIUtils.escapeJson(databaseName) + "\"}";
            }
            
            if (!db.IsOpen()) {
                iAI.MainFrm.OpenConnection(db);
            }
            
            rs = db.OpenRSJ(sql);
            stmt = rs.getStatement();
            ResultSetMetaData metaData = rs.getMetaData();
            int fieldCount = metaData.getColumnCount();
            
            // Build fields array
            StringBuilder fieldsJson = new StringBuilder();
            fieldsJson.append("[");
            String[] fieldNames = new String[fieldCount];
            for (int col = 1; col <= fieldCount; col++) {
                if (col > 1) fieldsJson.append(",");
                fieldNames[col - 1] = metaData.getColumnName(col);
                String colType = AIUtils.getJDBCTypeString(metaData.getColumnType(col));
                fieldsJson.append("{\"name\":\"").append(AIUtils.escapeJson(fieldNames[col - 1])).append("\"");
                fieldsJson.append(",\"type\":\"").append(colType).append("\"}");
            }
            fieldsJson.append("]");
            
            // Build data array
            StringBuilder dataJson = new StringBuilder();
            dataJson.append("[");
            int rowCount = 0;
            while (rs.next()) {
                if (rowCount > 0) dataJson.append(",");
                dataJson.append("{");
                for (int col = 1; col <= fieldCount; col++) {
                    if (col > 1) dataJson.append(",");
                    Object objValue = rs.getObject(col);
                    IDVariant v = IDVariant.convertObject(objValue);
                    dataJson.append("\"").append(AIUtils.escapeJson(fieldNames[col - 1])).append("\":");
                    dataJson.append(AIUtils.formatJsonValue(v));
                }
                dataJson.append("}");
                rowCount++;
            }
            dataJson.append("]");
            
            rs.close();
            stmt.close();
            
            StringBuilder response = new StringBuilder();
            response.append("{\"data\":").append(dataJson);
            response.append(",\"fields\":").append(fieldsJson);
            response.append(",\"rowCount\":").append(rowCount);
            response.append(",\"type\":\"select\"}");
            
            return response.toString();
        } catch (Exception e) {
            iAI.MainFrm.DTTObj.AddException("", "AICard.executeSingleSql", "Error executing SQL", e);
            try { if (rs != null) rs.close(); } catch (Exception ex) { }
            try { if (stmt != null) stmt.close(); } catch (Exception ex) { }
            return "{\"data\":[],\"fields\":[],\"rowCount\":0,\"type\":\"select\",\"error\":\"" + AIUtils.escapeJson(e.getMessage()) + "\"}";
        }
    }
    
    /**
     * Substitutes parameter placeholders in SQL with values from parametersJson.
     * Parameters are specified as ${paramName} in SQL.
     * String values are SQL-escaped (single quotes doubled).
     * Numeric and boolean values are inserted as-is; any other value becomes NULL.
     */
    private String substituteParameters(String sql, String parametersJson) {
        if (parametersJson == null || parametersJson.isEmpty()) {
            return sql;
        }
        
        StringBuilder result = new StringBuilder();
        int pos = 0;
        
        while (pos < sql.length()) {
            // Look for ${paramName}
            int start = sql.indexOf("${", pos);
            if (start == -1) {
                result.append(sql.substring(pos));
                break;
            }
            
            // Append text before the placeholder
            result.append(sql.substring(pos, start));
            
            // Find the closing }
            int end = sql.indexOf("}", start + 2);
            if (end == -1) {
                // No closing }, append rest as-is
                result.append(sql.substring(start));
                break;
            }
            
            // Extract parameter name and look up value
            String paramName = sql.substring(start + 2, end);
            String value = AIUtils.extractJsonString(parametersJson, paramName);
            
            if (value == null) {
                // Try extracting non-string value (numbers, booleans)
                value = extractRawJsonValue(parametersJson, paramName);
                if (value != null && isJsonNumberOrBoolean(value)) {
                    // It's a raw value, append as-is
                    result.append(value);
                } else {
                    // Missing parameter - substitute NULL
                    result.append("NULL");
                }
            } else {
                // It's a string value, SQL-escape it (double single quotes)
                String escaped = value.replace("'", "''");
                result.append("'").append(escaped).append("'");
            }
            
            pos = end + 1;
        }
        
        return result.toString();
    }
    
    /**
     * Returns true if the raw value is a JSON number or a boolean literal.
     */
    private boolean isJsonNumberOrBoolean(String value) {
        return "true".equals(value) || "false".equals(value)
            || value.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
    }
    
    /**
     * Extracts a raw JSON value (number, boolean, null) for a given key.
     */
    private String extractRawJsonValue(String json, String key) {
        String searchKey = "\"" + key + "\"";
        int keyPos = json.indexOf(searchKey);
        if (keyPos == -1) {
            return null;
        }
        
        int colonPos = json.indexOf(":", keyPos + searchKey.length());
        if (colonPos == -1) {
            return null;
        }
        
        int valueStart = colonPos + 1;
        // Skip spaces
        while (valueStart < json.length() && json.charAt(valueStart) == ' ') {
            valueStart++;
        }
        
        if (valueStart >= json.length()) {
            return null;
        }
        
        // Check if it's a string value (skip those)
        if (json.charAt(valueStart) == '"') {
            return null;
        }
        
        // Find end of raw value (comma, } or ])
        int valueEnd = valueStart;
        while (valueEnd < json.length()) {
            char c = json.charAt(valueEnd);
            if (c == ',' || c == '}' || c == ']') {
                break;
            }
            valueEnd++;
        }
        
        return json.substring(valueStart, valueEnd).trim();
    }
    
    /**
     * Extracts a JSON array from a JSON string.
     * Returns an ArrayList of JSON object strings.
     */
    private ArrayList extractJsonArray(String json, String key) {
        String searchKey = "\"" + key + "\"";
        int keyPos = json.indexOf(searchKey);
        if (keyPos == -1) {
            return null;
        }
        
        int bracketStart = json.indexOf("[", keyPos + searchKey.length());
        if (bracketStart == -1) {
            return null;
        }
        
        ArrayList items = new ArrayList();
        int pos = bracketStart + 1;
        int depth = 0;
        int objectStart = -1;
        int objectDepth = 0;
        boolean inString = false;
        
        while (pos < json.length()) {
            char c = json.charAt(pos);
            
            if (c == '\\' && inString) {
                pos++; // skip escaped character
            } else if (c == '"') {
                inString = !inString;
            } else if (!inString) {
                if (c == '{') {
                    if (objectStart == -1) {
                        objectStart = pos;
                    }
                    objectDepth++;
                } else if (c == '}') {
                    objectDepth--;
                    if (objectDepth == 0 && objectStart != -1) {
                        items.add(json.substring(objectStart, pos + 1));
                        objectStart = -1;
                    }
                } else if (c == '[') {
                    depth++;
                } else if (c == ']') {
                    if (depth == 0) {
                        // End of main array
                        return items;
                    }
                    depth--;
                }
            }
            pos++;
        }
        
        return items;
    }
    
    /**
     * Builds parameters for card_render_with_data.
     */
    private String buildRenderWithDataParams(String templateInfo, String resultsJson, String parametersJson) {
        // Extract templateId and cardTemplate from the card_get_template response
        String templateId = AIUtils.extractJsonString(templateInfo, "templateId");
        String cardTemplateId = AIUtils.extractJsonString(templateInfo, "cardTemplate");
        
        StringBuilder pars = new StringBuilder();
        pars.append("{\"cardTemplate\":\"");
        pars.append(AIUtils.escapeJson(cardTemplateId));
        pars.append("\"");
        
        if (templateId != null) {
            pars.append(",\"templateId\":\"");
            pars.append(AIUtils.escapeJson(templateId));
            pars.append("\"");
        }
        
        pars.append(",\"results\":");
        pars.append(resultsJson);
        
        if (parametersJson != null && !parametersJson.isEmpty()) {
            pars.append(",\"parameters\":");
            pars.append(parametersJson);
        }
        
        pars.append("}");
        return pars.toString();
    }
    
    /**
     * Renders a card from previously generated run data.
     * 
     * @param runId The ID of the run
     * @param cardTemplate The card template reference or name
     * @return the JSON response of card_render_from_run
     */
    public String renderCardFromRun(String runId, String cardTemplate) {
        return renderCardFromRun(runId, cardTemplate, null);
    }    
    /**
     * Renders a card from previously generated run data with additional parameters.
     * 
     * @param runId The ID of the run
     * @param cardTemplate The card template reference
     * @param parameters Optional JSON string with additional parameters
     * @return the JSON response of card_render_from_run
     */
    public String renderCardFromRun(String runId, String cardTemplate, String parameters) {
        StringBuilder pars = new StringBuilder();
        pars.append("{\"runId\":\"");
        pars.append(AIUtils.escapeJson(runId));
        pars.append("\",\"cardTemplate\":\"");
        pars.append(AIUtils.escapeJson(cardTemplate));
        pars.append("\"");
        if (parameters != null && !parameters.isEmpty()) {
            pars.append(",\"parameters\":");
            pars.append(parameters);
        }
        pars.append("}");
        return iAI.SendCommand("card_render_from_run", pars.toString());
    }

    /**
     * Exports card results as CSV format.
     * 
     * @param runId The ID of the run
     * @return the JSON response of card_export_csv
     */
    public String exportCSV(String runId) {
        return exportCSV(runId, null);
    }

    /**
     * Exports card results as CSV format for a specific command.
     * 
     * @param runId The ID of the run
     * @param commandName Optional command name
     * @return the JSON response of card_export_csv
     */
    public String exportCSV(String runId, String commandName) {
        StringBuilder pars = new StringBuilder();
        pars.append("{\"runId\":\"");
        pars.append(AIUtils.escapeJson(runId));
        pars.append("\"");
        if (commandName != null && !commandName.isEmpty()) {
            pars.append(",\"commandName\":\"");
            pars.append(AIUtils.escapeJson(commandName));
            pars.append("\"");
        }
        pars.append("}");
        return iAI.SendCommand("card_export_csv", pars.toString());
    }

    /**
     * Exports the complete run.
     * 
     * @param runId The ID of the run
     * @return the JSON response of card_export_run
     */
    public String exportRun(String runId) {
        StringBuilder pars = new StringBuilder();
        pars.append("{\"runId\":\"");
        pars.append(AIUtils.escapeJson(runId));
        pars.append("\"}");
        return iAI.SendCommand("card_export_run", pars.toString());
    }

    /**
     * Imports an exported run.
     * 
     * @param jsonString The exported run as JSON
     * @return the JSON response of card_import_run
     */
    public String importRun(String jsonString) {
        StringBuilder pars = new StringBuilder();
        pars.append("{\"json\":");
        pars.append(jsonString); // Note: expects raw JSON, not a quoted string
        pars.append("}");
        return iAI.SendCommand("card_import_run", pars.toString());
    }

    /**
     * HTTP requests are not handled here; always returns null.
     */
    public String HandleHttpRequest(String action, String jsonBody) {
        return null;
    }
}
